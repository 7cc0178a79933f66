/*
 * Runs a mini statement request: it collects an Aadhaar number, a mobile number, a bank and a
 * biometric device, has the chosen RD service app capture a fingerprint, then sends everything to
 * the server and shows the statement. Control runs from init, which wires the views and gathers
 * location, IP address and device id, through validation, which starts the capture with PidOptions
 * XML from getPIDOptions. The result returns to onActivityResult, which opens showDetails on
 * success. Its OK button calls generateCheckSum, which sets the last request fields and starts
 * callMiniStatement, whose answer goes to a showStatus dialog that can build a PDF receipt in
 * createArray. The steps share state only through the fragment's private string fields, so each
 * step depends on the fields set by the steps before it.
 */
package com.prisavan.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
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
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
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
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter

import java.io.File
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
 * merchantId and retailerId are sent with every request, and token goes both to the server and to
 * the bank search screen.
 */
class MiniStatementFragment(
    var merchantId: String,
    var retailerId: String,
    var token: String
) : Fragment(), View.OnClickListener {
    // After a rotation or a restored process the framework re-creates this fragment through a
    // constructor without arguments, then hands back the arguments it saved with it.
    constructor() : this("", "", "")

    init {
        // The order is merchantId, retailerId, token, and onCreateView reads them back by index 0,
        // 1 and 2, so the two places must keep the same order.
        arguments = Bundle().apply { putStringArray("values", arrayOf(merchantId, retailerId, token)) }
    }

    // The disabled entry must come before the enabled one: a state list uses the first match.
    private val colorStateList = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled)),
        intArrayOf(Color.WHITE, Color.GRAY)
    )

    // Each device button's id is its index in devices. The RD service package and capture
    // request code of each device follow; Mantra's capture intent names no package.
    private val devices = arrayOf("Mantra", "Morpho", "Startek", "Tatvik", "Evolute")
    /**
     * Every name in devices needs a key here because getValue throws on a missing key, and both
     * the checked-change listener and validation look up the chosen name.
     */
    private val rdPackages = mapOf(
        "Mantra" to "com.mantra.rdservice",
        "Morpho" to "com.scl.rdservice",
        "Tatvik" to "com.tatvik.bio.tmf20",
        "Evolute" to "com.evolute.rdservice",
        "Startek" to "com.acpl.registersdk"
    )
    /**
     * These values are the request codes that onActivityResult switches on; for example, button id
     * 3 picks devices[3], whose code here is 4, so its result lands in the branch for codes 3 to
     * 6.
     */
    private val captureCodes = mapOf("Mantra" to 2, "Morpho" to 3, "Tatvik" to 4, "Evolute" to 5, "Startek" to 6)

    /**
     * The screen and request state is shared by several methods: init fills IPAddress and IMEINo,
     * the location listener fills LATSTR and LONGSTR, the bank result fills BankName and BankCode,
     * validation fills AadharNoW and MobileNumberW, and generateCheckSum fills PIDDATA, CHECKSUM
     * and RequestID just before the task reads them all.
     */
    private var DeviceType: String = ""
    /**
     * Nothing here changes AmountW, so the checksum and the request always carry "0" as the
     * amount, and init hides the amount row.
     */
    private var AmountW: String = "0"
    private var AadharNoW: String = ""
    private var MobileNumberW: String = ""
    private var IPAddress: String = ""
    private var IMEINo: String = ""
    private var LATSTR: String = ""
    private var LONGSTR: String = ""
    private var RequestID: String = ""
    private var CHECKSUM: String = ""
    /**
     * These two values lead the pipe-joined parameter that generateCheckSum builds.
     */
    private var MessageCode: String = "A02006"
    private var Authcode: String = "YOUR_AUTH_CODE"
    private var BankName: String = ""
    private var BankCode: String = ""
    private var PIDDATA: String = ""
    /**
     * Both are assigned in onCreateView, so any use before the view exists throws.
     */
    lateinit var progressDialog: ProgressDialog
    lateinit var prefs: SharedPreferences
    /**
     * This holds the last capture response that was parsed into PidData; only the branches that
     * fall through to XML parsing set it.
     */
    private var pidData: PidData? = null
    /**
     * The same Simple XML serializer writes PidOptions in getPIDOptions and reads PidData in
     * onActivityResult.
     */
    private val serializer: Serializer = Persister()
    /**
     * These views are assigned in init and later used with !!, so they are valid only while a view
     * exists.
     */
    var edtxAdharNo: MaskedEditText? = null
    var edtxMobileNo: MaskedEditText? = null
    var btnCapture: Button? = null
    var spinnerTotalFingerCount: Spinner? = null
    var spinnerTotalFingerType: Spinner? = null
    var spinnerTotalFingerFormat: Spinner? = null
    var edtxTimeOut: EditText? = null
    var edtxPidVer: EditText? = null
    lateinit var radioGroupDevice: RadioGroup
    lateinit var searchbank: TextInputEditText
    lateinit var error_aadhar_error: TextView
    lateinit var error_cus_no_error: TextView
    lateinit var error_devicetype_error: TextView
    lateinit var error_search_bank_error: TextView
    lateinit var error_imei_error: TextView
    lateinit var error_ip_error: TextView
    lateinit var error_latlong_error: TextView
    lateinit var scanAadharNo: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.aeps_payment_activity, container, false)
        // The values come from the arguments bundle, not from the constructor fields, so a
        // re-created fragment gets its ids and token back; if "values" is missing, the !! throws
        // here.
        requireArguments().getStringArray("values")!!.let { merchantId = it[0]; retailerId = it[1]; token = it[2] }
        progressDialog = ProgressDialog(context)
        // Every transaction shares this private preferences file, and callMiniStatement writes
        // return_response into it.
        prefs = requireContext().getSharedPreferences("MY_RESPONSE_PREF", Context.MODE_PRIVATE)
        // Drops any return_response left by an earlier transaction.
        prefs.edit().clear().apply()
        // init needs the inflated view, and it runs on every view creation, so the listeners and
        // location updates are registered again each time.
        init(view)
        return view
    }

    private fun init(view: View) {
        radioGroupDevice = view.findViewById(R.id.radiogroup_device)
        // This screen asks for no amount and offers no device info button, so both are hidden.
        val amountLay: View = view.findViewById(R.id.linearAmount)
        amountLay.visibility = View.GONE
        view.findViewById<View>(R.id.btnDeviceInfo).visibility = View.GONE
        edtxAdharNo = view.findViewById(R.id.edtxAdharNo)
        // Both inputs start empty when the view is built.
        edtxAdharNo!!.setText("")
        edtxMobileNo = view.findViewById(R.id.edtxCusNo)
        edtxMobileNo!!.setText("")
        btnCapture = view.findViewById(R.id.btnCapture)
        spinnerTotalFingerCount = view.findViewById(R.id.spinnerTotalFingerCount)
        spinnerTotalFingerType = view.findViewById(R.id.spinnerTotalFingerType)
        spinnerTotalFingerFormat = view.findViewById(R.id.spinnerTotalFingerFormat)
        edtxTimeOut = view.findViewById(R.id.edtxTimeOut)
        edtxPidVer = view.findViewById(R.id.edtxPidVer)
        searchbank = view.findViewById(R.id.search_bank)
        scanAadharNo = view.findViewById(R.id.scanAadhar)

        error_aadhar_error = view.findViewById(R.id.aadhar_error)
        error_cus_no_error = view.findViewById(R.id.cus_no_error)
        error_devicetype_error = view.findViewById(R.id.devicetype_error)
        error_search_bank_error = view.findViewById(R.id.search_bank_error)
        error_latlong_error = view.findViewById(R.id.latlong_error)
        error_imei_error = view.findViewById(R.id.imei_error)
        error_ip_error = view.findViewById(R.id.ip_error)

        btnCapture!!.setOnClickListener(this)
        searchbank.setOnClickListener(this)
        scanAadharNo.setOnClickListener(this)
        // The device buttons must exist before validation can read DeviceType from the group's
        // selection.
        addDeviceButtons(radioGroupDevice)
        // Location, IP and device id are gathered once per view; validation later refuses to
        // continue while any of them is empty.
        getLocation()
        networkDetect()
        IMEINo = getDeviceId()
        // This watcher is only a live hint. It counts digits after removing the mask's spaces, so
        // "1234 5678 9012" gives 12 and clears the message, and an empty field also clears it, so
        // a blank field shows no error until validation runs.
        edtxAdharNo!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    val digits = edtxAdharNo!!.text.toString().replace(" ".toRegex(), "")
                    error_aadhar_error.text =
                        if (digits.length >= 12) "" else "Please enter your 12-Digit Aadhaar Number"
                } else {
                    error_aadhar_error.text = ""
                }
            }
        })
        // This is the same live hint for the mobile number, with a minimum of 10 digits once the
        // spaces are removed.
        edtxMobileNo!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    val digits = edtxMobileNo!!.text.toString().replace(" ".toRegex(), "")
                    error_cus_no_error.text =
                        if (digits.length >= 10) "" else "Please enter valid Mobile Number"
                } else {
                    error_cus_no_error.text = ""
                }
            }
        })
    }

    /**
     * ANDROID_ID from Android Q on; below Q the telephony device ID, or ANDROID_ID when that is
     * null.
     */
    fun getDeviceId(): String {
        // ANDROID_ID is read first so it can serve as the answer from Q on and as the fallback
        // below Q.
        val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return androidId
        }
        val mTelephony = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return mTelephony.deviceId ?: androidId
    }

    // Device type buttons
    private fun addDeviceButtons(radioGroup: RadioGroup) {
        // The loop index doubles as the view id, and the checked-change listener uses that id to
        // index devices, so ids 0 to 4 must stay in step with the array order.
        for (i in devices.indices) {
            val rbnDevice = RadioButton(context)
            rbnDevice.id = i
            rbnDevice.text = devices[i]
            rbnDevice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            rbnDevice.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.text_selector))
            rbnDevice.buttonTintList = colorStateList
            rbnDevice.buttonDrawable = null
            rbnDevice.setBackgroundResource(R.drawable.buttonbackground)
            // The padding and margins here are raw pixel values, not dp.
            rbnDevice.setPadding(20, 10, 20, 10)
            val layoutParams = RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(10, 0, 0, 0)
            rbnDevice.layoutParams = layoutParams
            radioGroup.addView(rbnDevice)
        }
        // The listener clears the device error and records the choice. validation repeats the
        // install check, so leaving the store without installing still blocks the capture.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            error_devicetype_error.text = ""
            DeviceType = devices[checkedId]
            // A missing RD service app opens its store listing straight away.
            val pkg = rdPackages.getValue(DeviceType)
            if (!appInstalledOrNot(pkg)) {
                openStore(pkg)
            }
        }
    }

    private fun openStore(pkg: String) {
        // The package name forms the details URL, as in ...details?id=<package>.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
    }

    private fun appInstalledOrNot(uri: String): Boolean {
        return try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception becomes false; the flag only widens what a found package returns.
            requireContext().packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Every network location update overwrites LATSTR and LONGSTR. Without location permission
     * only a toast is shown.
     */
    fun getLocation() {
        // Updates are requested with zero minimum time and zero distance, so every network fix
        // replaces the stored coordinates.
        val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationListener: LocationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.i("test", "Latitute: ${location.latitude} ; Longitute: ${location.longitude}")
                LATSTR = location.latitude.toString()
                LONGSTR = location.longitude.toString()
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // Without location permission, requestLocationUpdates throws SecurityException and nothing
        // retries, so LATSTR stays empty and validation then blocks with the location message.
        try {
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

    private fun networkDetect() {
        // Only the value from getLocalIpAddress is stored, and the other Util result is just
        // logged.
        Log.i("IP ADDRESS", "device IP Address " + Util.networkDetect(requireContext()))
        IPAddress = Util.getLocalIpAddress().toString()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search_bank -> {
                try {
                    // The search screen gets the token and from_l "mini", and its answer comes
                    // back through request code 111.
                    val intent = Intent(context, SearchBankActivity::class.java)
                    intent.putExtra("tokenID", token)
                    intent.putExtra("from_l", "mini")
                    startActivityForResult(intent, 111)
                } catch (ex: Exception) {
                    Log.e("Error", ex.toString())
                }
            }
            R.id.scanAadhar -> {
                // The scan accepts only QR codes and does not lock the orientation.
                val intent = IntentIntegrator.forSupportFragment(this)
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setOrientationLocked(false)
                    .createScanIntent()
                // The request code is passed here, so the result reaches this fragment's
                // onActivityResult in the branch that calls parseActivityResult.
                startActivityForResult(intent, 49374)
            }
            // All checks and the capture start live in validation, so this click never sends
            // anything by itself.
            R.id.btnCapture -> validation()
            else -> {}
        }
    }

    /**
     * The PidOptions XML for the RD service (fingerprints only, env "P"); null if building it
     * fails.
     */
    private fun getPIDOptions(): String? {
        return try {
            val opts = Opts()
            // Spinner positions map straight to values. The finger count is the position plus one,
            // so the first entry means 1 finger, while the type and format use the position
            // unchanged.
            opts.fCount = (spinnerTotalFingerCount!!.selectedItemPosition + 1).toString()
            opts.fType = spinnerTotalFingerType!!.selectedItemPosition.toString()
            // The other counts and types are all zero, so only fingers are requested.
            opts.iCount = "0"
            opts.iType = "0"
            opts.pCount = "0"
            opts.pType = "0"
            opts.format = spinnerTotalFingerFormat!!.selectedItemPosition.toString()
            // The version and timeout are sent exactly as typed, with no checks on them.
            opts.pidVer = edtxPidVer!!.text.toString()
            opts.timeout = edtxTimeOut!!.text.toString()
            // No finger positions are chosen on this screen.
            opts.posh = "UNKNOWN"
            opts.env = "P"

            val pidOptions = PidOptions()
            pidOptions.ver = "1.0"
            pidOptions.Opts = opts

            // If serialising fails, the exception is logged and the method returns null, and
            // validation then starts no capture.
            val writer = StringWriter()
            serializer.write(pidOptions, writer)
            writer.toString()
        } catch (ex: Exception) {
            Log.e("Error", ex.toString())
            null
        }
    }

    // Request codes: 2 to 6 captures (see captureCodes), 49374 QR scan, 111 bank search.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Mantra capture: known error codes are matched in the raw XML, quotes included.
            2 ->
                if (resultCode == Activity.RESULT_OK) {
                    // Any result code other than RESULT_OK, such as a cancelled capture, is
                    // ignored with no message.
                    try {
                        if (data != null) {
                            val b = data.extras
                            if (b != null) {
                                // A result without PID_DATA throws at the !!, and the catch below
                                // shows that exception as an error.
                                val pidDatas = b.getString("PID_DATA")!!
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
                                } else if (pidDatas.contains("errCode=\"999\"")) {
                                    showErrors("SafetyNet Integrity not passed so please refresh RD Service manually.")
                                } else if (pidDatas.contains("errCode=\"0\"")) {
                                    // On success the raw XML is Base64-encoded and carried into
                                    // the confirm dialog, whose OK button passes it on as PIDDATA.
                                    showDetails(CryptoHandler.myBase64encode(pidDatas))
                                } else {
                                    pidData = serializer.read(PidData::class.java, pidDatas)
                                    // Any other code is parsed so that the device's own errInfo
                                    // text can be shown.
                                    showErrors(pidData!!._Resp.errInfo)
                                }
                            }
                        } else {
                            // A null data intent asks the user to capture again, while a null
                            // extras bundle does nothing.
                            Toast.makeText(context, "Capture Again!!", Toast.LENGTH_SHORT).show()
                        }
                    } catch (ex: Exception) {
                        // XML that cannot be parsed into PidData also ends up here and is shown as
                        // an error.
                        showErrors(ex.toString())
                        Log.e("Error", "Error while deserialze pid data", ex)
                    }
                }
            // Morpho, Tatvik, Evolute and Startek captures
            3, 4, 5, 6 ->
                if (resultCode == Activity.RESULT_OK) {
                    // As in the code 2 branch, any result code other than RESULT_OK is dropped
                    // silently.
                    try {
                        if (data != null) {
                            val b = data.extras
                            if (b != null) {
                                val pidDatas = b.getString("PID_DATA")!!
                                // This test matches plain text rather than an errCode, and codes 3
                                // and 4 show a slightly different message from codes 5 and 6.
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
                                    // The remaining responses are parsed and switched on errCode.
                                    // "0" is success, as in the code 2 branch, and both DNR and
                                    // unknown codes show the device's own errInfo.
                                    pidData = serializer.read(PidData::class.java, pidDatas)
                                    when (pidData!!._Resp.errCode) {
                                        "DNR" -> showErrors(pidData!!._Resp.errInfo)
                                        "700" -> showErrors("Fingerprint captured times out!!")
                                        "730" -> showErrors("Fingerprint captured failed!!")
                                        "0" -> showDetails(CryptoHandler.myBase64encode(pidDatas))
                                        else -> showErrors(pidData!!._Resp.errInfo)
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(context, "Capture Again!!", Toast.LENGTH_SHORT).show()
                        }
                    } catch (ex: Exception) {
                        showErrors(ex.toString())
                        Log.e("Error", "Error while deserialze pid data", ex)
                    }
                }
            // IntentIntegrator's own request code; parseActivityResult returns null for others.
            49374 -> {
                val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                if (result != null) {
                    // Null contents means the scanner returned no text, so no field changes.
                    if (result.contents != null) {
                        fillAadhaarFromScan(result.contents)
                    } else {
                        Toast.makeText(context, "No Data Found!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // The bank search screen answers with result code 111.
            111 -> {
                // Only result code 111 counts, so a back press, which returns RESULT_CANCELED,
                // leaves the bank choice alone.
                if (resultCode == 111) {
                    val check: String? = data!!.getStringExtra("bankname")
                    val checkstatus: String? = data.getStringExtra("status")
                    // The status "ok" accepts the bank and enables capture; any other non-empty
                    // status still shows the bank's name but disables the capture button.
                    if (check != "" && checkstatus != "") {
                        searchbank.setText(Util.toTitleCase(check))
                        if (checkstatus == "ok") {
                            BankName = "$check"
                            // BankCode comes from the bankcode extra and is sent together with
                            // BankName.
                            BankCode = "${data.getStringExtra("bankcode")}"
                            error_search_bank_error.text = ""
                            // Capture is re-enabled by restoring the active background and making
                            // the button clickable and focusable again.
                            btnCapture!!.setBackgroundResource(R.drawable.rect_blue_w_p)
                            btnCapture!!.isFocusable = true
                            btnCapture!!.isClickable = true
                        } else {
                            error_search_bank_error.text = "Mini Statement Not Allowed!!"
                            btnCapture!!.setBackgroundResource(R.drawable.rect_disable_w_p)
                            btnCapture!!.isFocusable = false
                            btnCapture!!.isClickable = false
                        }
                    }
                }
            }
        }
    }

    private fun fillAadhaarFromScan(result: String) {
        // ScanResult parses the QR text. An empty uid leaves the field unchanged, and a filled one
        // goes through the Aadhaar watcher like typed input.
        val scanResult = ScanResult(result)
        if (scanResult.uid != "") {
            edtxAdharNo!!.setText(scanResult.uid)
        } else {
            Toast.makeText(context, "No Data Found!", Toast.LENGTH_SHORT).show()
        }
    }

    // Each failing check overwrites focusView, so the last one (device type) gets focus.
    private fun validation() {
        // The mask's spaces are removed, so "1234 5678 9012" becomes 12 digits.
        AadharNoW = edtxAdharNo!!.text.toString().trim { it <= ' ' }.replace(" ".toRegex(), "")
        MobileNumberW = edtxMobileNo!!.text.toString().replace(" ".toRegex(), "")
        var cancel = false
        var focusView: View? = null

        // The location counts as missing while LATSTR is empty or "0.0", and only the location
        // listener ever sets it.
        if (LATSTR != "" && LATSTR != "0.0") {
            error_latlong_error.text = ""
        } else {
            error_latlong_error.text = "Please Check Location Permission!!"
            focusView = edtxAdharNo
            cancel = true
        }
        if (IMEINo == "") {
            error_imei_error.visibility = View.VISIBLE
            error_imei_error.text = "Empty IMEI NO!!"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_imei_error.visibility = View.GONE
            error_imei_error.text = ""
        }
        if (IPAddress == "") {
            error_ip_error.visibility = View.VISIBLE
            error_ip_error.text = "Empty IP Address!!"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_ip_error.visibility = View.GONE
            error_ip_error.text = ""
        }
        if (BankName == "") {
            error_search_bank_error.text = "Please select your bank"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_search_bank_error.text = ""
        }
        // A length of 11 or less fails, so 12 or more digits pass this check.
        if (AadharNoW.length <= 11) {
            error_aadhar_error.text = "Please Enter Aadhaar Number"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_aadhar_error.text = ""
        }
        // A length of 9 or less fails, so 10 or more digits pass.
        if (MobileNumberW.length <= 9) {
            error_cus_no_error.text = "Please Enter Valid Mobile Number"
            focusView = edtxMobileNo
            cancel = true
        } else {
            error_cus_no_error.text = ""
        }
        if (TextUtils.isEmpty(DeviceType)) {
            error_devicetype_error.text = "You need to select device type!!"
            focusView = radioGroupDevice
            cancel = true
        } else {
            error_devicetype_error.text = ""
        }
        // Every failing check sets focusView together with cancel, so the !! holds, and nothing
        // below runs unless every check passed.
        if (cancel) {
            focusView!!.requestFocus()
            return
        }
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is closed before the capture app takes the screen.
        imm.hideSoftInputFromWindow(edtxMobileNo!!.windowToken, 0)
        // Connectivity is checked here and again in generateCheckSum, so a capture is not wasted
        // when offline.
        if (!Util.isConnected(requireContext())) {
            Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }
        // The install check is repeated in case the user skipped the store when picking the
        // device.
        val pkg = rdPackages.getValue(DeviceType)
        if (!appInstalledOrNot(pkg)) {
            openStore(pkg)
            return
        }
        try {
            val pidOptions = getPIDOptions()
            if (pidOptions != null) {
                Log.e("PidOptions", pidOptions)
                val intent = Intent()
                // This is the RD service capture action. For every device except the one whose
                // intent names no package, the intent is pinned to its package so that the chosen
                // app answers.
                intent.action = "in.gov.uidai.rdservice.fp.CAPTURE"
                if (DeviceType != "Mantra") intent.setPackage(pkg)
                intent.putExtra("PID_OPTIONS", pidOptions)
                // The request code tells onActivityResult which device answered and so which error
                // checks to apply.
                startActivityForResult(intent, captureCodes.getValue(DeviceType))
            }
        } catch (ex: Exception) {
            Log.e("Error", ex.toString())
        }
    }

    // Show Errors Alert
    private fun showErrors(res: String) {
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        // With attachToRoot false, the inflated view is only handed to the dialog.
        val dialogView: View = layoutInflater.inflate(R.layout.error_dialog, viewGroup, false)
        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setView(dialogView)

        val msgtxt = dialogView.findViewById<TextView>(R.id.msg_txt)
        val okBtn = dialogView.findViewById<Button>(R.id.buttonOk)
        val alert = dialogBuilder.create()
        // The transparent window lets the layout's own shape show, and the dialog sits at the
        // bottom of the screen with its own animation.
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.window!!.setGravity(Gravity.BOTTOM)
        alert.window!!.attributes.windowAnimations = R.style.LeftToRight
        alert.show()
        // Setting the text after show still works, because dialogView is the dialog's content.
        msgtxt.text = res

        okBtn.setOnClickListener(DismissErrorsAlertListener(alert))
    }

    // Show Details alert
    private fun showDetails(res: String) {
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View = layoutInflater.inflate(R.layout.confirm_dialog, viewGroup, false)
        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setView(dialogView)

        val headertxt = dialogView.findViewById<TextView>(R.id.headertitle)
        val msgtxt = dialogView.findViewById<TextView>(R.id.msg_txt)
        val okBtn = dialogView.findViewById<Button>(R.id.buttonOk)
        val cancelBtn = dialogView.findViewById<Button>(R.id.buttonNO)
        val alert = dialogBuilder.create()
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.window!!.setGravity(Gravity.BOTTOM)
        alert.window!!.attributes.windowAnimations = R.style.LeftToRight
        // The dialog cannot be cancelled, so the user must choose OK or NO.
        alert.setCancelable(false)
        alert.show()
        headertxt.text = "Mini Statement !!"
        msgtxt.text = "$BankName\nAadhaar Number : $AadharNoW\nMobile Numeber : $MobileNumberW"

        okBtn.setOnClickListener {
            // Only OK sends the request. The checksum input joins a fixed prefix, the amount and
            // the Aadhaar number with "~", so with AmountW "0" and Aadhaar 123456789012 it is
            // "9876543210~0~123456789012".
            generateCheckSum("9876543210~" + AmountW + "~" + AadharNoW, res)
            alert.dismiss()
        }
        cancelBtn.setOnClickListener(DismissDetailsAlertListener(alert))
    }

    /**
     * Sets PIDDATA, CHECKSUM and RequestID (yyyyMMddHHmmssSSS) before the task that reads them
     * starts.
     */
    private fun generateCheckSum(str: String, pidstr: String) {
        PIDDATA = pidstr
        // CHECKSUM is the hex form of Sha256.getSHA applied to str.
        CHECKSUM = Sha256.toHexString(Sha256.getSHA(str))
        // The result is a 17-digit timestamp down to milliseconds, and a new one is made on every
        // OK.
        RequestID = SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date())
        // The fields are joined by "|" in a fixed order, with "Na" twice before CHECKSUM, and the
        // encrypted form is logged.
        val parameter =
            MessageCode + "|" + Authcode + "|" + RequestID + "|" + merchantId + "|" + AmountW + "|" + MobileNumberW + "|" + AadharNoW + "|" + BankName + "|" + PIDDATA + "|" + BankCode + "|" + IPAddress + "|" + LATSTR + "|" + LONGSTR + "|" + IMEINo + "|" + "Na" + "|" + "Na" + "|" + CHECKSUM
        Log.d("Encryption", CryptoHandler.encrypt(parameter))

        // When offline nothing is sent, and a later OK recomputes every field.
        if (!Util.isConnected(requireContext())) {
            Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        } else {
            progressDialog.setMessage(getString(R.string.plasewait))
            progressDialog.setCancelable(false)
            // The progress dialog cannot be cancelled, so the screen waits for onPostExecute,
            // which dismisses it on every path.
            progressDialog.show()
            callMiniStatement().execute()
        }
    }

    /**
     * As an inner class, the task reads the fragment's fields when it runs. doInBackground reads
     * them on a worker thread after generateCheckSum set them on the main thread.
     */
    inner class callMiniStatement : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String): String? {
            // DoAepsTxn takes longitude before latitude.
            val response = CallWebService().DoAepsTxn(Util.METHOD_AEPS, token, retailerId, "161", merchantId, RequestID, MobileNumberW, AadharNoW, AmountW, PIDDATA, BankName, BankCode, LONGSTR, LATSTR, IMEINo, IPAddress)
            Log.v("response", "response==$response")
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                // An empty response counts as still processing (199), not as a failure.
                if (result.equals("")) {
                    progressDialog.dismiss()
                    showStatus("Under Processing,Please check transaction report!!", 199)
                } else if (result != null) {
                    // Non-empty text is parsed as JSON. A parse error or a missing key is caught
                    // below, and then the progress dialog is only dismissed and no status dialog
                    // appears.
                    val jobj = JSONObject(result)
                    progressDialog.dismiss()
                    // The server's errormessage is saved as return_response, and commit writes it
                    // synchronously.
                    val editor2 = prefs.edit()
                    editor2.putString("return_response", jobj.getString("errormessage"))
                    editor2.commit()
                    val status = jobj.getInt("Status")
                    // A success with an empty ExtraDetails falls back to the processing dialog,
                    // because the detailed dialog reads ExtraDetails[0].
                    if (status == 1) {
                        if (jobj.getJSONArray("ExtraDetails").length() > 0) {
                            showStatus(status, jobj.getString("errormessage"), jobj.getJSONArray("ExtraDetails"))
                        } else {
                            showStatus("Under Processing,Please check transaction report!!", 199)
                        }
                    } else {
                        showStatus(status, jobj.getString("errormessage"), jobj.getJSONArray("ExtraDetails"))
                    }
                } else {
                    // A null result shows only a short failure toast.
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

    // ShowStatus Alert
    private fun showStatus(msg: String, status: Int) {
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View = layoutInflater.inflate(R.layout.my_dialog, viewGroup, false)
        val dialogBuilder = AlertDialog.Builder(requireContext())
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
        // Only a local status is shown here, with no order, reference, number or amount, so those
        // rows are hidden.
        requestid.visibility = View.GONE
        oprefid.visibility = View.GONE
        number.visibility = View.GONE
        amount.visibility = View.GONE
        msgtxt.text = msg

        // The codes are 1 for success, 100 for pending and 199 for processing, and anything else
        // means failure; this file calls this overload only with 199.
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
        okBtn.setOnClickListener(DismissStatusAlertListener2(alert))
    }

    /**
     * Status dialog for a server answer; only ExtraDetails[0] is read. On success it lists the
     * statement entries under the message and offers the receipt.
     */
    private fun showStatus(status: Int, msg: String, jsonArray: JSONArray) {
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View = layoutInflater.inflate(R.layout.my_dialog, viewGroup, false)
        val dialogBuilder = AlertDialog.Builder(requireContext())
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
        // RequestId, OprefID and Mobile are required, so a missing one throws JSONException, which
        // onPostExecute catches.
        val details = jsonArray.getJSONObject(0)
        requestid.text = "Order ID : " + details.getString("RequestId")
        oprefid.text = "Operator Ref. ID : " + details.getString("OprefID")
        number.text = "Mobile Number : " + details.getString("Mobile")
        msgtxt.text = msg

        if (status == 1) {
            // OprefID doubles as the RRN, which is printed on the receipt and used in its file
            // name.
            val rrn = details.getString("OprefID")
            val balance = details.getString("Balance")
            val list = ArrayList<JSONObject>()
            // MiniStatement is optional, so a missing array just gives an empty list and a receipt
            // with only the header row.
            val entries = details.optJSONArray("MiniStatement")
            if (entries != null) {
                for (i in 0 until entries.length()) list.add(entries.getJSONObject(i))
            }
            // Each entry adds one line under the message; for example, Date "d1", TxnType "Cr" and
            // Amount "500" give "d1  Cr  ₹500  " followed by the narration.
            val lines = StringBuilder(msg)
            for (entry in list) {
                lines.append("\n").append(entry.optString("Date")).append("  ")
                    .append(entry.optString("TxnType")).append("  ₹")
                    .append(entry.optString("Amount")).append("  ")
                    .append(entry.optString("Narration"))
            }
            msgtxt.text = lines.toString()
            statustxt.text = "Success"
            topbg.setBackgroundResource(R.drawable.curve_layout_success)
            topimg.setBackgroundResource(R.drawable.ic_check_circle_black_24dp)
            amount.text = "Available Balance : ₹$balance"
            printDoc.visibility = View.VISIBLE
            shareDoc.visibility = View.VISIBLE
            // StatusRetryClickListener acts only on status 0, which here means the statement
            // came back; it then previews the receipt.
            printDoc.setOnClickListener(StatusRetryClickListener(this, 0, list, rrn, AadharNoW, balance))
            // Sharing builds the same receipt but sends it with checkId "2".
            shareDoc.setOnClickListener { createArray(list, rrn, AadharNoW, balance, "2") }
        } else {
            // Here 100 means pending and anything else other than 1 means failure; unlike the
            // other overload, this one has no processing case.
            if (status == 100) {
                statustxt.text = "Pending"
                topbg.setBackgroundResource(R.drawable.curve_layout_pending)
                topimg.setBackgroundResource(R.drawable.ic_access_time_black_24dp)
            } else {
                statustxt.text = "Fail"
                topbg.setBackgroundResource(R.drawable.curve_layout_fail)
                topimg.setBackgroundResource(R.drawable.cancle)
            }
            amount.visibility = View.GONE
            printDoc.visibility = View.GONE
            shareDoc.visibility = View.GONE
        }
        // Only this button closes the dialog, because it cannot be cancelled.
        okBtn.setOnClickListener(DismissStatusAlertListener(alert))
    }

    /**
     * Writes the mini statement receipt (entries of dataList are the statement's JSONObjects) to
     * the app's external files dir, then previews it ("1") or shares it ("2").
     */
    fun createArray(dataList: ArrayList<*>, rrnStr: String, aadharStr: String, balanceStr: String, checkId: String) {
        // The file goes to app-specific external storage, which needs no storage permission.
        val dir = requireContext().getExternalFilesDir(null)!!
        if (!dir.exists()) dir.mkdirs()
        // The file name carries the RRN, so building a receipt again for the same RRN overwrites
        // the earlier file.
        val pdfFile = File(dir, "AePSMiniStatement$rrnStr.pdf")
        val document = Document()
        try {
            // Creating the stream creates the file, and the document must be opened before
            // anything is added.
            PdfWriter.getInstance(document, FileOutputStream(pdfFile))
            document.open()

            val title = Paragraph("AePS Mini Statement\n\n", Font(Font.FontFamily.COURIER, 16f, Font.BOLD))
            title.alignment = Element.ALIGN_CENTER
            document.add(title)

            val font = Font(Font.FontFamily.HELVETICA, 11f, Font.NORMAL, BaseColor.BLACK)
            document.add(Paragraph(BankName, font))
            document.add(Paragraph("RRN Number : $rrnStr", font))
            // Only the last four Aadhaar digits are printed, so 123456789012 prints as XXXX XXXX
            // 9012.
            document.add(Paragraph("Aadhar Number : XXXX XXXX ${aadharStr.takeLast(4)}", font))

            // The table has four columns in widths of 2:1:2:4, so the narration gets the widest
            // share. The header row comes first, then one row per entry in the same column order.
            val table = PdfPTable(4)
            table.widthPercentage = 100f
            table.setWidths(floatArrayOf(2f, 1f, 2f, 4f))
            table.spacingBefore = 15f
            table.spacingAfter = 15f
            val headFont = Font(Font.FontFamily.HELVETICA, 11f, Font.BOLD, BaseColor.BLACK)
            for (head in arrayOf("Date", "Type", "Amount", "Narration")) {
                val cell = PdfPCell(Phrase(head, headFont))
                cell.backgroundColor = BaseColor.LIGHT_GRAY
                cell.setPadding(4f)
                table.addCell(cell)
            }
            // filterIsInstance skips anything that is not a JSONObject, which is why the list
            // parameter can be ArrayList<*>.
            for (entry in dataList.filterIsInstance<JSONObject>()) {
                for (key in arrayOf("Date", "TxnType", "Amount", "Narration")) {
                    val cell = PdfPCell(Phrase(entry.optString(key), font))
                    cell.setPadding(4f)
                    table.addCell(cell)
                }
            }
            document.add(table)

            document.add(Paragraph("Available A/C Balance : Rs $balanceStr/-", font))
        } catch (de: DocumentException) {
            // On either failure the user is told and no intent starts; finally still closes the
            // document on these early returns.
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

        // Below N a file URI is used. From N on, file URIs may not leave the app, so the
        // FileProvider authority is used instead, and it must match the provider declared for the
        // app.
        val path: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(pdfFile)
        } else {
            FileProvider.getUriForFile(requireContext(), "com.prisavan.fileprovider", pdfFile)
        }
        // A checkId other than "1" or "2" returns without starting anything, and the written file
        // stays on storage.
        val pdfIntent: Intent = when (checkId) {
            "1" -> Intent(Intent.ACTION_VIEW).setDataAndType(path, "application/pdf")
            "2" -> Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, path).setType("application/pdf")
            else -> return
        }
        // Setting flags replaces them all, so the read grant is added afterwards.
        pdfIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // The intent is started from the context, so no result comes back to this fragment.
            requireContext().startActivity(pdfIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No Application available to view PDF", Toast.LENGTH_SHORT).show()
        }
    }
}
