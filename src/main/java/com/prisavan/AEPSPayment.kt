/*
 * Reads merchant, retailer, auth code and MPIN from the launching intent, asks for runtime
 * permissions, then fetches a session token in the background and shows four tabbed fragments that
 * each receive that token. Control runs from onCreate to requestPermission (or the
 * location-permission callback) to getToken, whose onPostExecute either builds the pager or
 * finishes the activity. Each call to finish in this class is preceded by setResult(111) with an
 * "ezypay_response_inner" extra holding a message or the stored response. The progressDialog field
 * is shared: it is replaced before each token request and dismissed in onPostExecute.
 */
package com.prisavan

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.prisavan.fragment.BalanceInquiryFragment
import com.prisavan.fragment.BankDetail
import com.prisavan.fragment.CashWithdrawalFragment
import com.prisavan.fragment.MiniStatementFragment
import com.prisavan.fragment.TransactionReport
import com.prisavan.global.SettingShared
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.tabs.TabLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import org.json.JSONObject

class AEPSPayment : AppCompatActivity() {

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    /**
     * Recreated before every token request and dismissed by getToken.onPostExecute on every
     * outcome, including the exception path.
     */
    lateinit var progressDialog: ProgressDialog
    private var cmpLOGO: ImageView? = null
    private var cmpNAME: TextView? = null
    /**
     * Source of the response string that onBackPressed returns to the caller.
     */
    lateinit var settingShared: SettingShared
    private var bankList: ArrayList<BankDetail>? = null
    /**
     * These four credentials start empty and are filled from intent extras in onCreate; getToken
     * sends all four to the token call.
     */
    var merchantId = ""
    var retailerId = ""
    var authCode = ""
    var MPIN = ""
    /**
     * Set only from the SessionID of a successful token response, and passed into every fragment
     * built by setupViewPager.
     */
    var TOKEN = ""

    private val googleApiClient: GoogleApiClient? = null
    /**
     * Used both as the request code for the app-settings screen and for the location permission
     * requests handled in onRequestPermissionsResult.
     */
    val REQUEST_CODE_PERMISSIONS = 101
    private var LATSTR = ""
    private var LONGSTR = ""
    val REQUEST_CHECK_SETTINGS = 1

    fun getViewPager(): ViewPager? {
        return viewPager
    }

    fun setViewPager(viewPager: ViewPager?) {
        this.viewPager = viewPager
    }

    fun getCmpLOGO(): ImageView? {
        return cmpLOGO
    }

    fun setCmpLOGO(cmpLOGO: ImageView?) {
        this.cmpLOGO = cmpLOGO
    }

    fun getCmpNAME(): TextView? {
        return cmpNAME
    }

    fun setCmpNAME(cmpNAME: TextView?) {
        this.cmpNAME = cmpNAME
    }

    fun getBankList(): ArrayList<BankDetail>? {
        return bankList
    }

    fun setBankList(bankList: ArrayList<BankDetail>?) {
        this.bankList = bankList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_aeps)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        progressDialog = ProgressDialog(this)
        settingShared = SettingShared(this@AEPSPayment)

        // orEmpty turns a missing extra into an empty string, so the check below treats missing
        // and empty values the same way.
        merchantId = intent.getStringExtra("Merchantid").orEmpty()

        retailerId = intent.getStringExtra("Retailerid").orEmpty()

        authCode = intent.getStringExtra("Authcode").orEmpty()

