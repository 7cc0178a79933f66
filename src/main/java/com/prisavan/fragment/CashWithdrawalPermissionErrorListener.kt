/*
 * Receives errors that Dexter reports for a permission request and takes no action on them.
 */
package com.prisavan.fragment

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

class CashWithdrawalPermissionErrorListener : PermissionRequestErrorListener {
    override fun onError(error: DexterError) {
    }

}
