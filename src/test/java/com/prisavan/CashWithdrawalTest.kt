package com.prisavan

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class CashWithdrawalTest : Host() {

    private fun withdraw(amount: String): Pair<Activity, android.app.Dialog> {
        val (activity, fragment) = openTab(1)
        val view = fragment.requireView()
        fill(view, "123412341234", "9876543210")
        view.findViewById<TextView>(R.id.edtxAmount).text = amount
        pickBank(activity, view, "SBIN")
        capture(activity, view, pid("0", "Capture Success"))
        return activity to confirm()
    }

    @Test
    fun withdrawalDebitsTheAccountAndHandsBackTheMessage() {
        val (activity, status) = withdraw("500")
        assertEquals("Success", text(status, R.id.status_txt))
        assertTrue(text(status, R.id.request_id).matches(Regex("Order ID : \\d{17}")))
        assertTrue(text(status, R.id.amount_txt).endsWith("Available Balance : ₹4500.00"))

        activity.onBackPressed()
        assertEquals(text(status, R.id.msg_txt), shadowOf(activity).resultIntent.getStringExtra("ezypay_response_inner"))
    }

    @Test
    fun withdrawalPastTheBalanceFailsWithTheServersMessage() {
        val (_, status) = withdraw("6000")
        assertEquals("Fail", text(status, R.id.status_txt))
        assertEquals("Insufficient balance", text(status, R.id.msg_txt))
    }

    @Test
    fun receiptIsWrittenThenPreviewedOrShared() {
        val (activity, status) = withdraw("500")
        status.findViewById<TextView>(R.id.iv_print).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, preview.action)
        assertEquals("com.prisavan.fileprovider", preview.data!!.authority)
        val rrn = text(status, R.id.opref_id).removePrefix("Operator Ref. ID : ")
        assertTrue(File(app.getExternalFilesDir(null), "AePSCashWithdrawal$rrn.pdf").length() > 0)

        status.findViewById<TextView>(R.id.iv_share).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
    }

    @Test
    fun amountOutsideItsRangeIsRefusedAndPresetsFillIt() {
        val (activity, fragment) = openTab(1)
        val view = fragment.requireView()
        fill(view, "123412341234", "9876543210")
        pickBank(activity, view, "SBIN")
        view.findViewById<RadioGroup>(R.id.radiogroup_device).check(0)
        for ((amount, message) in listOf("99" to "Amount should be greater then 99", "10001" to "Amount should not be greater then 10000",
                "." to "Amount should be greater then 99")) {
            view.findViewById<TextView>(R.id.edtxAmount).text = amount
            assertEquals(message, view.findViewById<TextView>(R.id.amt_error).text.toString())
            view.findViewById<View>(R.id.btnCapture).performClick()
            assertEquals("Please Enter valid amount!!", view.findViewById<TextView>(R.id.amt_error).text.toString())
            assertNull(shadowOf(activity).nextStartedActivityForResult)
        }
        view.findViewById<RadioGroup>(R.id.radiogroup_amount).check(2)
        assertEquals("2000", view.findViewById<TextView>(R.id.edtxAmount).text.toString())
        view.findViewById<View>(R.id.btnCapture).performClick()
        val options = shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("PID_OPTIONS")!!
        for (attribute in listOf("fCount=\"1\"", "fType=\"0\"", "format=\"0\"", "pidVer=\"2.0\"", "timeout=\"10000\"", "env=\"P\""))
            assertTrue(attribute, options.contains(attribute))
    }

    @Test
    fun aadhaarQrScanFillsTheFieldOrSaysNoData() {
        val (activity, fragment) = openTab(1)
        val view = fragment.requireView()
        view.findViewById<View>(R.id.scanAadhar).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT",
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PrintLetterBarcodeData uid=\"567856785678\" name=\"Asha Rao\"/>"))
        waitFor { true }
        assertEquals("5678 5678 5678", view.findViewById<TextView>(R.id.edtxAdharNo).text.toString())

        view.findViewById<View>(R.id.scanAadhar).performClick()
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "not an Aadhaar QR"))
        waitFor { true }
        assertEquals("No Data Found!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deviceAnswersLeadToConfirmOrTheirMessages() {
        val (activity, fragment) = openTab(1)
        val view = fragment.requireView()
        fill(view, "123412341234", "9876543210")
        view.findViewById<TextView>(R.id.edtxAmount).text = "500"
        pickBank(activity, view, "SBIN")
        val answers = listOf(
            pid("720", "Device not ready") to "Device not ready!!",
            pid("700", "Capture timed out") to "Fingerprint Capture Timeout!!",
            pid("110", "Finger not placed") to "Finger not placed",
        )
        for ((answer, message) in answers) {
            capture(activity, view, answer)
            assertEquals(message, text(ShadowDialog.getLatestDialog(), R.id.msg_txt))
            ShadowDialog.getLatestDialog().dismiss()
        }
        capture(activity, view, pid("0", "Capture Success"))
        assertEquals("Cash Withdrawal !!", text(ShadowDialog.getLatestDialog(), R.id.headertitle))
    }

    @Test
    fun locationUpdatesStopWhenTheScreenCloses() {
        openTab(1)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty())
        controller.pause().stop().destroy()
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty())
    }

    @Test
    fun deviceInfoAsksTheRdServiceAndShowsItsAnswer() {
        val (activity, fragment) = openTab(1)
        val view = fragment.requireView()
        view.findViewById<View>(R.id.btnDeviceInfo).performClick()
        val info = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("in.gov.uidai.rdservice.fp.INFO", info.action)
        shadowOf(activity).receiveResult(info, Activity.RESULT_OK,
            Intent().putExtra("RD_SERVICE_INFO", "<RDService status=\"READY\"/>").putExtra("DEVICE_INFO", "<DeviceInfo dpId=\"MANTRA.MSIPL\"/>"))
        waitFor { true }
        assertEquals("RD Service Info :\n<RDService status=\"READY\"/>\n\nDevice Info :\n<DeviceInfo dpId=\"MANTRA.MSIPL\"/>",
            view.findViewById<TextView>(R.id.txtOutput).text.toString())
    }
}
