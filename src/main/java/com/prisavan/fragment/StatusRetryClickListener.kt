/*
 * Click listener that, only when its stored status is 0, passes its captured list and strings plus
 * the fixed flag "1" to MiniStatementFragment.createArray.
 */
package com.prisavan.fragment

import android.view.View
import java.util.ArrayList

internal class StatusRetryClickListener(
    private val fragment: MiniStatementFragment,
    private val status: Int,
    private val dataList: ArrayList<*>,
    private val rrnStr: String,
    private val aadharStr: String,
    private val balanceStr: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any other status value makes the click do nothing.
        if (status == 0)
            fragment.createArray(dataList, rrnStr, aadharStr, balanceStr, "1")
    }
}
