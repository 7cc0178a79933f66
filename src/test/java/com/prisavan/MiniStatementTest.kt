package com.prisavan

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class MiniStatementTest : Host() {

    @Test
    fun miniStatementListsTheWithdrawalAndPreviewsItsReceipt() {
        val (activity, fragment) = openTab(2)
        withdraw(activity.TOKEN, "500")
        val view = fragment.requireView()
        fill(view, "123412341234", "9876543210")
        pickBank(activity, view, "SBIN")
        capture(activity, view, pid("0", "Capture Success"))
        val status = confirm()
        assertEquals("Success", text(status, R.id.status_txt))
        assertTrue(text(status, R.id.msg_txt).contains(Regex("Dr\\s+₹500.00\\s+AePS Cash Withdrawal")))
        assertEquals("Available Balance : ₹4500.00", text(status, R.id.amount_txt))

        status.findViewById<TextView>(R.id.iv_print).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        val rrn = text(status, R.id.opref_id).removePrefix("Operator Ref. ID : ")
        assertTrue(File(app.getExternalFilesDir(null), "AePSMiniStatement$rrn.pdf").length() > 0)
    }

    @Test
    fun bankWithoutMiniStatementDisablesTheCapture() {
        val (activity, fragment) = openTab(2)
        val view = fragment.requireView()
        pickBank(activity, view, "PUNB")
        assertEquals("Mini Statement Not Allowed!!", view.findViewById<TextView>(R.id.search_bank_error).text.toString())
        assertFalse(view.findViewById<View>(R.id.btnCapture).isClickable)
    }
}
