/*
 * On click, passes the stored transaction values to CashWithdrawalFragment.requestPermission, but
 * only when status is 1. With any other status the click does nothing.
 */
package com.prisavan.fragment

import android.view.View

import com.itextpdf.text.DocumentException

import java.io.FileNotFoundException

internal class CashWithdrawalStatusClickListener constructor(
    private val fragment: CashWithdrawalFragment,
    private val status:Int,
    private val retailerId:String,
    private val datetimeStr:String,
    private val  trnsid:String,
    private val  balance:String,
    private val  amountw:String,


    ) : View.OnClickListener {

    override fun onClick(view: View) {
        if (status == 1){
            try {
                // AadharNoW and BankName are read from the fragment at click time, not at
                // construction. Both listed exceptions are only printed.
                fragment.requestPermission(retailerId,datetimeStr,fragment.AadharNoW,fragment.BankName,trnsid,balance,amountw,"1")
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: DocumentException) {
                e.printStackTrace()
            }
        }
    }
}
