/*
 * Dismisses the held AlertDialog whenever the view it listens to is clicked.
 */
package com.prisavan.fragment

import android.view.View

internal class CashWithdrawalShowErrorsClickListener constructor(private val alert: androidx.appcompat.app.AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        alert.dismiss()
    }
}
