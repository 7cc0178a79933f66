/*
 * Dismisses the held AlertDialog on any click of the view it is set on.
 */
package com.prisavan.fragment

import android.view.View

internal class BalanceInquiryShowErrorsClickListener constructor(private val alert: androidx.appcompat.app.AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        alert.dismiss()
    }
}
