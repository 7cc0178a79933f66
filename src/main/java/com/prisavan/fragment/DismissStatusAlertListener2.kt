/*
 * On every click, dismisses the AlertDialog this listener was constructed with; the view argument
 * is unused.
 */
package com.prisavan.fragment

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissStatusAlertListener2(private val alert: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        alert.dismiss()
    }
}
