package com.prisavan

import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BalanceInquiryTest : Host() {

    @Test
    fun balanceInquiryShowsTheAccountsBalance() {
        val (activity, fragment) = openTab(0)
        val view = fragment.requireView()
        fill(view, "123412341234", "9876543210")
        pickBank(activity, view, "SBIN")
        capture(activity, view, pid("0", "Capture Success"))
        assertEquals("Balance Inquiry !!", text(ShadowDialog.getLatestDialog(), R.id.headertitle))
        val status = confirm()
        assertEquals("Success", text(status, R.id.status_txt))
        assertEquals("Available Balance : ₹5000.00", text(status, R.id.amount_txt))
    }

    @Test
    fun emptyAadhaarStopsAtItsFieldMessage() {
        val (activity, fragment) = openTab(0)
        val view = fragment.requireView()
        fill(view, "", "9876543210")
        pickBank(activity, view, "SBIN")
        view.findViewById<RadioGroup>(R.id.radiogroup_device).check(0)
        view.findViewById<TextView>(R.id.btnCapture).performClick()
        assertEquals("Please Enter Aadhaar Number", view.findViewById<TextView>(R.id.aadhar_error).text.toString())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
