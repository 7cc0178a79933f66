package com.prisavan

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.prisavan.fragment.DetailsTransactionReport
import com.prisavan.fragment.Report
import com.prisavan.fragment.TransReportAdapter
import com.prisavan.fragment.TransactionReport
import com.prisavan.stub.PaymentServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TransactionReportTest : Host() {

    /** Opens the date picker, sets the day and waits for the answer. */
    private fun report(view: View, year: Int? = null): RecyclerView {
        view.findViewById<View>(R.id.fab).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        if (year != null) picker.updateDate(year, 0, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        return view.findViewById(R.id.report_rcy_view)
    }

    @Test
    fun reportListsTodaysWithdrawalAndShowsNoDataForAnEmptyDay() {
        val (activity, fragment) = openTab(3)
        withdraw(activity.TOKEN, "500")
        val view = fragment.requireView()
        val list = report(view)
        waitFor { list.childCount == 1 }
        val row = list.getChildAt(0)
        assertEquals("Cash Withdrawal(State Bank of India)", row.findViewById<TextView>(R.id.textFishName).text.toString())
        assertEquals("₹500.00", row.findViewById<TextView>(R.id.pricetxt).text.toString())
        assertEquals("Success", row.findViewById<TextView>(R.id.statustxt).text.toString())

        report(view, 2020)
        waitFor { view.findViewById<View>(R.id.no_data).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun refusedReportShowsTheServersMessageAndAnUnreadableOneHidesEarlierRows() {
        val (activity, fragment) = openTab(3)
        withdraw(activity.TOKEN, "500")
        val view = fragment.requireView()
        val list = report(view)
        waitFor { list.childCount == 1 }
        // A new server knows no session: it refuses the tab's token.
        val other = PaymentServer.start(0)
        Util.BASE_URL = other.baseUrl()
        report(view)
        other.stop()
        assertEquals("Invalid session", ShadowToast.getTextOfLatestToast())
        // A stopped server gives no answer to read.
        report(view)
        assertEquals("Fail!!", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun rowWithAWholeNumberAmountIsShown() {
        val adapter = TransReportAdapter(app)
        adapter.setHistoryListItems(app, arrayListOf(Report().apply { setAmount("500"); setStatus("Success") }))
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals("₹500.00", holder.tv_amount.text.toString())
    }

    @Test
    fun recreatedScreenKeepsTheReportTabsSession() {
        val (activity, _) = openTab(3)
        withdraw(activity.TOKEN, "500")
        val again = controller.recreate().get()
        waitFor { again.findViewById<TabLayout>(R.id.tabs).tabCount == 4 }
        val fragment = again.supportFragmentManager.fragments.filterIsInstance<TransactionReport>().single()
        val list = report(fragment.requireView())
        waitFor { list.childCount == 1 }
    }

    @Test
    fun tappedRowOpensItsDetailsColouredByStatus() {
        val (activity, fragment) = openTab(3)
        withdraw(activity.TOKEN, "500")
        withdraw(activity.TOKEN, "9000")
        val list = report(fragment.requireView())
        waitFor { list.childCount == 2 }
        val colours = listOf(R.color.colorCorrectLineD, R.color.redd).map { app.getColor(it) }
        for (i in 0..1) {
            list.getChildAt(i).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(listOf("Success", "Failed")[i], intent.getStringExtra("status"))
            val details = Robolectric.buildActivity(DetailsTransactionReport::class.java, intent).setup().get()
            assertEquals(intent.getStringExtra("status"), details.findViewById<TextView>(R.id.recharge_status).text.toString())
            assertEquals("State Bank of India", details.findViewById<TextView>(R.id.textOperator).text.toString())
            assertEquals(listOf("₹500.00", "₹9000.00")[i], details.findViewById<TextView>(R.id.textPrice).text.toString())
            assertEquals("₹0.00", details.findViewById<TextView>(R.id.netdisc_txt).text.toString())
            assertEquals(colours[i], details.window.statusBarColor)
        }
    }
}
