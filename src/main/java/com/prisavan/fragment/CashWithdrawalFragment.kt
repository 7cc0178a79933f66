/*
 * Runs a biometric cash withdrawal screen. It collects an Aadhaar number, a mobile number, an
 * amount, a bank and a fingerprint device type, checks them, and hands a PID options XML to an
 * external RD service app that captures a fingerprint. The capture comes back through
 * onActivityResult, where the PID XML is checked for error codes; a clean capture is
 * Base64-encoded and shown in a confirm dialog. Confirming builds a checksum with Sha256.getSHA
 * and a timestamp RequestID, then the callCashWithdrawal AsyncTask sends the transaction through
 * CallWebService and shows a status dialog built from the JSON reply. After a successful reply the
 * receipt can be written as a PDF with iText once Dexter reports the storage permissions granted,
 * then previewed or shared. Fields such as AadharNoW, AmountW, BankName, LATSTR and IMEINo are
 * shared state: listeners and validation fill them, and the confirm, background and receipt steps
 * read them later, so that order has to hold.
 */
package com.prisavan.fragment

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.prisavan.CallWebService
import com.prisavan.R
import com.prisavan.Sha256
import com.prisavan.Util
import com.prisavan.aadharScan.ScanResult
import com.prisavan.aes.CryptoHandler
import com.prisavan.maskedittext.MaskedEditText
import com.prisavan.model.Opts
import com.prisavan.model.PidData
import com.prisavan.model.PidOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.PermissionRequestErrorListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject
import org.simpleframework.xml.Serializer
import org.simpleframework.xml.core.Persister

/**
 * Holds the merchant ID, retailer ID and token passed by the caller. The token goes to
 * SearchBankActivity and to the web call, merchantId goes into the request string and the web
 * call, and retailerId goes into the web call. As the click listener it serves the capture,
 * device-info, bank-search and Aadhaar-scan views registered in init.
 */
