/*
 * Shows the details of one transaction, every value coming from string extras of the launching
 * Intent. onCreate inflates the layout, colors the status bar and the action bar by the "status"
 * extra, and makes the toolbar back arrow close the screen. It then calls init, which binds the
 * views and hands off to setData to fill them. The "status" extra drives three separate if-chains
 * (status bar color, toolbar color, icon), so a new status value has to be added to each of them.
 * No state is kept beyond the bound views.
 */
package com.prisavan.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.prisavan.R
import com.prisavan.Util

class DetailsTransactionReport : AppCompatActivity() {
    /**
     * Each view field is assigned in init; reading one before init has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var operatorIMG: ImageView
    lateinit var rechargeNumber: TextView
    lateinit var rechargeAmount: TextView
    lateinit var rechargeType: TextView
    lateinit var rechargeStatus: TextView
    lateinit var rechargeDate: TextView
    lateinit var operatorName: TextView
    lateinit var trans_id: TextView
    lateinit var request_id: TextView
    lateinit var operator_id: TextView
    lateinit var repeatAgain: TextView
    lateinit var aftBalance: TextView
    lateinit var netdiscTxt: TextView
    lateinit var netamtTxt: TextView
    lateinit var tdsTxt: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.details_transaction_report)

        //Statues bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, the window paints its own status bar background only with
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared; without
            // both, the statusBarColor assignment has no visible effect. Older devices keep the
            // theme color.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = resources.getColor(R.color.colorCorrectLineD)
        }

        // Matching is exact and case-sensitive: a missing extra (null) or a value such as
        // "success" or "Failed" equals none of the listed strings and takes the final else branch
        // with the redd color.
        if (intent.getStringExtra("status") == "Success") {
            //Statues bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = resources.getColor(R.color.colorCorrectLineD)
            }
        } else if (intent.getStringExtra("status") == "Pending") {
            //Statues bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = resources.getColor(R.color.yallowD)
            }
        } else if (intent.getStringExtra("status") == "Refund") {
            //Statues bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = resources.getColor(R.color.refd)
            }
        } else {
            //Statues bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.statusBarColor = resources.getColor(R.color.redd)
            }
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar) //Tool bar Back button hare
        // The !! calls rely on setSupportActionBar having just installed the toolbar as the
        // support action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        if (intent.getStringExtra("status") == "Success") {
            // Same status chain as above, but here with literal hex colors parsed by
            // Color.parseColor instead of color resources.
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#008000"))) //Tool bar color set
        } else if (intent.getStringExtra("status") == "Pending") {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#FFC107"))) //Tool bar color set
        } else if (intent.getStringExtra("status") == "Refund") {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#3F4757"))) //Tool bar color set
        } else {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(Color.parseColor("#d32f2f"))) //Tool bar color set
        }

        // finish ends this activity, so back returns to whatever screen started it.
        toolbar.setNavigationOnClickListener {
            //click listener on back button
            finish()
        }

        // init runs last because findViewById only finds the views once setContentView has
        // inflated the layout.
        init()
    }

    private fun init() {
        operatorIMG = findViewById(R.id.iv_img)
        operatorName = findViewById(R.id.textOperator)
        rechargeNumber = findViewById(R.id.textNumber)
        rechargeAmount = findViewById(R.id.textPrice)
        rechargeType = findViewById(R.id.transType)
        rechargeStatus = findViewById(R.id.recharge_status)
        rechargeDate = findViewById(R.id.recharge_date)
        trans_id = findViewById(R.id.transactionID)
        request_id = findViewById(R.id.requestID)
        operator_id = findViewById(R.id.operatorID)
        repeatAgain = findViewById(R.id.repeat_again)
        aftBalance = findViewById(R.id.afterbalance)

        netdiscTxt = findViewById(R.id.netdisc_txt)
        netamtTxt = findViewById(R.id.netamt_txt)
        tdsTxt = findViewById(R.id.tds_txt)

        repeatAgain.setOnClickListener {}

        setData()
    }

    /**
     * The icon follows the same status rules as the bar colors, so an unknown or missing status
     * shows the faild drawable.
     */
    private fun setData() {
        if (intent.getStringExtra("status") == "Success") {
            operatorIMG.setImageResource(R.drawable.ic_success)
        } else if (intent.getStringExtra("status") == "Pending") {
            operatorIMG.setImageResource(R.drawable.pending)
        } else if (intent.getStringExtra("status") == "Refund") {
            operatorIMG.setImageResource(R.drawable.refund)
        } else {
            operatorIMG.setImageResource(R.drawable.faild)
        }


        // getStringExtra returns null for an absent key, and TextView shows null as empty text, so
        // these plain fields go blank without any error.
        operatorName.text = intent.getStringExtra("operator")
        rechargeNumber.text = intent.getStringExtra("cusmobile")
        rechargeAmount.text = "\u20B9" + intent.getStringExtra("amount")
        rechargeType.text = intent.getStringExtra("trantype")
        rechargeStatus.text = intent.getStringExtra("status")
        rechargeDate.text = intent.getStringExtra("datetime")
        trans_id.text = intent.getStringExtra("transID")
        request_id.text = intent.getStringExtra("reqID")
        operator_id.text = intent.getStringExtra("oprID")
        // A missing "balance" extra shows ₹null in the same way as amount.
        aftBalance.text = "\u20B9" + intent.getStringExtra("balance")

        // A string template turns a missing extra into the string "null" before it reaches
        // Util.getAfter2decimal.
        netdiscTxt.text = "\u20B9" + Util.getAfter2decimal("${intent.getStringExtra("netdis")}")
        netamtTxt.text = "\u20B9" + Util.getAfter2decimal("${intent.getStringExtra("netamt")}")
        tdsTxt.text = "\u20B9" + Util.getAfter2decimal("${intent.getStringExtra("tds")}")

    }
}