        MPIN = intent.getStringExtra("Mpin").orEmpty()

        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tabs)

        cmpLOGO = findViewById(R.id.cmplogo)
        cmpNAME = findViewById(R.id.cmpName)
        cmpNAME!!.text = intent.getStringExtra("cmp_name").orEmpty()

        // When the "picture" key is absent, getInt returns 0, which is then passed to
        // setImageResource.
        val bundle = intent.extras
        if (bundle != null) {
            val img = bundle.getInt("picture")
            cmpLOGO!!.setImageResource(img)
        }
        // All four credentials must be non-empty before any permission prompt; for example, a
        // missing "Mpin" extra ends the activity at once with "Please provide all required
        // values!!".
        if(MPIN != "" && authCode != "" && retailerId != "" && merchantId != "") {
            requestPermission()

        }
        else{
            val intent = Intent()
            intent.putExtra("ezypay_response_inner","Please provide all required values!!" )
            setResult(111, intent)
            finish()
        }

    }

    private fun init() {

    }

    /**
     * The token fetch starts only when all five permissions are granted and the device is
     * connected; without a connection only a toast appears and the tabs stay empty.
     */
    private fun requestPermission() {
        Dexter.withActivity(this)
            .withPermissions( Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {

                        if (Util.isConnected(this@AEPSPayment)) {

                            // A fresh dialog replaces the one made in onCreate, so the dismiss in
                            // onPostExecute targets the dialog shown here.
                            progressDialog = ProgressDialog(this@AEPSPayment)

                            progressDialog.setMessage("Please wait....")
                            progressDialog.setCancelable(false)
                            progressDialog.show()

                            getToken().execute()
                        } else {
                            Toast.makeText(
                                this@AEPSPayment,
                                "Please Check internet",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    // Checked separately from the grant branch, so a permanent denial opens the
                    // settings prompt instead of starting the token request.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        showSettingsDialog()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {

                    // Continues straight to the system prompt without showing a custom rationale.
                    token.continuePermissionRequest()

                }
            }).withErrorListener { error: DexterError ->
                Toast.makeText(
                    applicationContext,
                    "Error occurred! $error",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
            .onSameThread()
            .check()
    }


    /**
     * Offers the user a route to the app's settings page after a permanent denial; Cancel only
     * closes the dialog.
     */
    private fun showSettingsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.")
        builder.setPositiveButton("GOTO SETTINGS") { dialog, which ->
            dialog.dismiss()
            openSettings()
        }
        builder.setNegativeButton(
            "Cancel"
        ) { dialog, which -> dialog.dismiss() }
        builder.show()
    }

    private fun openSettings() {
        // Opens this package's own details page in system settings, where permissions can be
        // granted by hand.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, REQUEST_CODE_PERMISSIONS)
    }

    /**
     * Clears the MY_SHARED_PREFGB preferences, then finishes with result 111 without calling the
     * superclass, so the toolbar's up button and the system back key end the same way.
     */
    override fun onBackPressed() {
        val mPrefs = getSharedPreferences("MY_SHARED_PREFGB", Context.MODE_PRIVATE)
        val mEditor = mPrefs.edit()
        mEditor.clear()
        mEditor.apply()

        // Both branches return the stored response; when it is empty, the extra is an empty
        // string.
        if (settingShared.getResponse() == "") {

            val intent = Intent()

            intent.putExtra("ezypay_response_inner","" )
            setResult(111, intent)
            finish()
        } else {
            val intent = Intent()

            intent.putExtra("ezypay_response_inner",settingShared.getResponse() )
            setResult(111, intent)
            finish()
        }
    }

    /**
     * Runs the token request off the main thread, then handles the JSON reply on the main thread.
     */
    inner class getToken() : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String): String? {
            val cw = CallWebService()
            // Sends the token method name and the four credentials; the returned string is parsed
            // as JSON in onPostExecute.
            return cw.callGenerateSdkSessionID(Util.METHOD_Token, authCode, MPIN, retailerId, merchantId)

        }

        override fun onPostExecute(finalResult: String?) {
            super.onPostExecute(finalResult)
            try {
                // A null or non-JSON reply throws here and lands in the catch, which returns
                // "Server Down!!".
                val jobj = JSONObject(finalResult)

                if (finalResult != null) {
                    progressDialog.dismiss()

                    // With a reply such as {"Status":1,"ExtraInfo":[{"SessionID":"abc"}]}, TOKEN
                    // becomes "abc" and the tabs are built. A missing key or an empty array throws
                    // and also ends in the catch.
                    if (jobj.getInt("Status") == 1) {
                        val jsonArray = jobj.getJSONArray("ExtraInfo")

                        if (jsonArray != null) {
                            TOKEN = jsonArray.getJSONObject(0).getString("SessionID")
                            // The pager is built only after TOKEN is set, because each fragment
                            // takes the token in its constructor.
                            setupViewPager(viewPager!!)

                            tabLayout!!.setupWithViewPager(viewPager)
                        }
                    } else {

                       val intent = Intent()

                        // Any status other than 1 returns the server's errormessage to the caller
                        // and ends the activity.
                        intent.putExtra("ezypay_response_inner",jobj.getString("errormessage") )
                        setResult(111, intent)
                        finish()

                        // Uses applicationContext, so the toast does not depend on the activity
                        // that has just finished.
                        Toast.makeText(applicationContext, jobj.getString("errormessage"), Toast.LENGTH_SHORT) .show()

                    }

                } else {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, "Fail!!", Toast.LENGTH_SHORT).show()

                    val intent = Intent()

                    intent.putExtra("ezypay_response_inner","Fail!!" )
                    setResult(111, intent)
                    finish()
                }


            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog.dismiss()
                val intent = Intent()

                intent.putExtra("ezypay_response_inner","Server Down!!" )
                setResult(111, intent)
                finish()

            }

        }
    }


    /**
     * Adds tabs in a fixed order (balance, withdrawal, mini statement, report); each fragment gets
     * the current credentials and TOKEN at construction.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val fm = supportFragmentManager
        val adapter = ViewPagerAdapter(fm)

        adapter.addFragment(BalanceInquiryFragment(merchantId, retailerId, TOKEN), "Balance Inquiry")

        adapter.addFragment(CashWithdrawalFragment(merchantId, retailerId, TOKEN), "Cash Withdrawals")
        adapter.addFragment(MiniStatementFragment(merchantId, retailerId, TOKEN), "Mini Statement")
        adapter.addFragment(TransactionReport(TOKEN), "Transaction Report")
        viewPager.adapter = adapter

    }

    /**
     * Keeps two parallel lists that addFragment grows together, so index i in each describes the
     * same tab.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            // The tab count comes from the fragment list alone, and it matches the title list only
            // because addFragment appends to both.
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }


    }

    private  fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks coarse location first, then background location; it either starts the token flow or
     * requests whatever is missing, with the answer handled in onRequestPermissionsResult.
     */
    private fun requestLocationPermission() {
        val foregroundPermissionApproved = (ActivityCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)
        if (foregroundPermissionApproved) {
            // Coarse location is already granted.
            val backgroundPermissionApproved = (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PERMISSION_GRANTED)

            if (backgroundPermissionApproved) {
                handleLocationUpdates()
            }else{
                // Request ACCESS_BACKGROUND_LOCATION.
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    REQUEST_CODE_PERMISSIONS)
            }
        } else {
            // Request coarse and background location.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                REQUEST_CODE_PERMISSIONS)
        }

    }

    /*Callback for the result from requesting permissions. */

  override  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only results for REQUEST_CODE_PERMISSIONS are handled; a grant result of 0
        // (PERMISSION_GRANTED) passes the >= 0 test, while -1 (PERMISSION_DENIED) does not.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            var receivedForegroundPermission = false
            var receivedBackgroundLocationPermission = false
            // Iterate over the permissions & grantResults arrays.
            for (i in permissions.indices) {
                 if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION, ignoreCase = true)) {
                    if (grantResults[i] >= 0) {
                        receivedForegroundPermission = true
                    } else {
                        // A coarse-location denial returns to the caller through onBackPressed and
                        // stops the scan.
                        showToast("Location Permission denied")
                        onBackPressed()
                        break
                    }
                } else if (permissions[i].equals(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION, ignoreCase = true)) {
                    if (grantResults[i] >= 0) {
                        receivedBackgroundLocationPermission = true
                        // A granted background permission also counts as foreground, so it is
                        // enough by itself to reach handleLocationUpdates.
                        receivedForegroundPermission = true
                    }
                }
            }

            // For example, if coarse is granted and background is denied, only the foreground
            // handler runs, which shows a toast and does not fetch a token.
            if (receivedForegroundPermission) {
                if (receivedBackgroundLocationPermission) {
                    handleLocationUpdates()
                } else {
                    handleForegroundLocationUpdates()
                }
            }
        }
    }


    /**
     * Follows the same connectivity check and token request as the grant branch of
     * requestPermission.
     */
    private fun handleLocationUpdates() {
        if (Util.isConnected(this)) {

            progressDialog = ProgressDialog(this)

            progressDialog.setMessage("Please wait....")
            progressDialog.setCancelable(false)
            progressDialog.show()
            getToken().execute()

        } else {
            Toast.makeText(
                this,
                "Please Check internet",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Only shows a toast; it starts no token request and no location updates.
     */
    private fun handleForegroundLocationUpdates() {
        Toast.makeText(applicationContext, "Start foreground location updates", Toast.LENGTH_SHORT).show()
    }


}
