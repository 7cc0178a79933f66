/*
 * Robolectric tests of the results that AEPSPayment hands back. Each test launches it through the
 * inherited launch helper and, where a step runs asynchronously, polls with waitFor. It then
 * checks result code 111 and the ezypay_response_inner extra. The cases are a missing mpin, a
 * working session, a rejected mpin, a stopped server and the back button.
 */
package com.prisavan

import android.content.Context
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AEPSPaymentTest : Host() {

    @Test
    fun launchWithoutMpinHandsBackTheMissingValuesMessage() {
        val activity = launch(mpin = null)
        // Checked straight after launch, without waitFor, so the missing-value check must finish
        // the activity synchronously.
        assertTrue(activity.isFinishing)
        assertEquals(111, shadowOf(activity).resultCode)
        assertEquals("Please provide all required values!!",
            shadowOf(activity).resultIntent.getStringExtra("ezypay_response_inner"))
    }

    @Test
    fun sessionShowsTheFourTabsAndCompanyName() {
        val activity = launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // The tabs are added asynchronously, so reading them before the count reaches 4 would
        // fail.
        waitFor { tabs.tabCount == 4 }
        assertEquals(listOf("Balance Inquiry", "Cash Withdrawals", "Mini Statement", "Transaction Report"),
            (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Sample Retailer", activity.findViewById<TextView>(R.id.cmpName).text.toString())
        assertTrue(activity.TOKEN.isNotEmpty())
    }

    @Test
    fun wrongMpinHandsBackTheServersMessage() {
        val activity = launch(mpin = "0000")
        waitFor { activity.isFinishing }
        assertEquals(111, shadowOf(activity).resultCode)
        assertEquals("Invalid credentials", shadowOf(activity).resultIntent.getStringExtra("ezypay_response_inner"))
    }

    @Test
    fun unreachableServerHandsBackServerDown() {
        // The server is stopped before launch, so the activity's first request cannot reach it.
        server.stop()
        val activity = launch()
        waitFor { activity.isFinishing }
        assertEquals("Server Down!!", shadowOf(activity).resultIntent.getStringExtra("ezypay_response_inner"))
    }

    @Test
    fun backHandsBackTheStoredResponseAndClearsTheBankCache() {
        val activity = launch()
        waitFor { activity.findViewById<TabLayout>(R.id.tabs).tabCount == 4 }
        // Written once the session is up, and with commit, so the value is stored before back is
        // pressed.
        app.getSharedPreferences("MY_RESPONSE_PREF", Context.MODE_PRIVATE).edit()
            .putString("return_response", "Transaction Successful").commit()
        val banks = app.getSharedPreferences("MY_SHARED_PREFGB", Context.MODE_PRIVATE)
        banks.edit().putString("AepsBanks", "[]").commit()

        activity.onBackPressed()

        assertEquals(111, shadowOf(activity).resultCode)
        assertEquals("Transaction Successful", shadowOf(activity).resultIntent.getStringExtra("ezypay_response_inner"))
        // An empty store shows that back cleared MY_SHARED_PREFGB, not merely that it left the
        // cached list unread.
        assertTrue(banks.all.isEmpty())
    }
}
