/*
 * Gives a null-tolerant read of the private MY_SHARED_PREFGB store's AepsBanks text, opened anew
 * on each access.
 */
package com.prisavan.fragment

import android.content.Context

/** Reads the bank list that SearchBankActivity caches as JSON. */
class MyShared(private val context: Context?) {

    // Read from the preferences on every access, so a list saved later is seen; "" when absent.
    val aepsBankList: String
        get() {
            // A null context yields null preferences here, so the getter falls back to the empty
            // string.
            val prefs = context?.getSharedPreferences("MY_SHARED_PREFGB", Context.MODE_PRIVATE)
            return prefs?.getString("AepsBanks", "") ?: ""
        }
}
