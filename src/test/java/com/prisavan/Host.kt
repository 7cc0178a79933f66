package com.prisavan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.prisavan.aes.CryptoHandler
import com.prisavan.fragment.SearchBankActivity
import com.prisavan.stub.PaymentServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The host's part in the tests: the payment server stand-in, the phone, its user and its devices. */
@RunWith(RobolectricTestRunner::class)
abstract class Host {
    lateinit var server: PaymentServer
    lateinit var controller: ActivityController<AEPSPayment>
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        server = PaymentServer.start(0)
        Util.BASE_URL = server.baseUrl()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0a9e3b7d2468")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.mantra.rdservice" })
        // FileProvider keeps its roots in a static cache; each test has its own files directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun stopHost() = server.stop()

    fun launch(mpin: String? = "4321"): AEPSPayment {
        val intent = Intent(app, AEPSPayment::class.java)
            .putExtra("Merchantid", "M1001").putExtra("Retailerid", "R2001")
            .putExtra("Authcode", "AUTH7781").putExtra("cmp_name", "Sample Retailer")
        if (mpin != null) intent.putExtra("Mpin", mpin)
        controller = Robolectric.buildActivity(AEPSPayment::class.java, intent).setup()
        return controller.get()
    }

    fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!what()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Launches with a session, gives a location fix and shows tab [index]; returns its fragment. */
    fun openTab(index: Int): Pair<AEPSPayment, Fragment> {
        val activity = launch()
        waitFor { activity.findViewById<TabLayout>(R.id.tabs).tabCount == 4 }
        activity.getViewPager()!!.currentItem = index
        waitFor { true }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 28.6139; longitude = 77.209 }
        )
        return activity to (activity.getViewPager()!!.adapter as FragmentPagerAdapter).getItem(index)
    }

    /** Picks a bank through SearchBankActivity, as the tab starts it, and hands its answer back. */
    fun pickBank(activity: Activity, view: View, bankCode: String) {
        view.findViewById<View>(R.id.search_bank).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchBankActivity::class.java, started.intent).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.category_rcy_view)
        waitFor { list.childCount > 0 }
        val position = search.dataList.indexOfFirst { it.bankCode == bankCode }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        waitFor { true }
    }

    fun fill(view: View, aadhaar: String, mobile: String) {
        view.findViewById<TextView>(R.id.edtxAdharNo).text = aadhaar
        view.findViewById<TextView>(R.id.edtxCusNo).text = mobile
    }

    /** Chooses the Mantra device, presses Capture and answers the RD service's capture intent. */
    fun capture(activity: Activity, view: View, pid: String) {
        view.findViewById<RadioGroup>(R.id.radiogroup_device).check(0)
        view.findViewById<View>(R.id.btnCapture).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        check(started.intent.action == "in.gov.uidai.rdservice.fp.CAPTURE")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("PID_DATA", pid))
        waitFor { true }
    }

    fun pid(errCode: String, errInfo: String) =
        "<PidData><Resp errCode=\"$errCode\" errInfo=\"$errInfo\" fCount=\"1\" fType=\"0\" qScore=\"72\"/>" +
            "<Data type=\"X\">c2FtcGxl</Data></PidData>"

    /** A withdrawal from the SBIN account sent straight through the app's client, outside any tab. */
    fun withdraw(token: String, amount: String) = CallWebService().DoAepsTxn(Util.METHOD_AEPS, token, "R2001",
        "160", "M1001", "20261216101010123", "9876543210", "123412341234", amount,
        CryptoHandler.myBase64encode(pid("0", "Capture Success")), "State Bank of India", "SBIN", "77.209", "28.6139",
        "5f1c0a9e3b7d2468", "192.0.2.10")

    /** Presses OK on the confirm dialog and waits for the status dialog. */
    fun confirm(): Dialog {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonOk).performClick()
        waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.status_txt) != null }
        return ShadowDialog.getLatestDialog()
    }

    fun text(dialog: Dialog, id: Int): String = dialog.findViewById<TextView>(id).text.toString()
}
