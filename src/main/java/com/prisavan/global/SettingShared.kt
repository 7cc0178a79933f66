/*
 * Opens the private MY_RESPONSE_PREF store once, when built; getResponse then yields its
 * return_response text, or an empty string when unset.
 */
package com.prisavan.global

import android.content.Context

/** Reads the last transaction's answer that the fragments store for AEPSPayment to hand back. */
class SettingShared(context: Context) {

    private val prefs = context.getSharedPreferences("MY_RESPONSE_PREF", Context.MODE_PRIVATE)

    fun getResponse(): String {
        return prefs.getString("return_response", "") ?: ""
    }
}
