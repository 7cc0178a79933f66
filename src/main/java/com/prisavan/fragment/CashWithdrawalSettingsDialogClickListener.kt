/*
 * Singleton dialog button listener that dismisses the dialog whichever button was pressed.
 */
package com.prisavan.fragment

import android.content.DialogInterface

internal object CashWithdrawalSettingsDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, whichButton: Int) {
        dialog.dismiss()
    }
}
