/*
 * Drives the payment screen from start to finish under Robolectric. A local PaymentServer is
 * started first, and Util.BASE_URL is pointed at it before the activity is built, because every
 * request the screen makes reads that setting when it runs. The test then waits for the screen to
 * fill its tabs and prints them. Finally it presses back and prints the result code and extra that
 * the activity handed back.
 */
package com.prisavan

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.prisavan.stub.PaymentServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host app's part and no more. It starts the replacement payment server from
 * stubs/, grants the permissions a user grants, sets the device id a phone has, launches AEPSPayment
 * with the sample retailer's values, prints what the screen shows, presses back and prints what
 * the screen hands back. Run: mvn -B -q test -Dtest=HostApp
 */
@RunWith(RobolectricTestRunner::class)
class HostApp {

    @Test
    fun start() {
        // Passing 0 leaves the choice of port to the server; the test only uses the address that
        // baseUrl reports.
        val server = PaymentServer.start(0)
        // This must be set before the activity is built, since CallWebService joins BASE_URL and
        // the method name at each request.
        Util.BASE_URL = server.baseUrl()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // BalanceInquiryFragment.getDeviceId returns ANDROID_ID from Android Q on, and an empty id
        // makes its validation stop with an IMEI error.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0a9e3b7d2468")

        val intent = Intent(app, AEPSPayment::class.java)
            .putExtra("Merchantid", "M1001").putExtra("Retailerid", "R2001")
            .putExtra("Authcode", "AUTH7781").putExtra("Mpin", "4321")
            .putExtra("cmp_name", "Sample Retailer")
        // setup() takes the activity through create, start and resume, so its first requests are
        // already under way when get returns.
        val activity = Robolectric.buildActivity(AEPSPayment::class.java, intent).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        val deadline = System.currentTimeMillis() + 20000
        // Polls for up to 20 seconds, because the tabs appear only after work posted to the main
        // looper, which Robolectric runs only when idle() is called; a finishing activity ends the
        // wait early.
        while (tabs.tabCount == 0 && !activity.isFinishing && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println("Company: " + activity.findViewById<TextView>(R.id.cmpName).text)
        for (i in 0 until tabs.tabCount) println("Tab: " + tabs.getTabAt(i)!!.text)

        // The shadow records the code and intent the activity passes to setResult on back.
        activity.onBackPressed()
        val result = shadowOf(activity)
        println("Result code: " + result.resultCode)
        // A missing extra prints as null inside the quotes.
        println("ezypay_response_inner: \"" + result.resultIntent.getStringExtra("ezypay_response_inner") + "\"")
        server.stop()
    }
}