class CashWithdrawalFragment(
    var merchantId: String,
    var retailerId: String,
    var token: String
) : Fragment(), View.OnClickListener {
    // After a rotation or a restored process the framework re-creates this fragment through a
    // constructor without arguments, then hands back the arguments it saved with it.
    constructor() : this("", "", "")

    /**
     * Writes the three constructor values into the arguments under "values" in the order
     * merchantId, retailerId, token. onCreateView reads them back by index 0, 1 and 2, so both
     * places must keep this order.
     */
    init {
        arguments = Bundle().apply { putStringArray("values", arrayOf(merchantId, retailerId, token)) }
    }

    /**
     * Built once per instance. A button that is not enabled matches the first state set and gets
     * white, and every enabled button matches the second and gets gray, because ColorStateList
     * picks the first set that matches. It is applied as the tint of each generated device and
     * amount radio button.
     */
    internal var colorStateList: ColorStateList

    init {
        val states = arrayOf<IntArray>(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        )

        val colors = intArrayOf(
            Color.WHITE, Color.GRAY
        )

        colorStateList = ColorStateList(states, colors)
    }


    /**
     * Holds the label of the chosen device radio button, or "" until one is picked. validation
     * refuses to continue while it is empty, and its exact text decides which package and request
     * code the capture uses.
     */
    private var DeviceType: String = ""
    /**
     * Amount as typed, with surrounding whitespace and all spaces removed by validation. The same
     * string goes into the checksum input, the request string, the confirm dialog and the web
     * call, so they agree only if no step changes it in between.
     */
    private var AmountW: String = ""
    /**
     * Aadhaar number with every space removed, set in validation. It is read after the capture by
     * the confirm dialog, the checksum, the web call and the receipt.
     */
    var AadharNoW: String = ""
    /**
     * Mobile number with its spaces removed but not trimmed, set in validation, which requires at
     * least 10 characters.
     */
    private var MobileNumberW: String = ""
    /**
     * Local IP address as text, set once per view creation by networkDetect. validation blocks the
     * capture while it is empty.
     */
    private var IPAddress: String = ""
    /**
     * Device identifier from getDeviceId, taken once in init. It goes into the request string and
     * the web call, and validation blocks the capture while it is empty.
     */
    private var IMEINo: String = ""
    /**
     * Latitude and longitude as text, overwritten by every network location update. Both stay ""
     * until the first update arrives, and validation refuses a latitude of "" or "0.0".
     */
    private var LATSTR: String = ""
    private var LONGSTR: String = ""
    /**
     * Set in generateCheckSum from the current time with the pattern yyyyMMddHHmmssSSS. That gives
     * 17 digits: 4 for the year, 2 each for month, day, hour, minute and second, and 3 for
     * milliseconds. Two confirms within the same millisecond would share a value.
     */
    private var RequestID: String = ""
    /**
     * Hex form of the checksum computed in generateCheckSum. It is the last field of the request
     * string.
     */
    private var CHECKSUM: String = ""
    /**
     * First field of the pipe-delimited request string, followed by Authcode.
     */
    private var MessageCode: String = "A02005"
    private var Authcode: String = "YOUR_AUTH_CODE"
    var BankName: String = ""
    private var BankCode: String = ""
    /**
     * Base64 of the full PID XML from a successful capture. generateCheckSum stores it and the
     * background task sends it.
     */
    private var PIDDATA: String = ""
    /**
     * Either "Y" or "N". Only the amount watcher sets "Y", so validation treats the amount as
     * invalid until an amount in range has been typed or picked.
     */
    private var CBStatus: String = "N"
    lateinit var progressDialog: ProgressDialog
    lateinit var myShared: MyShared
    lateinit var prefs: SharedPreferences
    lateinit var bankPrefs: SharedPreferences
    lateinit var rGAmount: RadioGroup
    /**
     * Last PID XML deserialized with Simple XML. It is filled only where the raw string has to be
     * read for errCode or errInfo, and it holds the result of the latest such capture.
     */
    private var pidData: PidData? = null
    private var fingerCount = 0
    lateinit var serializer: Serializer
    /**
     * Finger positions for the posh option. The list starts empty in init, and getPIDOptions sends
     * "UNKNOWN" while it has no entries.
     */
    private var positions: ArrayList<String>? = null
    /**
     * Receipt file written by createPdf. previewPdf and the share branch read it with !!, so they
     * must run after createPdf has assigned it.
     */
    private var pdfFile: File? = null
    var edtxAdharNo: MaskedEditText? = null
    var edtxMobileNo: MaskedEditText? = null
    var edtxAmount: EditText? = null
    var btnCapture: Button? = null
    var spinnerTotalFingerCount: Spinner? = null
    var spinnerTotalFingerType: Spinner? = null
    var spinnerTotalFingerFormat: Spinner? = null
    var edtxTimeOut: EditText? = null
    var edtxPidVer: EditText? = null
    var spinnerEnv: Spinner ?= null
    var btnDeviceInfo: Button? = null
    lateinit var radioGroupDevice: RadioGroup
    lateinit var rbnDevice: RadioButton
    lateinit var rbnAmount: RadioButton
    var txtOutput: TextView? = null
    lateinit var spinnerBank: Spinner
    lateinit var searchbank: TextInputEditText
    lateinit var amountLay: LinearLayout
    lateinit var error_aadhar_error: TextView
    lateinit var error_cus_no_error: TextView
    lateinit var error_devicetype_error: TextView
    lateinit var error_search_bank_error: TextView
    lateinit var error_amt_error: TextView
    lateinit var error_imei_error: TextView
    lateinit var error_ip_error: TextView
    lateinit var error_latlong_error: TextView
    lateinit var scanAadharNo: ImageView
    /**
     * Builds the view in a fixed order: inflate the layout, restore the three ID values from the
     * arguments, open the preference files, then let init wire the widgets. progressDialog is
     * created here because generateCheckSum shows it and onPostExecute dismisses it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.aeps_payment_activity, container, false)
        // getStringArray(...)!! throws if the arguments lack "values". The init block writes that
        // key on every construction, so it is present, and the indices follow the order set there.
        requireArguments().getStringArray("values")!!.let { merchantId = it[0]; retailerId = it[1]; token = it[2] }
        progressDialog = ProgressDialog(context)
        // MY_RESPONSE_PREF receives return_response from onPostExecute after each reply from the
        // server.
        prefs =requireContext(). getSharedPreferences("MY_RESPONSE_PREF", Context.MODE_PRIVATE)
        bankPrefs =requireContext(). getSharedPreferences("MY_SHARED_PREFGB", Context.MODE_PRIVATE)
        myShared = MyShared(context)
        // Clearing MY_RESPONSE_PREF on every view creation drops any return_response left by an
        // earlier transaction.
        prefs.edit().clear().apply()
        init(view)
        return view
    }

    /**
     * Runs once per view. It finds every widget, clears the three inputs, attaches the click
     * listeners, builds the device and amount radio buttons, starts location updates, and reads
     * the IP address and device ID. The three text watchers are attached last, after the inputs
     * were cleared, so clearing them does not show any error message.
     */
    private fun init(view: View) {
        positions = ArrayList()
        // This Persister deserializes PID XML in onActivityResult. getPIDOptions creates its own
        // Persister for writing.
        serializer = Persister()
        radioGroupDevice = view.findViewById(R.id.radiogroup_device)
        amountLay = view.findViewById(R.id.linearAmount)
        amountLay.visibility = View.VISIBLE
        edtxAdharNo = view.findViewById(R.id.edtxAdharNo)
        edtxAdharNo!!.setText("")
        edtxMobileNo = view.findViewById(R.id.edtxCusNo)
        edtxMobileNo!!.setText("")
        edtxAmount = view.findViewById(R.id.edtxAmount)
        edtxAmount!!.setText("")
        btnCapture = view.findViewById(R.id.btnCapture)
        spinnerTotalFingerCount = view.findViewById(R.id.spinnerTotalFingerCount)
        spinnerTotalFingerType = view.findViewById(R.id.spinnerTotalFingerType)
        spinnerTotalFingerFormat = view.findViewById(R.id.spinnerTotalFingerFormat)
        edtxTimeOut = view.findViewById(R.id.edtxTimeOut)
        edtxPidVer = view.findViewById(R.id.edtxPidVer)
        spinnerEnv = view.findViewById(R.id.spinnerEnv)
        btnDeviceInfo = view.findViewById(R.id.btnDeviceInfo)
        txtOutput = view.findViewById(R.id.txtOutput)
        searchbank = view.findViewById(R.id.search_bank)
        scanAadharNo = view.findViewById(R.id.scanAadhar)
        rGAmount = view.findViewById(R.id.radiogroup_amount)


        error_aadhar_error = view.findViewById(R.id.aadhar_error)
        error_cus_no_error = view.findViewById(R.id.cus_no_error)
        error_devicetype_error = view.findViewById(R.id.devicetype_error)
        error_search_bank_error = view.findViewById(R.id.search_bank_error)
        error_latlong_error = view.findViewById(R.id.latlong_error)
        error_imei_error = view.findViewById(R.id.imei_error)
        error_ip_error = view.findViewById(R.id.ip_error)
        error_amt_error = view.findViewById(R.id.amt_error)

        // The capture, device-info, bank-search and Aadhaar-scan views all go to onClick, which
        // switches on the view ID.
        btnCapture!!.setOnClickListener(this)
        btnDeviceInfo!!.setOnClickListener(this)
        searchbank.setOnClickListener(this)
        scanAadharNo.setOnClickListener(this)
        // Both helpers add buttons whose IDs start at 0, and their change listeners use the
        // checked ID as an index into their label arrays.
        addDeviceButtons(radioGroupDevice)
        addAmtButtons(rGAmount)
        // Location, IP address and device ID are collected here, before any input, so validation
        // finds them filled when capture is tapped. Location arrives later through the listener,
        // so a tap before the first update fails the location check.
        getLocation()
        networkDetect()
        IMEINo = getDeviceId()
        edtxAdharNo!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Spaces are removed before the digits are counted. "1234 5678 9012" counts 12 and
                // clears the message, while "1234 5678" counts 8 and shows it. An empty field
                // clears the message instead of showing it; validation reports the empty case when
                // capture is tapped.
                if (s.isNotEmpty()) {
                    val txtData = edtxAdharNo!!.text.toString()
                    val digits = txtData.replace(" ".toRegex(), "")
                    if (digits.length >= 12) {
                        error_aadhar_error.text = (""
                        )
                    } else {
                        error_aadhar_error.text = "Please enter your 12-Digit Aadhaar Number"
                    }
                } else {
                    error_aadhar_error.text = ""
                }
            }
        })
        edtxMobileNo!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Same rule as the Aadhaar watcher, with 10 digits. "12345 67890" has 10 digits once
            // the space is removed and clears the message, while "12345" shows it.
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    val txtData = edtxMobileNo!!.text.toString()
                    val digits = txtData.replace(" ".toRegex(), "")
                    if (digits.length >= 10) {
                        error_cus_no_error.text = ""
                    } else {
                        error_cus_no_error.text = "Please enter valid Mobile Number"
                    }
                } else {
                    error_cus_no_error.text = ""
                }
            }
        })
        edtxAmount!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // CBStatus becomes "Y" only when 99 < amount <= 10000. For example, 100 and 10000
                // give "Y", while 99 and 10000.5 give "N"; text that is not a number, such as a
                // lone ".", counts as 0. validation reads CBStatus rather than re-checking the range.
                if (s.isNotEmpty()) {
                    val amt: Double = edtxAmount!!.text.toString().toDoubleOrNull() ?: 0.0
                    if ((amt <= 99)) {
                        error_amt_error.text = "Amount should be greater then 99"
                        CBStatus = "N"
                    } else if ((amt > 10000)) {
                        error_amt_error.text = "Amount should not be greater then 10000"
                        CBStatus = "N"
                    } else {
                        CBStatus = "Y"
                        error_amt_error.text = ""
                    }
                } else {
                    error_amt_error.text = "Please Enter Amount"
                    CBStatus = "N"
                    // Rebuilding the preset buttons clears their checked state. A RadioGroup
                    // reports a change only when the checked button changes, so without the
                    // rebuild, picking the same preset again after clearing the field would not
                    // refill it.
                    addAmtButtons(rGAmount)
                }
            }
        })
    }

    /**
     * Returns ANDROID_ID on API 29 and above. Below that it asks TelephonyManager for the device
     * ID and falls back to ANDROID_ID when that is null. The value goes as it is into the request
     * string and the web call.
     */
    fun getDeviceId(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.Secure.getString(
                requireContext().contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } else {
            val mTelephony =
                requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_PHONE_STATE
            )
            if (mTelephony.deviceId != null) {
                return mTelephony.deviceId
            } else {
                return Settings.Secure.getString(
                    requireContext().contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }
        }
    }


    // Device type buttons
    private fun addDeviceButtons(radioGroup: RadioGroup) {
        // Each button's ID is its index in this array, and the change listener looks the label up
        // with cards[checkedId], so the array order and the IDs must stay in step. The buttons are
        // added to radioGroupDevice while the listener is set on the parameter; init passes the
        // same group for both.
        val cards = arrayOf("Mantra","Morpho","Startek","Tatvik","Evolute")
        for (i in cards.indices) {
            rbnDevice = RadioButton(context)
            rbnDevice.id = i
            rbnDevice.text = cards[i]
            rbnDevice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            rbnDevice.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.text_selector))
            rbnDevice.buttonTintList = colorStateList
            rbnDevice.buttonDrawable = null
            rbnDevice.setBackgroundResource(R.drawable.buttonbackground)
            rbnDevice.setPadding(20, 10, 20, 10)
            val layoutParams = RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(10, 0, 0, 0)
            rbnDevice.layoutParams = layoutParams
            radioGroupDevice.addView(rbnDevice)
        }
        // Picking a type clears its error and stores the label in DeviceType even when the
        // matching RD service app is missing; in that case the app's store listing opens.
        // validation checks the install again before capture, so DeviceType alone does not start a
        // capture.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->

            error_devicetype_error.text = ""
            if (cards[checkedId] .equals("Mantra")) {
                DeviceType = cards[checkedId]
                val isAppInstalled = appInstalledOrNot("com.mantra.rdservice")
                if (!isAppInstalled) {
                    val storeIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.mantra.rdservice")
                    )
                    startActivity(storeIntent)
                }
            } else if (cards[checkedId] .equals("Morpho")) {
                DeviceType = cards[checkedId]
                val isAppInstalled = appInstalledOrNot("com.scl.rdservice")
                if (!isAppInstalled) {
                    //Redirect to Store
                    val storeIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.scl.rdservice")
                    )
                    startActivity(storeIntent)
                }
            } else if (cards[checkedId] .equals("Tatvik")) {
                DeviceType = cards[checkedId]
                val isAppInstalled = appInstalledOrNot("com.tatvik.bio.tmf20")
                if (!isAppInstalled) {
                    //Redirect to Store
                    val storeIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.tatvik.bio.tmf20")
                    )
                    startActivity(storeIntent)
                }
            } else if (cards[checkedId] .equals("Evolute")) {
                DeviceType = cards[checkedId]
                val isAppInstalled = appInstalledOrNot("com.evolute.rdservice")
                if (!isAppInstalled) {
                    //Redirect to Store
                    val storeIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.evolute.rdservice")
                    )
                    startActivity(storeIntent)
                }
            } else if (cards[checkedId] .equals("Startek")) {
                DeviceType = cards[checkedId]
                val isAppInstalled = appInstalledOrNot("com.acpl.registersdk")
                if (!isAppInstalled) {
                    //Redirect to Store
                    val storeIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.acpl.registersdk")
                    )
                    startActivity(storeIntent)
                }
            }
        }
    }

