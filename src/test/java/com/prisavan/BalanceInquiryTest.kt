package com.prisavan

import android.view.View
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
        assertEquals(View.GONE, view.findViewById<View>(R.id.btnDeviceInfo).visibility)
        fill(view, "123412341234", "9876543210")
        pickBank(activity, view, "SBIN")
        capture(activity, view, pid("0", "Capture Success"))
        assertEquals("Balance Inquiry !!", text(ShadowDialog.getLatestDialog(), R.id.headertitle))
        val status = confirm()
        assertEquals("Success", text(status, R.id.status_txt))
        assertEquals("Available Balance : ₹5000.00", text(status, R.id.amount_txt))
    }

    @Test
    fun fieldChecksStopBeforeTheCapture() {
        val (activity, fragment) = openTab(0)
        val view = fragment.requireView()
        fill(view, "", "98765")
        view.findViewById<TextView>(R.id.btnCapture).performClick()
        val messages = mapOf(
            R.id.aadhar_error to "Please Enter Aadhaar Number", R.id.cus_no_error to "Please Enter Valid Mobile Number",
            R.id.search_bank_error to "Please select your bank", R.id.devicetype_error to "You need to select device type!!"
        )
        for ((id, message) in messages) assertEquals(message, view.findViewById<TextView>(id).text.toString())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