//    Amount Button
    private fun addAmtButtons(radioGroup: RadioGroup) {
        // Removes the earlier buttons first, because the amount watcher calls this again each time
        // the field becomes empty, and the presets would otherwise pile up.
        radioGroup.removeAllViews()
        // The labels are the amounts themselves, and the IDs 0 to 5 index this array in the
        // listener below.
        val cards = arrayOf("500","1000","2000","3000","5000","10000")
        for (i in cards.indices) {
            rbnAmount = RadioButton(context)
            rbnAmount.id = i
            rbnAmount.text = cards[i]
            rbnAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            rbnAmount.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.text_selector))
            rbnAmount.buttonTintList = colorStateList
            rbnAmount.buttonDrawable = null
            rbnAmount.setBackgroundResource(R.drawable.buttonbackground)
            rbnAmount.setPadding(20, 10, 20, 10)
            val layoutParams = RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(10, 0, 0, 0)
            rbnAmount.layoutParams = layoutParams
            radioGroup.addView(rbnAmount)
        }
        // Writing the preset into edtxAmount fires the amount watcher, which sets CBStatus. "500"
        // and "10000" both give "Y", because the upper check is strictly greater than 10000.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            edtxAmount!!.setText(cards[checkedId])
        }
    }

    /**
     * Takes a package name. getPackageInfo throws NameNotFoundException when the package cannot be
     * found, and that becomes false; any other exception propagates to the caller.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        val pm = requireContext().packageManager
        return try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Registers a network-provider listener with a minimum time of 0 and a minimum distance of 0,
     * so every update the provider sends overwrites LATSTR and LONGSTR. Without location
     * permission, requestLocationUpdates throws SecurityException. The toast then shows, both
     * fields stay "", and validation later reports the location error.
     */
    fun getLocation() {
        // Acquire a reference to the system Location Manager
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Define a listener that responds to location updates
        val locationListener: LocationListener = object : LocationListener {
            // Only the latest fix is kept, replacing the earlier values, and nothing here checks
            // its accuracy or age.
            override fun onLocationChanged(location: Location) {
                val latitude = location.latitude
                val longitude = location.longitude
                val message = "Latitute: $latitude ; Longitute: $longitude"
                Log.i("test", message)
                LATSTR = location.latitude.toString()
                LONGSTR = location.longitude.toString()
            }

            override fun onStatusChanged(
                provider: String?,
                status: Int,
                extras: Bundle?
            ) {
            }

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // Register the listener with the Location Manager to receive location updates
        try {
            // From Network
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0L, 0f, locationListener
            )
            // The updates stop when this view is destroyed; a new view registers again.
            viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) locationManager.removeUpdates(locationListener)
            })
        } catch (e: SecurityException) {
            Toast.makeText(context, "Fehler bei der Erfassung!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On API 23 and above it logs the SIM slot count and the IDs for slots 0 and 1, then stores
     * the default device ID in IMEINo. Below API 23 it stores the default device ID directly.
     */
    private fun getIMEI() {
        val tel = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        ActivityCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_PHONE_STATE
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(
                "imei",
                "Single or Dual Sim " + tel.phoneCount
            )
            Log.i("imei", "Default device ID " + tel.deviceId)
            Log.i(
                "imei",
                "Single 1 " + tel.getDeviceId(0)
            )
            Log.i("imei", "Single 2 " + tel.getDeviceId(1))
            IMEINo = tel.deviceId.toString()
        } else {
            val imei = tel.deviceId
            Log.i("imei", "IMEI NUMBER: $imei ")
            IMEINo = imei
        }
    }

    /**
     * Logs what Util.networkDetect reports and stores Util.getLocalIpAddress() as text in
     * IPAddress, which validation requires to be non-empty.
     */
    private fun networkDetect() {
        Log.i(
            "IP ADDRESS",
            "device IP Address " + Util.networkDetect(requireContext())
        )
        IPAddress = Util.getLocalIpAddress().toString()
    }

    /**
     * The request codes used here pair with the branches of onActivityResult: 111 for the bank
     * search, 1 for device info and 49374 for the QR scan. Capture goes through validation, which
     * uses codes 2 to 6.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search_bank -> {
                try {
                    // The search screen receives the token and the marker "cash". Its result is
                    // accepted only when it returns result code 111.
                    var intent = Intent(context, SearchBankActivity::class.java)
                    intent.putExtra("tokenID",token)
                    intent.putExtra("from_l","cash")
                    startActivityForResult(intent, 111)
                } catch (ex: Exception) {
                    Log.e("Error", ex.toString())
                }
            }
            R.id.btnDeviceInfo -> {
                try {
                    // No package is set, so the system resolves the action among installed apps.
                    // If none handles it, startActivityForResult throws ActivityNotFoundException,
                    // which the catch logs.
                    val intent = Intent("in.gov.uidai.rdservice.fp.INFO")
                    startActivityForResult(intent, 1)
                } catch (ex: Exception) {
                    Log.e("Error", ex.toString())
                }
            }
            R.id.scanAadhar -> {
                // The scan intent is created through IntentIntegrator but started with
                // startActivityForResult. onActivityResult therefore passes code 49374 back to
                // IntentIntegrator.parseActivityResult.
                val integrator = IntentIntegrator.forSupportFragment(this)
                val intent = integrator.setDesiredBarcodeFormats("QR_CODE")
                    .setOrientationLocked(false)
                    .createScanIntent()
                startActivityForResult(intent, 49374)
            }
            R.id.btnCapture -> {
                validation()
            }
            else -> {}
        }
    }


    /**
     * Builds the PID options XML for the capture intent from the spinners and text fields and
     * returns it. It returns null if anything throws, and validation then skips the capture with
     * only a log line to record it.
     */
    private fun getPIDOptions(): String? {
        return try {

            //Get Selected Finger Count
            val fingerCount = spinnerTotalFingerCount!!.selectedItemPosition + 1
            //Get Selected Finger Type
            val fingerType = spinnerTotalFingerType!!.selectedItemPosition
            // Get Selected Finger Format
            val fingerFormat = spinnerTotalFingerFormat!!.selectedItemPosition
            // Get Selected Pid Ver
            val pidVer = edtxPidVer!!.text.toString()
            //Get Time Out Data
            val timeOut = edtxTimeOut!!.text.toString()
            //Get Selected Position
            var posh = "UNKNOWN"
            // List.toString gives "[A, B]". Stripping both brackets and then every whitespace or
            // plus character leaves "A,B". With an empty list, posh stays "UNKNOWN".
            if (positions!!.size > 0) {
                val positionsParm = positions.toString()
                posh = positionsParm.replace("[", "").replace("]", "").replace("[\\s+]".toRegex(), "")
            }

            //PID Options
            val opts = Opts()
            opts.fCount = fingerCount.toString()
            opts.fType = fingerType.toString()
            // The i and p counts and types are fixed at "0" and env is fixed at "P". Only the f
            // fields, format, pidVer, timeout and posh come from the form.
            opts.iCount = "0"
            opts.iType = "0"
            opts.pCount = "0"
            opts.pType = "0"
            opts.format = fingerFormat.toString()
            opts.pidVer = pidVer
            opts.timeout = timeOut
            opts.posh = posh
            opts.env = "P"

            //Pid Options
            val pidOptions = PidOptions()
            pidOptions.ver = "1.0"
            pidOptions.Opts = opts

            // The shape of the XML follows the PidOptions and Opts classes; the string written
            // here becomes the PID_OPTIONS extra.
            val serializer: Serializer = Persister()
            val writer = StringWriter()
            serializer.write(pidOptions, writer)
            writer.toString()
        } catch (ex: Exception) {
            Log.e("Error", ex.toString())
            null
        }
    }

    /**
     * Dispatches on the request code: 1 shows device info, 2 to 6 handle fingerprint captures,
     * 49374 handles the QR scan and 111 the bank search. The capture branches act only on
     * RESULT_OK, so a cancelled capture shows nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        when (requestCode) {
            // Device info
            1 ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        // The text view is filled only when DEVICE_INFO is present.
                        // RD_SERVICE_INFO on its own is built into display but not shown.
                        val deviceInfo = data.getStringExtra("DEVICE_INFO")
                        val rdService = data.getStringExtra("RD_SERVICE_INFO")
                        var display = ""
                        if (rdService != null) display =
                            "RD Service Info :\n$rdService\n\n"
                        if (deviceInfo != null) {
                            display += "Device Info :\n$deviceInfo"
                            setText(display)
                        }
                    } catch (ex: Exception) {
                        Log.e("Error", "Error while deserialze device info", ex)
                    }
                }
            // Mantra capture
            2 ->
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        if (data != null) {
                            val b = data.extras
                            if (b != null) {
                                // If PID_DATA is missing, the !! throws here. The catch below
                                // shows the exception text in the error dialog, as for codes 3 to 6.
                                val pidDatas = b.getString("PID_DATA")!!
                                // Code 2 tests the raw XML with substring checks in this order,
                                // before any parsing. errCode="0" leads to Base64 encoding and the
                                // confirm dialog. For example, a reply containing errCode="700"
                                // shows the timeout message, and an unlisted code such as
                                // errCode="123" is parsed only to show its errInfo.
                                if (pidDatas.contains("errCode=\"720\"")) {
                                    showErrors("Device not ready!!")
                                } else if (pidDatas.contains("errCode=\"DNR\"")) {
                                    showErrors("Device Not Registered!!")
                                } else if (pidDatas.contains("errCode=\"DNC\"")) {
                                    showErrors("Device Not Connected!!")
                                } else if (pidDatas.contains("errCode=\"700\"")) {
                                    showErrors("Fingerprint Capture Timeout!!")
                                } else if (pidDatas.contains("errCode=\"730\"")) {
                                    showErrors("Please Re-Connect Your Device!!")
                                } else if (pidDatas.contains("errCode=\"740\"")) {
                                    showErrors("Fingerprint Scanner Removed!!")
                                }else if (pidDatas.contains("errCode=\"999\"")) {
                                    showErrors("SafetyNet Integrity not passed so please refresh RD Service manually.")
                                } else {
                                    if (pidDatas.contains("errCode=\"0\"")) {
                                        // The whole PID XML string is Base64-encoded and passed to
                                        // showDetails, which forwards it to generateCheckSum on
                                        // confirm.
                                        val res = CryptoHandler.myBase64encode(pidDatas)
                                        showDetails(res)
                                    } else {
                                        pidData = serializer.read(PidData::class.java, pidDatas)
                                        showErrors(pidData!!._Resp.errInfo)
                                    }
                                }
                            }
                        } else {
                            // data is null here, so there is nothing to read and the user is asked
                            // to capture again.
                            Toast.makeText(
                                context,
                                "Capture Again!!",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (ex: Exception) {
                        showErrors(ex.toString())
                        Log.e("Error", "Error while deserialze pid data", ex)
                    }
                }
            // Morpho, Tatvik, Evolute and Startek captures
            3, 4, 5, 6 ->
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        if (data != null) {
                            val b = data.extras
                            if (b != null) {
                                val pidDatas = b.getString("PID_DATA")!!
                                // Codes 3 to 6 first look for the plain text "Device not ready"
                                // anywhere in the XML. Codes 3 and 4 word the message differently
                                // from codes 5 and 6.
                                if (pidDatas.contains("Device not ready")) {
                                    if (requestCode == 3 || requestCode == 4) {
                                        showErrors("Device not ready yet!!")
                                    } else {
                                        showErrors("Device not ready!!")
                                    }
                                } else if (pidDatas.contains("errCode=\"740\"")) {
                                    showErrors("Fingerprint Scanner Removed!!")
                                } else if (pidDatas.contains("errCode=\"999\"")) {
                                    showErrors("SafetyNet Integrity not passed so please refresh RD Service manually.")
                                } else if (requestCode == 6 && pidDatas.contains("errCode=\"720\"")) {
                                    showErrors("Please connect FM220!")
                                } else {
                                    // Unlike code 2, success here depends on the parsed
                                    // _Resp.errCode equalling "0", not on a substring. A Resp with
                                    // errCode "700" shows the timeout message, "0" goes to the
                                    // confirm dialog, and any other value shows errInfo.
                                    pidData = serializer.read(PidData::class.java, pidDatas)
                                    if (pidData!!._Resp.errCode.equals("DNR")) {
                                        showErrors(pidData!!._Resp.errInfo)
                                    } else if (pidData!!._Resp.errCode.equals("700")) {
                                        showErrors("Fingerprint captured times out!!")
                                    } else if (pidData!!._Resp.errCode.equals("730")) {
                                        showErrors("Fingerprint captured failed!!")
                                    } else if (pidData!!._Resp.errCode.equals("0")) {
                                        val res = CryptoHandler.myBase64encode(pidDatas)
                                        showDetails(res)
                                    } else {
                                        showErrors(pidData!!._Resp.errInfo)
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(
                                context,
                                "Capture Again!!",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (ex: Exception) {
                        showErrors(ex.toString())
                        Log.e("Error", "Error while deserialze pid data", ex)
                    }
                }
            49374 -> {
                // parseActivityResult returns null when the request code does not belong to the
                // scanner. A result whose contents is null shows the No Data Found toast.
                val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                if (result != null) {
                    if(result.contents != null) {
                        fillAadhaarFromScan(result.contents)
                    } else {
                        Toast.makeText(context, "No Data Found!", Toast.LENGTH_SHORT).show()
                    }

                }
            }
            111 -> {
                // The search screen signals a choice with result code 111, not RESULT_OK, and
                // data!! throws if it sends no Intent. Both extras must differ from "", and a null
                // extra passes that test. A missing "bankcode" extra becomes the text "null"
                // through the string template.
                if (resultCode == 111) {
                    val check : String? = data!!.getStringExtra("bankname")
                    val checkstatus : String? = data.getStringExtra("status")
                    if (check != "" && checkstatus != "") {
                        // Status "ok" stores the bank and turns the capture button back on. Any
                        // other status shows the bank name with a refusal and turns the button
                        // off. BankName and BankCode are written only on "ok".
                        if (checkstatus == "ok") {
                            BankName = "${data.getStringExtra("bankname")}"
                            BankCode = "${data.getStringExtra("bankcode")}"

                            searchbank.setText(Util.toTitleCase(data.getStringExtra("bankname")))
                            error_search_bank_error.text = ""
                            // isClickable = false stops onClick from firing for this button, and
                            // the background swap shows the disabled look; the "ok" branch
                            // restores both.
                            btnCapture!!.setBackgroundResource(R.drawable.rect_blue_w_p)
                            btnCapture!!.isFocusable = true
                            btnCapture!!.isClickable = true
                        } else {
                            searchbank.setText(Util.toTitleCase(data.getStringExtra("bankname")))
                            error_search_bank_error.text = "Cash Withdrawal Not Allowed!!"
                            btnCapture!!.setBackgroundResource(R.drawable.rect_disable_w_p)
                            btnCapture!!.isFocusable = false
                            btnCapture!!.isClickable = false
                        }
                    }
                }
            }
        }
    }

    /**
     * ScanResult parses the QR text, and an empty uid shows a toast. Setting the text fires the
     * Aadhaar watcher, which then shows or clears the 12-digit message.
     */
    private fun fillAadhaarFromScan(result: String) {
        val scanResult = ScanResult(result)
        if(!scanResult.uid.equals("")) {
            edtxAdharNo!!.setText(scanResult.uid)
        } else {
            Toast.makeText(context, "No Data Found!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posts the update to the main thread. requireActivity throws if the fragment is no longer
     * attached.
     */
    private fun setText(message: String) {
        requireActivity().runOnUiThread { txtOutput!!.text = message }
    }

//    ********************* Bussiness Logic **********************
    private fun validation() {
        // Copies the three inputs into AadharNoW, MobileNumberW and AmountW, then runs every check
        // without stopping at the first failure, so all error texts are set in one pass. Only when
        // nothing failed does it check connectivity and start the capture. The trim with it <= ' '
        // strips leading and trailing spaces and control characters, then every inner space goes:
        // "1234 5678 9012 " becomes "123456789012".
        AadharNoW = edtxAdharNo!!.text.toString().trim { it <= ' ' }.replace(" ".toRegex(), "")
        MobileNumberW = edtxMobileNo!!.text.toString().replace(" ".toRegex(), "")
        AmountW = edtxAmount!!.text.toString().trim { it <= ' ' }.replace(" ".toRegex(), "")
        // Each failing check sets cancel and overwrites focusView, so the last failure in order
        // gets the focus. With a bad amount and no device type, focus goes to radioGroupDevice.
        var cancel = false
        var focusView: View? = null

        // Only latitude is checked, and "" means no location update has arrived yet.
        if (!LATSTR.equals("") && !LATSTR.equals("0.0")) {
            error_latlong_error.text = ""
        } else {
            error_latlong_error.text = "Please Check Location Permission!!"
            focusView = edtxAdharNo
            cancel = true
        }
        if (IMEINo.equals("")) {
            error_imei_error.visibility = View.VISIBLE
            error_imei_error.text = "Empty IMEI NO!!"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_imei_error.visibility = View.GONE
            error_imei_error.text = ""
        }
        if (IPAddress.equals("")) {
            error_ip_error.visibility = View.VISIBLE
            error_ip_error.text = "Empty IP Address!!"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_ip_error.visibility = View.GONE
            error_ip_error.text = ""
        }
        // An empty amount first sets "Please Enter Amount", but CBStatus is then "N" as well, so
        // the next check replaces the text with "Please Enter valid amount!!". A typed 50 gives
        // the same final text through CBStatus alone.
        if (AmountW.equals("")) {
            error_amt_error.text ="Please Enter Amount"
            focusView = edtxAmount
            cancel = true
        } else {
            error_amt_error.text ="";
        }
        if (CBStatus.equals("N")) {
            focusView = edtxAmount
            cancel = true
            error_amt_error.text = "Please Enter valid amount!!"
        } else {
            error_amt_error.text = ""
        }
        if (BankName.equals("")) {
            error_search_bank_error.text = "Please select your bank"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_search_bank_error.text = ""
        }
        // Fewer than 12 characters fails: 11 digits are refused and 12 pass. Longer input also
        // passes this check.
        if (AadharNoW.equals("") || AadharNoW.length <= 11) {
            error_aadhar_error.text = "Please Enter Aadhaar Number"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_aadhar_error.text ="";
        }
        // Same rule with 10: 9 characters fail, and 10 or more pass.
        if (MobileNumberW.equals("") || MobileNumberW.length <= 9) {
            error_cus_no_error.text = "Please Enter Valid Mobile Number"
            focusView = edtxMobileNo
            cancel = true
        } else {
            error_cus_no_error.text = "";
        }
        if (TextUtils.isEmpty(DeviceType)) {
            error_devicetype_error.text = "You need to select device type!!"
            focusView = radioGroupDevice
            cancel = true
        } else {
            error_devicetype_error.text = ""
        }
        // Every failing branch sets focusView together with cancel, so focusView is non-null
        // whenever cancel is true.
        if (cancel) {
            focusView!!.requestFocus()
        } else {
            // Hides the keyboard before the capture app takes the screen. Connectivity is then
            // checked first, so no fingerprint is taken when the request could not be sent.
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(edtxMobileNo!!.windowToken, 0)
            //check network connection
            if (!Util.isConnected(requireContext())
            ) {
                Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            } else {
                // Each device branch repeats the same steps: confirm that the RD service package
                // is installed, build the PID options, and start the CAPTURE action with a request
                // code from 2 to 6 that onActivityResult uses to pick the parser. A missing
                // package opens its store listing instead. This first branch sets no package, so
                // the system resolves the action among all handlers; the others target theirs with
                // setPackage.
                if (DeviceType.equals("Mantra")) {
                    val isAppInstalled = appInstalledOrNot("com.mantra.rdservice")
                    if (isAppInstalled) {
                        try {
                            val pidOptions = getPIDOptions()
                            // A null from getPIDOptions means the XML could not be built. No
                            // capture starts and no message is shown.
                            if (pidOptions != null) {
                                Log.e("PidOptions", pidOptions)
                                val intent = Intent()
                                intent.action = "in.gov.uidai.rdservice.fp.CAPTURE"
                                intent.putExtra("PID_OPTIONS", pidOptions)
                                startActivityForResult(intent, 2)
                            }
                        } catch (ex: Exception) {
                            Log.e("Error", ex.toString())
                        }
                    } else {
                        val storeIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.mantra.rdservice")
                        )
                        startActivity(storeIntent)
                    }
                } else if (DeviceType.equals("Morpho")) {
                    val isAppInstalled = appInstalledOrNot("com.scl.rdservice")
                    if (isAppInstalled) {
                        try {
                            val pidOptions = getPIDOptions()
                            if (pidOptions != null) {
                                Log.e("PidOptions", pidOptions)
                                val intent = Intent()
                                intent.action = "in.gov.uidai.rdservice.fp.CAPTURE"
                                intent.setPackage("com.scl.rdservice")
                                intent.putExtra("PID_OPTIONS", pidOptions)
                                startActivityForResult(intent, 3)
                            }
                        } catch (ex: Exception) {
                            Log.e("Error", ex.toString())
                        }
                    } else {
                        //Redirect to Store
                        val storeIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.scl.rdservice")
                        )
                        startActivity(storeIntent)
                    }
                } else if (DeviceType.equals("Tatvik")) {
                    val isAppInstalled = appInstalledOrNot("com.tatvik.bio.tmf20")
                    if (isAppInstalled) {
                        try {
                            val pidOptions = getPIDOptions()
                            if (pidOptions != null) {
                                Log.e("PidOptions", pidOptions)
                                val intent = Intent()
                                intent.action = "in.gov.uidai.rdservice.fp.CAPTURE"
                                intent.setPackage("com.tatvik.bio.tmf20")
                                intent.putExtra("PID_OPTIONS", pidOptions)
                                startActivityForResult(intent, 4)
                            }
                        } catch (ex: Exception) {
                            Log.e("Error", ex.toString())
                        }
                    } else {
                        //Redirect to Store
                        val storeIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.tatvik.bio.tmf20")
                        )
                        startActivity(storeIntent)
                    }
                } else if (DeviceType.equals("Evolute")) {
                    val isAppInstalled = appInstalledOrNot("com.evolute.rdservice")
                    if (isAppInstalled) {
                        try {
                            val pidOptions = getPIDOptions()
                            if (pidOptions != null) {
                                Log.e("PidOptions", pidOptions)
                                val intent = Intent()
                                intent.action = "in.gov.uidai.rdservice.fp.CAPTURE"
                                intent.setPackage("com.evolute.rdservice")
                                intent.putExtra("PID_OPTIONS", pidOptions)
                                startActivityForResult(intent, 5)
                            }
                        } catch (ex: Exception) {
                            Log.e("Error", ex.toString())
                        }
                    } else {
                        //Redirect to Store
                        val storeIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.evolute.rdservice")
                        )
                        startActivity(storeIntent)
                    }
                } else if (DeviceType.equals("Startek")) {
                    val isAppInstalled = appInstalledOrNot("com.acpl.registersdk")
                    if (isAppInstalled) {
                        try {
                            val pidOptions = getPIDOptions()
                            if (pidOptions != null) {
                                Log.e("PidOptions", pidOptions)
                                val intent = Intent()
                                intent.action = "in.gov.uidai.rdservice.fp.CAPTURE"
                                intent.setPackage("com.acpl.registersdk")
                                intent.putExtra("PID_OPTIONS", pidOptions)
                                startActivityForResult(intent, 6)
                            }
                        } catch (ex: Exception) {
                            Log.e("Error", ex.toString())
                        }
                    } else {
                        //Redirect to Store
                        val storeIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.acpl.registersdk")
                        )
                        startActivity(storeIntent)
                    }
                }
            }
        }
    }

    private fun showToastLong(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }


    // Show Errors Alert
    private fun showErrors(res: String) {
        // Shows the text in the error_dialog layout at the bottom of the screen, over a
        // transparent window background, and OK only dismisses it. It is used for every capture
        // failure and for exceptions while reading a capture. The view found here serves only as
        // the inflate parent with attachToRoot false.
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)

        //Inflate the dialog with custom view
        val dialogView: View =
            layoutInflater.inflate(R.layout.error_dialog, viewGroup, false)

        //AlertDialogBuilder
        val dialogBuilder = AlertDialog.Builder(requireContext())

        //set custom view to AlertDialog builder
        dialogBuilder.setView(dialogView)

        val msgtxt = dialogView.findViewById<TextView>(R.id.msg_txt)
        val okBtn = dialogView.findViewById<Button>(R.id.buttonOk)
        val alert = dialogBuilder.create()
        // window is available once create() has run, so the background, gravity and animation are
        // set before show().
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.window!!.setGravity(Gravity.BOTTOM)
        alert.window!!.attributes.windowAnimations = R.style.LeftToRight
        alert.show()
        msgtxt.text = res

        okBtn.setOnClickListener { alert.dismiss() }
    }

    //    Show Details alert..
    private fun showDetails(res: String) {
        // Receives the Base64 PID string and shows the bank, amount, Aadhaar and mobile values
        // taken in validation for a last check. The dialog cannot be cancelled by back or by a
        // touch outside it, so only its two buttons close it.
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)

        //Inflate the dialog with custom view
        val dialogView: View =
            layoutInflater.inflate(R.layout.confirm_dialog, viewGroup, false)

        //AlertDialogBuilder
        val dialogBuilder = AlertDialog.Builder(requireContext())

        //set custom view to AlertDialog builder
        dialogBuilder.setView(dialogView)

        val headertxt = dialogView.findViewById<TextView>(R.id.headertitle)
        val msgtxt = dialogView.findViewById<TextView>(R.id.msg_txt)
        val okBtn = dialogView.findViewById<Button>(R.id.buttonOk)
        val cancelBtn = dialogView.findViewById<Button>(R.id.buttonNO)
        val alert = dialogBuilder.create()
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.window!!.setGravity(Gravity.BOTTOM)
        alert.window!!.attributes.windowAnimations = R.style.LeftToRight
        alert.setCancelable(false)
        alert.show()
        headertxt.text = "Cash Withdrawal !!"
        msgtxt.text = "$BankName\nAmount : ₹$AmountW\nAadhaar Number : $AadharNoW\nMobile Numeber : " +
                MobileNumberW

        okBtn.setOnClickListener (
            View.OnClickListener {
                // The checksum input joins a fixed prefix, the amount and the Aadhaar number with
                // "~". The encoded PID goes along as pidstr, and generateCheckSum then starts the
                // request.
                generateCheckSum("9876543210~" + AmountW + "~" + AadharNoW, res)
                alert.dismiss()
            }
        )
        cancelBtn.setOnClickListener { alert.dismiss() }
    }

    /**
     * Order matters. The checksum and RequestID must be set before callCashWithdrawal runs,
     * because doInBackground reads those fields.
     */
    private fun generateCheckSum(str: String, pidstr: String) {
        // These print statements write the checksum input, the identifiers, the location and the
        // whole PID string to standard output.
        println("\n" + str + " : " + Sha256.toHexString(Sha256.getSHA(str)))
        println("\nIMEI : $IMEINo")
        println("\nIPAddress : $IPAddress")
        println("\nLat : $LATSTR")
        println("\nLong : $LONGSTR")
        println("\nPID : $pidstr")
        PIDDATA = pidstr
        // CHECKSUM is the hex form of Sha256.getSHA over the string built in showDetails. For
        // example, with amount "500" and Aadhaar "123412341234" the hashed input is
        // "9876543210~500~123412341234". Changing the amount or Aadhaar after the confirm dialog
        // would make the checksum disagree with the sent fields.
        CHECKSUM = Sha256.toHexString(Sha256.getSHA(str))
        val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS")
        RequestID = simpleDateFormat.format(Date())
        // Pipe-delimited request string. The field order is MessageCode, Authcode, RequestID,
        // merchantId, amount, mobile, Aadhaar, bank name, PID data, bank code, IP, latitude,
        // longitude, device ID, two "Na" fillers, then CHECKSUM last. A field containing "|" would
        // shift every later field, so keep the order and the separators together.
        val parameter =
            MessageCode + "|" + Authcode + "|" + RequestID + "|" + merchantId + "|" + AmountW + "|" + MobileNumberW + "|" + AadharNoW + "|" + BankName + "|" + PIDDATA + "|" + BankCode + "|" + IPAddress + "|" + LATSTR + "|" + LONGSTR + "|" + IMEINo + "|" + "Na" + "|" + "Na" + "|" + CHECKSUM
        val encrypted = CryptoHandler.encrypt(parameter)
        Log.d("Encryption", encrypted)

        //check network connection
        if (!Util.isConnected(requireContext())) {
            Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        } else {
            // Reached only when connected, because the network can drop between validation and
            // confirm. The progress dialog cannot be cancelled and stays up until onPostExecute
            // dismisses it, which happens on each of its paths, the catch included.
            progressDialog.setMessage(getString(R.string.plasewait))
            progressDialog.setCancelable(false)
            progressDialog.show()
            callCashWithdrawal().execute()
        }
    }

    /**
     * An inner class, so doInBackground reads the fragment's fields directly on a background
     * thread, while onPostExecute runs on the main thread and shows the result. Each confirm
     * creates and executes a new instance.
     */
    inner class callCashWithdrawal : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String): String? {
            val response: String
            val client = CallWebService()
            // Passes the token, retailerId, merchantId, RequestID and the customer, PID, bank,
            // location, device and IP values as separate arguments to DoAepsTxn with
            // Util.METHOD_AEPS. The response string is returned unchanged to onPostExecute.
            response = client.DoAepsTxn(Util.METHOD_AEPS, token, retailerId,"160", merchantId, RequestID, MobileNumberW, AadharNoW, AmountW, PIDDATA, BankName, BankCode, LONGSTR, LATSTR, IMEINo,IPAddress)
            Log.v("response", "response==$response")
            return response
        }

        /**
         * An empty string gives the Processing dialog. Otherwise the reply is parsed as JSON:
         * Status 1 with a non-empty ExtraDetails shows the detailed dialog, Status 1 with an empty
         * array shows Processing, and any other Status shows the detailed dialog for that status.
         * A null result only shows a toast.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                if (result.equals("")) {
                    progressDialog.dismiss()

                    showStatus(
                        "Under Processing,Please check transaction report!!",
                        199
                    )
                } else if (result != null) {
                    // JSONObject throws JSONException on text that is not a JSON object. The catch
                    // below then only prints the trace and closes the progress dialog, with no
                    // message to the user.
                    val jobj = JSONObject(result)
                    progressDialog.dismiss()
                    // getInt, getString and getJSONArray throw JSONException when a key is
                    // missing. A reply without Status, errormessage or ExtraDetails therefore also
                    // ends in the catch.
                    val status = jobj.getInt("Status")
                    if (status == 1) //Success
                    {
                        // commit writes return_response synchronously before the dialog appears,
                        // and the same key is rewritten on every parsed reply.
                        val editor2 = prefs.edit()
                        editor2.putString("return_response", jobj.getString("errormessage"))
                        editor2.commit()
                        if (jobj.getJSONArray("ExtraDetails") != null && jobj.getJSONArray("ExtraDetails")
                                .length() > 0
                        ) {
                            showStatus(
                                jobj.getInt("Status"),
                                jobj.getString("errormessage"),
                                jobj.getJSONArray("ExtraDetails")
                            )
                        } else {
                            showStatus(
                                "Under Processing,Please check transaction report!!",
                                199
                            )
                        }
                    } else  //Failed
                    {
                        val editor2 = prefs.edit()
                        editor2.putString("return_response", jobj.getString("errormessage"))
                        editor2.commit()
                        // A failure reply with an empty ExtraDetails makes showStatus throw at
                        // getJSONObject(0), and the catch here absorbs it.
                        showStatus(jobj.getInt("Status"), jobj.getString("errormessage"), jobj.getJSONArray("ExtraDetails"))
                    }
                } else {
                    progressDialog.dismiss()
                    Log.i("onEmptyResponse", "Returned empty response")
                    Toast.makeText(context, "Fail...!", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                progressDialog.dismiss()
            }
        }
    }

//    ShowStatus Alert..
    private fun showStatus(msg: String, status: Int) {
        // Status dialog without order details. The ID, reference, number and amount views are
        // hidden, and status picks the title, colour and icon. Each call shown passes 199, which
        // gives Processing.
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)

        //Inflate the dialog with custom view
        val dialogView: View = layoutInflater.inflate(R.layout.my_dialog, viewGroup, false)

        //AlertDialogBuilder
        val dialogBuilder = AlertDialog.Builder(requireContext())

        //set custom view to AlertDialog builder
        dialogBuilder.setView(dialogView)

        val statustxt = dialogView.findViewById<TextView>(R.id.status_txt)
        val requestid = dialogView.findViewById<TextView>(R.id.request_id)
        val oprefid = dialogView.findViewById<TextView>(R.id.opref_id)
        val number = dialogView.findViewById<TextView>(R.id.number_txt)
        val amount = dialogView.findViewById<TextView>(R.id.amount_txt)
        val msgtxt = dialogView.findViewById<TextView>(R.id.msg_txt)
        val topbg = dialogView.findViewById<RelativeLayout>(R.id.top_bg)
        val topimg = dialogView.findViewById<ImageView>(R.id.top_img)
        val okBtn = dialogView.findViewById<Button>(R.id.buttonOk)
        val alert = dialogBuilder.create()
        alert.setCancelable(false)
        alert.show()
        requestid.visibility = View.GONE
        oprefid.visibility = View.GONE
        number.visibility = View.GONE
        amount.visibility = View.GONE
        msgtxt.text = msg

        if (status == 1) {
            statustxt.text = "Success"
            topbg.setBackgroundResource(R.drawable.curve_layout_success)
            topimg.setBackgroundResource(R.drawable.ic_check_circle_black_24dp)
        } else if (status == 100) {
            statustxt.text = "Pending"
            topbg.setBackgroundResource(R.drawable.curve_layout_pending)
            topimg.setBackgroundResource(R.drawable.ic_access_time_black_24dp)
        } else if (status == 199) {
            statustxt.text = "Processing"
            topbg.setBackgroundResource(R.drawable.curve_layout_processing)
            topimg.setBackgroundResource(R.drawable.ic_access_time_black_24dp)
        } else {
            statustxt.text = "Fail"
            topbg.setBackgroundResource(R.drawable.curve_layout_fail)
            topimg.setBackgroundResource(R.drawable.cancle)
        }
        okBtn.setOnClickListener { alert.dismiss() }
    }

    /**
     * Detailed status dialog built from the first element of ExtraDetails only. Status 1 shows
     * Success with amount and balance and reveals the print and share buttons. 100 shows Pending,
     * and every other value, 199 included, shows Fail.
     */
    private fun showStatus(status: Int, msg: String, jsonArray: JSONArray) {
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        //Inflate the dialog with custom view
        val dialogView: View = layoutInflater.inflate(R.layout.my_dialog, viewGroup, false)

        //AlertDialogBuilder
        val dialogBuilder = AlertDialog.Builder(requireContext())

        //set custom view to AlertDialog builder
        dialogBuilder.setView(dialogView)

        val statustxt = dialogView.findViewById<TextView>(R.id.status_txt)
        val requestid = dialogView.findViewById<TextView>(R.id.request_id)
        val oprefid = dialogView.findViewById<TextView>(R.id.opref_id)
        val number = dialogView.findViewById<TextView>(R.id.number_txt)
        val amount = dialogView.findViewById<TextView>(R.id.amount_txt)
        val msgtxt = dialogView.findViewById<TextView>(R.id.msg_txt)
        val topbg = dialogView.findViewById<RelativeLayout>(R.id.top_bg)
        val topimg = dialogView.findViewById<ImageView>(R.id.top_img)
        val okBtn = dialogView.findViewById<Button>(R.id.buttonOk)
        val printDoc = dialogView.findViewById<Button>(R.id.iv_print)
        val shareDoc = dialogView.findViewById<Button>(R.id.iv_share)
        val alert = dialogBuilder.create()
        alert.setCancelable(false)
        alert.show()
        // Each label reads the key written beside it: Order ID from RequestId, Operator Ref. ID
        // from OprefID, and Mobile Number from Mobile.
        requestid.text = "Order ID : " + jsonArray.getJSONObject(0).getString("RequestId")
        oprefid.text = "Operator Ref. ID : " + jsonArray.getJSONObject(0).getString("OprefID")
        number.text = "Mobile Number : " + jsonArray.getJSONObject(0).getString("Mobile")
        msgtxt.text = msg

        if (status == 1) {
            printDoc.visibility = View.VISIBLE
            shareDoc.visibility = View.VISIBLE
            statustxt.text = "Success"
            topbg.setBackgroundResource(R.drawable.curve_layout_success)
            topimg.setBackgroundResource(R.drawable.ic_check_circle_black_24dp)
            amount.text = "Amount : ₹" + jsonArray.getJSONObject(0).getString("Amount") + "\nAvailable Balance : ₹" + jsonArray.getJSONObject(0).getString("Balance")
        } else if (status == 100) {
            printDoc.visibility = View.GONE
            shareDoc.visibility = View.GONE
            statustxt.text = "Pending"
            topbg.setBackgroundResource(R.drawable.curve_layout_pending)
            topimg.setBackgroundResource(R.drawable.ic_access_time_black_24dp)
            amount.text = "Amount : ₹" + jsonArray.getJSONObject(0).getString("Amount")
        } else {
            printDoc.visibility = View.GONE
            shareDoc.visibility = View.GONE
            statustxt.text = "Fail"
            topbg.setBackgroundResource(R.drawable.curve_layout_fail)
            topimg.setBackgroundResource(R.drawable.cancle)
            amount.text = "Amount : ₹" + jsonArray.getJSONObject(0).getString("Amount")
        }

        // The receipt values come from the same first element: RequestId is the source for the
        // date and time, OprefID for the RRN, Userid for the dealer code, plus Amount and Balance.
        // A missing key throws here, inside the try of onPostExecute.
        val datetimeStr = jsonArray.getJSONObject(0).getString("RequestId").toString()
        jsonArray.getJSONObject(0).getString("Mobile").toString()
        val trnsid = jsonArray.getJSONObject(0).getString("OprefID").toString()
        val balance = jsonArray.getJSONObject(0).getString("Balance").toString()
        val amountw = jsonArray.getJSONObject(0).getString("Amount").toString()
        val retailerID = jsonArray.getJSONObject(0).getString("Userid").toString()


        // Print asks for a preview (checkid "1") and share for a share sheet (checkid "2"). Both
        // go through requestPermission, which writes the PDF first. Both buttons are visible only
        // for status 1, matching the check inside.
        printDoc.setOnClickListener {
            val checkid = "1" // 1 for preview
            if (status == 1) { // check success
                requestPermission(
                    retailerID,
                    datetimeStr,
                    AadharNoW,
                    BankName,
                    trnsid,
                    balance,
                    amountw,
                    checkid
                )
            }
        }

        shareDoc.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                val checkid = "2" // 2 for share
                if (status == 1) { // check success
                    try {
                        requestPermission(
                            retailerID,
                            datetimeStr,
                            AadharNoW,
                            BankName,
                            trnsid,
                            balance,
                            amountw,
                            checkid
                        )
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: DocumentException) {
                        e.printStackTrace()
                    }
                }
            }
        })

        okBtn.setOnClickListener { alert.dismiss() }
    }

    /**
     * Asks for read and write external storage through Dexter and writes the receipt with the
     * given values once every permission is granted. If any permission is permanently denied,
     * showSettingsDialog appears; a plain denial does nothing more. onSameThread delivers the
     * callbacks on the thread that called check.
     */
    internal fun requestPermission(
        retailerID: String,
        datetimeStr: String,
        aadharNoW: String,
        bankName: String,
        trnsid: String,
        balance: String,
        amountw: String,
        checkid: String
    ) {
        Dexter.withActivity(activity)
            .withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        createPdf(
                            retailerID,
                            datetimeStr,
                            aadharNoW,
                            bankName,
                            trnsid,
                            balance,
                            amountw,
                            checkid
                        )
                    }
                    if (report.isAnyPermissionPermanentlyDenied) {
                        showSettingsDialog(
                            retailerID,
                            datetimeStr,
                            aadharNoW,
                            bankName,
                            trnsid,
                            balance,
                            amountw,
                            checkid
                        )
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // No rationale is shown; the request simply continues to the system prompt.
                    token.continuePermissionRequest()
                }
            })
            .withErrorListener(PermissionRequestErrorListener { error ->
                Log.e("Error", error.toString())
            })
            .onSameThread()
            .check()
    }

    /**
     * Explains why the permissions are needed. OK dismisses the dialog and calls requestPermission
     * again with the same receipt values, and Cancel only closes it.
     */
    private fun showSettingsDialog(
        retailerID: String,
        datetimeStr: String,
        aadharNoW: String,
        bankName: String,
        trnsid: String,
        balance: String,
        amountw: String,
        checkid: String
    ) {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setTitle("Need Permissions")
        dialogBuilder.setMessage("This app needs permission to use this feature.")
        dialogBuilder.setPositiveButton("OK",
            DialogInterface.OnClickListener { dialog, whichButton ->
                dialog.dismiss()
                requestPermission(
                    retailerID,
                    datetimeStr,
                    aadharNoW,
                    bankName,
                    trnsid,
                    balance,
                    amountw,
                    checkid
                )
            })
        dialogBuilder.setNegativeButton("Cancel",
            DialogInterface.OnClickListener { dialog, whichButton -> dialog.cancel() })
        val b = dialogBuilder.create()
        b.show()
    }

    /**
     * Writes the receipt to AePSCashWithdrawal plus the RRN plus .pdf in the app's external files
     * directory, so a second receipt with the same RRN replaces the file. It adds a title, a date,
     * time and dealer row, the bank name, then RRN, masked Aadhaar, amount and balance rows, and
     * closing lines. Afterwards checkId "1" opens a viewer, "2" a share sheet, and any other value
     * only writes the file.
     */
    private fun createPdf(
        retailerID: String,
        datetimeStr: String,
        aadharNo: String,
        bankName: String,
        rrNno: String,
        balance: String,
        amount: String,
        checkId: String
    ) {
        val document = Document()

        // The finally block closes the document even after a DocumentException or IOException. In
        // that case the receipt is not previewed or shared, and the user is told.
        try {
            // getExternalFilesDir(null) returns null when shared storage is unavailable, and the
            // !! then throws; otherwise mkdirs creates the directory when it is missing.
            val path = requireContext().getExternalFilesDir(null)!!.absolutePath
            val dir = File(path)
            if (!dir.exists()) dir.mkdirs()
            Log.d("PDFCreator", "PDF Path: $path")
            pdfFile = File(dir, "AePSCashWithdrawal$rrNno.pdf")
            // PdfWriter ties the document to the stream, so content added after open() goes to
            // fOut, and close() in the finally block finishes the file.
            val fOut = FileOutputStream(pdfFile)
            PdfWriter.getInstance(document, fOut)
            //open the document
            document.open()

            val p1 = Paragraph("AePS Cash Withdrawal\n\n\n")
            val paraFont = Font(Font.FontFamily.COURIER)
            paraFont.style = Font.BOLD
            p1.alignment = Element.ALIGN_CENTER
            p1.font = paraFont
            //add paragraph to document
            document.add(p1)

            // Util.getDateC and Util.getTimeC split the RequestId from the reply into the date and
            // time texts printed under the labels.
            val date = Util.getDateC(datetimeStr)
            val time = Util.getTimeC(datetimeStr)

            // Six equal columns of weight 2, so each takes a sixth of the width. The labels sit in
            // columns 1, 3 and 5 with empty cells between them, and the next table repeats the
            // layout so that each value lands under its label.
            val tables = PdfPTable(6)
            tables.widthPercentage = 100f
            tables.setWidths(
                floatArrayOf(
                    2f,
                    2f,
                    2f,
                    2f,
                    2f,
                    2f
                )
            ) //Set the relative width
            tables.spacingBefore = 5f

            val font = FontFactory.getFont("Helvetica")
            font.setColor(BaseColor.BLACK)
            // One cell object is reused: its phrase is replaced before each addCell, while its
            // padding, background and border stay as set.
            val cell = PdfPCell()
            cell.backgroundColor = BaseColor.WHITE
            cell.setPadding(2f)
            cell.border = Rectangle.NO_BORDER
            cell.phrase = Phrase("Date", font)
            tables.addCell(cell)
            cell.phrase = Phrase("", font)
            tables.addCell(cell)
            cell.phrase = Phrase("Time", font)
            tables.addCell(cell)
            cell.phrase = Phrase("", font)
            tables.addCell(cell)
            cell.phrase = Phrase("DlrCode", font)
            tables.addCell(cell)
            cell.phrase = Phrase("", font)
            tables.addCell(cell)
            document.add(tables)


            val tables0 = PdfPTable(6)
            tables0.widthPercentage = 100f
            tables0.setWidths(
                floatArrayOf(
                    2f,
                    2f,
                    2f,
                    2f,
                    2f,
                    2f
                )
            ) //Set the relative width
            tables0.spacingBefore = 5f

            val font0 = FontFactory.getFont("Helvetica")
            font0.setColor(BaseColor.BLACK)
            val cell0 = PdfPCell()
            cell0.backgroundColor = BaseColor.WHITE
            cell0.setPadding(2f)
            cell0.border = Rectangle.NO_BORDER
            // Same six-column pattern as the header table: the date goes under Date, the time
            // under Time, and retailerID under DlrCode.
            cell0.phrase = Phrase(date, font0)
            tables0.addCell(cell0)
            cell0.phrase = Phrase("", font0)
            tables0.addCell(cell0)
            cell0.phrase = Phrase(time, font0)
            tables0.addCell(cell0)
            cell0.phrase = Phrase("", font0)
            tables0.addCell(cell0)
            cell0.phrase = Phrase(retailerID, font0)
            tables0.addCell(cell0)
            cell0.phrase = Phrase("", font0)
            tables0.addCell(cell0)
            document.add(tables0)

            // Widths of 3 and 1 give the bank name three quarters of the row, and the second cell
            // is left empty.
            val tables13 = PdfPTable(2)
            tables13.widthPercentage = 100f
            tables13.setWidths(
                floatArrayOf(
                    3f,
                    1f
                )
            ) //Set the relative width

            tables13.spacingBefore = 20f

            val font13 = FontFactory.getFont("Helvetica")
            font13.setColor(BaseColor.BLACK)
            val cell13 = PdfPCell()
            cell13.backgroundColor = BaseColor.WHITE
            cell13.setPadding(5f)
            cell13.border = Rectangle.NO_BORDER
            cell13.phrase = Phrase(bankName, font13)
            tables13.addCell(cell13)
            cell13.phrase = Phrase("", font13)
            tables13.addCell(cell13)

            document.add(tables13)

            // Widths of 1 and 3 give the label a quarter of the row and the value the rest. The
            // rows below use the same split.
            val tables1 = PdfPTable(2)
            tables1.widthPercentage = 100f
            tables1.setWidths(
                floatArrayOf(
                    1f,
                    3f
                )
            ) //Set the relative width

            tables1.spacingBefore = 5f

            val font1 = FontFactory.getFont("Helvetica")
            font1.setColor(BaseColor.BLACK)
            val cell1 = PdfPCell()
            cell1.backgroundColor = BaseColor.WHITE
            cell1.setPadding(5f)
            cell1.border = Rectangle.NO_BORDER
            cell1.phrase = Phrase("RRN Number", font1)
            tables1.addCell(cell1)
            cell1.phrase = Phrase(rrNno, font1)
            tables1.addCell(cell1)

            document.add(tables1)

            // Only the last four Aadhaar digits are printed
            val aadharLast4 = AadharNoW.substring(AadharNoW.length - 4)

            // aadharLast4 above reads the AadharNoW field, not the aadharNo parameter. validation
            // guarantees at least 12 digits, so substring never goes negative; "123412341234"
            // prints as "XXXX XXXX 1234".
            val tables2 = PdfPTable(2)
            tables2.widthPercentage = 100f
            tables2.setWidths(
                floatArrayOf(
                    1f,
                    3f
                )
            ) //Set the relative width
            tables2.spacingBefore = 5f

            val font2 = FontFactory.getFont("Helvetica")
            font2.setColor(BaseColor.BLACK)
            val cell2 = PdfPCell()
            cell2.backgroundColor = BaseColor.WHITE
            cell2.setPadding(5f)
            cell2.border = Rectangle.NO_BORDER
            cell2.phrase = Phrase("Aadhar Number", font2)
            tables2.addCell(cell2)
            cell2.phrase = Phrase("XXXX XXXX $aadharLast4", font2)
            tables2.addCell(cell2)
            document.add(tables2)


            val tables3 = PdfPTable(2)
            tables3.widthPercentage = 100f
            tables3.setWidths(
                floatArrayOf(
                    1f,
                    3f
                )
            ) //Set the relative width
            tables3.spacingBefore = 5f

            val font3 = FontFactory.getFont("Helvetica")
            font3.setColor(BaseColor.BLACK)
            val cell3 = PdfPCell()
            cell3.backgroundColor = BaseColor.WHITE
            cell3.setPadding(5f)
            cell3.border = Rectangle.NO_BORDER
            cell3.phrase = Phrase("Amount  ", font3)
            tables3.addCell(cell3)
            // Amount and balance are printed as received in the reply; an amount of "500" appears
            // as "Rs : 500/-".
            cell3.phrase = Phrase("Rs : $amount/-", font3)
            tables3.addCell(cell3)
            document.add(tables3)


            val tables4 = PdfPTable(2)
            tables4.widthPercentage = 100f
            tables4.setWidths(
                floatArrayOf(
                    1f,
                    3f
                )
            ) //Set the relative width
            tables4.spacingBefore = 5f

            val font4 = FontFactory.getFont("Helvetica")
            font4.setColor(BaseColor.BLACK)
            val cell4 = PdfPCell()
            cell4.backgroundColor = BaseColor.WHITE
            cell4.setPadding(5f)
            cell4.border = Rectangle.NO_BORDER
            cell4.phrase = Phrase("Available A/C Balance ", font4)
            tables4.addCell(cell4)
            cell4.phrase = Phrase("Rs : $balance/-", font4)
            tables4.addCell(cell4)
            document.add(tables4)

            // The text states success in every case. Within this class, createPdf is reached only
            // through requestPermission, whose buttons are shown for status 1.
            val p2 = Paragraph("\n\n\nTransaction Successful\n\n\n")
            val paraFont2 = Font(Font.FontFamily.COURIER)
            paraFont2.style = Font.BOLD
            p2.alignment = Element.ALIGN_CENTER
            p2.font = paraFont2
            //add paragraph to document
            document.add(p2)

            val pe = Paragraph("\n\nThank You Visit Again\n\n\n")
            pe.alignment = Element.ALIGN_CENTER
            // The closing line reuses the bold Courier font from the title.
            pe.font = paraFont
            //add paragraph to document
            document.add(pe)
        } catch (de: DocumentException) {
            Log.e("PDFCreator", "DocumentException:$de")
            Toast.makeText(context, "Receipt could not be created", Toast.LENGTH_SHORT).show()
            return
        } catch (e: IOException) {
            Log.e("PDFCreator", "ioException:$e")
            Toast.makeText(context, "Receipt could not be created", Toast.LENGTH_SHORT).show()
            return
        } finally {
            document.close()
        }

        // Reached only when no exception was caught, because both catch blocks return after the
        // finally block closes the document.
        if (checkId == "1") {
            previewPdf()
        } else if (checkId == "2") {
            // Below API 24 a file Uri is passed. From API 24 on, FileProvider gives a content Uri
            // under the authority "com.prisavan.fileprovider", which has to match the provider
            // declared in the app manifest.
            val path: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Uri.fromFile(pdfFile)
            } else {
                FileProvider.getUriForFile(
                    requireContext(),
                    "com.prisavan.fileprovider",
                    pdfFile!!
                )
            }

            val pdfIntent = Intent(Intent.ACTION_SEND)
            pdfIntent.putExtra(Intent.EXTRA_STREAM, path)
            pdfIntent.type = "application/pdf"
            // Assigning flags replaces any earlier flags, so the read grant must be added after
            // it. The grant lets the receiving app open the content Uri.
            pdfIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                // startActivity throws ActivityNotFoundException when no app accepts the intent,
                // and the toast reports it.
                requireContext().startActivity(pdfIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No Application available to view PDF", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Opens the receipt with ACTION_VIEW and picks the Uri the same way as the share branch.
     * pdfFile!! throws if createPdf has not assigned it; createPdf calls this only after the file
     * is written.
     */
    private fun previewPdf() {
        val path: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(pdfFile)
        } else {
            FileProvider.getUriForFile(requireContext(), "com.prisavan.fileprovider",pdfFile!!)
        }

        val pdfIntent = Intent(Intent.ACTION_VIEW)
        pdfIntent.setDataAndType(path, "application/pdf")
        pdfIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            requireContext().startActivity(pdfIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No Application available to view PDF", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
