/*
 * Runs a balance inquiry for one customer. The screen collects the Aadhaar and mobile numbers, a
 * bank from the search screen and an RD device. It checks location, device id and IP, then sends a
 * capture intent to the device's RD service. The returned PID XML is checked for error codes. On
 * success a confirm dialog leads to generateCheckSum, which stamps RequestID and CHECKSUM and
 * starts callBalanceInquiry; that task's answer is stored in MY_RESPONSE_PREF and shown in a
 * status dialog. These steps pass data through plain member fields, so each relies on the one
 * before having set them.
 */
package com.prisavan.fragment

import android.app.Activity
import android.app.ProgressDialog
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
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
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

import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject
import org.simpleframework.xml.Serializer
import org.simpleframework.xml.core.Persister

/**
 * The three constructor values are also the identity of the request: merchantId and token go into
 * DoAepsTxn, and token goes to the bank search screen.
 */
class BalanceInquiryFragment(
    var merchantId: String,
    var retailerId: String,
    var token: String
) : Fragment(), View.OnClickListener {
    // After a rotation or a restored process the framework re-creates this fragment through a
    // constructor without arguments, then hands back the arguments it saved with it.
    constructor() : this("", "", "")

    /**
     * Runs for both constructors and packs the values in the order merchantId, retailerId, token,
     * which onCreateView unpacks by index.
     */
    init {
        arguments = Bundle().apply { putStringArray("values", arrayOf(merchantId, retailerId, token)) }
    }

    // The disabled state comes first: a state list uses the first entry that matches.
    private val colorStateList = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled)),
        intArrayOf(Color.WHITE, Color.GRAY)
    )

    // Device name -> RD service package and capture request code. The buttons follow this order.
    private val rdDevices = linkedMapOf(
        "Mantra" to Pair("com.mantra.rdservice", 2),
        "Morpho" to Pair("com.scl.rdservice", 3),
        "Startek" to Pair("com.acpl.registersdk", 6),
        "Tatvik" to Pair("com.tatvik.bio.tmf20", 4),
        "Evolute" to Pair("com.evolute.rdservice", 5)
    )

    /**
     * A key of rdDevices, set only by the radio group listener; it stays empty until a device is
     * picked, and validation rejects it while empty.
     */
    private var DeviceType: String = ""
    /**
     * Fixed at "0"; it goes into the checksum input, the encrypted parameter line and DoAepsTxn's
     * Amount field.
     */
    private val AmountW: String = "0"
    /**
     * Holds digits only once validation has stripped the mask spaces; showDetails,
     * generateCheckSum and the task read it afterwards.
     */
    private var AadharNoW: String = ""
    private var MobileNumberW: String = ""
    /**
     * Set once in init from Util.getLocalIpAddress and sent as IPAddress.
     */
    private var IPAddress: String = ""
    /**
     * Set once in init from getDeviceId and sent as DeviceID.
     */
    private var IMEINo: String = ""
    /**
     * Overwritten as text by each location update; it stays empty until the first fix, and
     * validation refuses an empty value or "0.0".
     */
    private var LATSTR: String = ""
    private var LONGSTR: String = ""
    /**
     * A 17-digit yyyyMMddHHmmssSSS timestamp made in generateCheckSum, for example
     * 20240131154500123.
     */
    private var RequestID: String = ""
    /**
     * The 64 hex digits produced by Sha256 in generateCheckSum.
     */
    private var CHECKSUM: String = ""
    private val MessageCode: String = "A02004"
    private val Authcode: String = "YOUR_AUTH_CODE"
    private var BankName: String = ""
    private var BankCode: String = ""
    /**
     * Base64 of the whole PID XML from a successful capture, handed over through showDetails and
     * generateCheckSum.
     */
    private var PIDDATA: String = ""
    /**
     * Writes PidOptions in getPIDOptions and reads PidData in the capture checks.
     */
    private val serializer: Serializer = Persister()
    lateinit var progressDialog: ProgressDialog
    lateinit var prefs: SharedPreferences
    private lateinit var edtxAdharNo: MaskedEditText
    private lateinit var edtxMobileNo: MaskedEditText
    private lateinit var btnCapture: Button
    private lateinit var spinnerTotalFingerCount: Spinner
    private lateinit var spinnerTotalFingerType: Spinner
    private lateinit var spinnerTotalFingerFormat: Spinner
    private lateinit var edtxTimeOut: EditText
    private lateinit var edtxPidVer: EditText
    private lateinit var radioGroupDevice: RadioGroup
    private lateinit var searchbank: TextInputEditText
    private lateinit var scanAadharNo: ImageView
    private lateinit var error_aadhar_error: TextView
    private lateinit var error_cus_no_error: TextView
    private lateinit var error_devicetype_error: TextView
    private lateinit var error_search_bank_error: TextView
    private lateinit var error_imei_error: TextView
    private lateinit var error_ip_error: TextView
    private lateinit var error_latlong_error: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.aeps_payment_activity, container, false)
        // The arguments take priority over the constructor values, so a re-created fragment gets
        // back what the first instance held.
        requireArguments().getStringArray("values")!!.let { merchantId = it[0]; retailerId = it[1]; token = it[2] }
        progressDialog = ProgressDialog(context)
        prefs = requireContext().getSharedPreferences("MY_RESPONSE_PREF", Context.MODE_PRIVATE)
        // Drops any return_response left by an earlier transaction.
        prefs.edit().clear().apply()
        init(view)
        return view
    }

    private fun init(view: View) {
        radioGroupDevice = view.findViewById(R.id.radiogroup_device)
        // Hides the amount and device info sections of the shared layout, since this flow always
        // sends an amount of "0".
        view.findViewById<View>(R.id.linearAmount).visibility = View.GONE
        view.findViewById<View>(R.id.btnDeviceInfo).visibility = View.GONE
        edtxAdharNo = view.findViewById(R.id.edtxAdharNo)
        edtxMobileNo = view.findViewById(R.id.edtxCusNo)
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

        btnCapture.setOnClickListener(this)
        searchbank.setOnClickListener(this)
        scanAadharNo.setOnClickListener(this)
        addDeviceButtons(radioGroupDevice)
        // Location updates start as soon as the view is built, so a fix may already exist when
        // capture is pressed.
        getLocation()
        networkDetect()
        // Read once here; later changes to the device id are not picked up.
        IMEINo = getDeviceId()
        // These watchers only give live hints; validation repeats the length checks when capture
        // is pressed.
        edtxAdharNo.addTextChangedListener(
            digitsWatcher(12, error_aadhar_error, "Please enter your 12-Digit Aadhaar Number")
        )
        edtxMobileNo.addTextChangedListener(
            digitsWatcher(10, error_cus_no_error, "Please enter valid Mobile Number")
        )
    }

    // Shows the message while the field holds fewer digits than needed (mask spaces not counted).
    private fun digitsWatcher(minDigits: Int, error: TextView, message: String) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // "1234 5678 9" leaves 9 digits, short of 12, so the message shows; an empty field
            // clears it instead.
            val digits = s.toString().replace(" ", "")
            error.text = if (s.isEmpty() || digits.length >= minDigits) "" else message
        }
    }

    // ANDROID_ID from Android Q on; before that the telephony device id, falling back to ANDROID_ID.
    private fun getDeviceId(): String {
        // A null id becomes "", which validation reports as "Empty IMEI NO!!".
        val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return androidId
        val telephony = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Before Q, the telephony id is used when present, otherwise ANDROID_ID.
        return telephony.deviceId ?: androidId
    }

    // Device type buttons; ids are indices into cards.
    private fun addDeviceButtons(radioGroup: RadioGroup) {
        // Index i serves as both the button id and the way back into rdDevices: id 2 gives
        // Startek, package com.acpl.registersdk and capture code 6.
        val cards = rdDevices.keys.toTypedArray()
        for (i in cards.indices) {
            val rbnDevice = RadioButton(context)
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
            radioGroup.addView(rbnDevice)
        }
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val device = cards.getOrNull(checkedId) ?: return@setOnCheckedChangeListener
            error_devicetype_error.text = ""
            DeviceType = device
            // A missing RD service opens its store page at once; validation checks again.
            val rdPackage = rdDevices.getValue(device).first
            if (!appInstalledOrNot(rdPackage)) openStore(rdPackage)
        }
    }

    private fun openStore(rdPackage: String) {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$rdPackage"))
        )
    }

    /**
     * Looks the package up by name; NameNotFoundException means it is not installed, and the
     * fetched info itself is unused.
     */
    private fun appInstalledOrNot(uri: String): Boolean {
        return try {
            requireContext().packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // Network provider only; every update overwrites LATSTR and LONGSTR.
    fun getLocation() {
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
        try {
            // A zero interval and zero distance ask for every update the network provider gives.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
            // The updates stop when this view is destroyed; a new view registers again.
            viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) locationManager.removeUpdates(locationListener)
            })
        } catch (e: SecurityException) {
            Toast.makeText(context, "Fehler bei der Erfassung!", Toast.LENGTH_SHORT).show()
        }
    }

    private fun networkDetect() {
        // Logs the connection type together with the address, which is then looked up again for
        // the field.
        Log.i("IP ADDRESS", "device IP Address " + Util.networkDetect(requireContext()))
        IPAddress = Util.getLocalIpAddress().toString()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search_bank -> {
                try {
                    val intent = Intent(context, SearchBankActivity::class.java)
                    // The request code 111 must match the branch in onActivityResult, which also
                    // expects result code 111 back.
                    intent.putExtra("tokenID", token)
                    intent.putExtra("from_l", "balance")
                    startActivityForResult(intent, 111)
                } catch (ex: Exception) {
                    Log.e("Error", ex.toString())
                }
            }
            R.id.scanAadhar -> {
                // forSupportFragment routes the scan result to this fragment's onActivityResult,
                // and parseActivityResult there is called with the same code.
                val intent = IntentIntegrator.forSupportFragment(this)
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setOrientationLocked(false)
                    .createScanIntent()
                startActivityForResult(intent, 49374)
            }
            R.id.btnCapture -> validation()
        }
    }

    // PidOptions XML for the RD service; null if building it fails.
    private fun getPIDOptions(): String? {
        return try {
            val opts = Opts()
            // Spinner positions start at 0, so position 0 asks for one finger; the type and format
            // positions are sent as they are.
            opts.fCount = (spinnerTotalFingerCount.selectedItemPosition + 1).toString()
            opts.fType = spinnerTotalFingerType.selectedItemPosition.toString()
            opts.iCount = "0"
            opts.iType = "0"
            opts.pCount = "0"
            opts.pType = "0"
            opts.format = spinnerTotalFingerFormat.selectedItemPosition.toString()
            // Typed text goes in unchecked, so an empty version or timeout is written as empty.
            opts.pidVer = edtxPidVer.text.toString()
            opts.timeout = edtxTimeOut.text.toString()
            // No finger positions are chosen on this screen.
            opts.posh = "UNKNOWN"
            opts.env = "P"

            val pidOptions = PidOptions()
            pidOptions.ver = "1.0"
            pidOptions.Opts = opts

            val writer = StringWriter()
            // Any failure while serializing is logged and yields null, and validation then starts
            // no capture.
            serializer.write(pidOptions, writer)
            writer.toString()
        } catch (ex: Exception) {
            Log.e("Error", ex.toString())
            null
        }
    }

    // Request codes: 2..6 RD captures, 49374 QR scan, 111 bank search.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only RESULT_OK is handled, so a cancelled capture shows nothing.
            2, 3, 4, 5, 6 -> if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    Toast.makeText(context, "Capture Again!!", Toast.LENGTH_SHORT).show()
                } else {
                    val b = data.extras
                    if (b != null) {
                        try {
                            // A missing PID_DATA throws here, and the exception text is shown in
                            // the error dialog.
                            val pidDatas = b.getString("PID_DATA")!!
                            // Code 2 is Mantra; codes 3 to 6 go through checkRdPid.
                            if (requestCode == 2) checkMantraPid(pidDatas) else checkRdPid(requestCode, pidDatas)
                        } catch (ex: Exception) {
                            showErrors(ex.toString())
                            Log.e("Error", "Error while deserialze pid data", ex)
                        }
                    }
                }
            }
            49374 -> {
                val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
                if (result != null) {
                    if (result.contents != null) {
                        fillAadhaarFromScan(result.contents)
                    } else {
                        Toast.makeText(context, "No Data Found!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // The search screen answers with result code 111, not RESULT_OK.
            111 -> if (resultCode == 111) {
                val check: String? = data!!.getStringExtra("bankname")
                val checkstatus: String? = data.getStringExtra("status")
                // Nothing changes unless both the name and the status are non-empty.
                if (check != "" && checkstatus != "") {
                    searchbank.setText(Util.toTitleCase(check))
                    // Only an "ok" status sets BankName and BankCode and enables the capture
                    // button.
                    if (checkstatus == "ok") {
                        BankName = check.toString()
                        BankCode = data.getStringExtra("bankcode").toString()
                        error_search_bank_error.text = ""
                        btnCapture.setBackgroundResource(R.drawable.rect_blue_w_p)
                        btnCapture.isFocusable = true
                        btnCapture.isClickable = true
                    } else {
                        error_search_bank_error.text = "Balance Inquiry Not Allowed!!"
                        btnCapture.setBackgroundResource(R.drawable.rect_disable_w_p)
                        btnCapture.isFocusable = false
                        btnCapture.isClickable = false
                    }
                }
            }
        }
    }

    // Mantra: known error codes are matched in the raw XML (closing quote included).
    private fun checkMantraPid(pidDatas: String) {
        when {
            // The first match wins in this order, and errCode="0" is tested after every listed
            // error code.
            pidDatas.contains("errCode=\"720\"") -> showErrors("Device not ready!!")
            pidDatas.contains("errCode=\"DNR\"") -> showErrors("Device Not Registered!!")
            pidDatas.contains("errCode=\"DNC\"") -> showErrors("Device Not Connected!!")
            pidDatas.contains("errCode=\"700\"") -> showErrors("Fingerprint Capture Timeout!!")
            pidDatas.contains("errCode=\"730\"") -> showErrors("Please Re-Connect Your Device!!")
            pidDatas.contains("errCode=\"740\"") -> showErrors("Fingerprint Scanner Removed!!")
            pidDatas.contains("errCode=\"999\"") ->
                showErrors("SafetyNet Integrity not passed so please refresh RD Service manually.")
            // The whole PID XML is Base64-encoded before it goes to the confirm dialog and from
            // there into PIDDATA.
            pidDatas.contains("errCode=\"0\"") -> showDetails(CryptoHandler.myBase64encode(pidDatas))
            else -> showErrors(serializer.read(PidData::class.java, pidDatas)._Resp.errInfo)
        }
    }

    // Morpho (3), Tatvik (4), Evolute (5) and Startek (6): text checks first, then the parsed errCode.
    private fun checkRdPid(requestCode: Int, pidDatas: String) {
        when {
            // Matched as plain text anywhere in the XML, before any parsing. Morpho and Tatvik get
            // the "yet" wording.
            pidDatas.contains("Device not ready") ->
                showErrors(if (requestCode == 3 || requestCode == 4) "Device not ready yet!!" else "Device not ready!!")
            pidDatas.contains("errCode=\"740\"") -> showErrors("Fingerprint Scanner Removed!!")
            pidDatas.contains("errCode=\"999\"") ->
                showErrors("SafetyNet Integrity not passed so please refresh RD Service manually.")
            requestCode == 6 && pidDatas.contains("errCode=\"720\"") -> showErrors("Please connect FM220!")
            else -> {
                // Parsing happens only when none of the text checks matched.
                val resp = serializer.read(PidData::class.java, pidDatas)._Resp
                when (resp.errCode) {
                    "DNR" -> showErrors(resp.errInfo)
                    "700" -> showErrors("Fingerprint captured times out!!")
                    "730" -> showErrors("Fingerprint captured failed!!")
                    "0" -> showDetails(CryptoHandler.myBase64encode(pidDatas))
                    else -> showErrors(resp.errInfo)
                }
            }
        }
    }

    private fun fillAadhaarFromScan(result: String) {
        val scanResult = ScanResult(result)
        // An empty uid means no uid attribute was found or the text was not XML.
        if (scanResult.uid != "") {
            edtxAdharNo.setText(scanResult.uid)
        } else {
            Toast.makeText(context, "No Data Found!", Toast.LENGTH_SHORT).show()
        }
    }

    // Field checks; the last failing check gets the focus. All pass: RD capture for the chosen device.
    private fun validation() {
        // Mask spaces are removed so the length checks below count digits.
        AadharNoW = edtxAdharNo.text.toString().trim().replace(" ", "")
        MobileNumberW = edtxMobileNo.text.toString().replace(" ", "")
        var cancel = false
        var focusView: View? = null

        // Every check runs and overwrites focusView, so the last failing one gets the focus: a
        // missing bank and a short mobile number focus the mobile field.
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
        // Fewer than 12 characters fails; no upper limit is checked here.
        if (AadharNoW.length <= 11) {
            error_aadhar_error.text = "Please Enter Aadhaar Number"
            focusView = edtxAdharNo
            cancel = true
        } else {
            error_aadhar_error.text = ""
        }
        // Fewer than 10 characters fails.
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

        // cancel is set only together with focusView, so the !! holds.
        if (cancel) {
            focusView!!.requestFocus()
            return
        }
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(edtxMobileNo.windowToken, 0)
        if (!Util.isConnected(requireContext())) {
            Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }
        // DeviceType is non-empty here and only ever holds a key of rdDevices, so this lookup
        // finds an entry.
        val (rdPackage, captureCode) = rdDevices[DeviceType] ?: return
        // Checked again because the store page opened on selection may have closed without an
        // install.
        if (!appInstalledOrNot(rdPackage)) {
            openStore(rdPackage)
            return
        }
        try {
            val pidOptions = getPIDOptions()
            if (pidOptions != null) {
                Log.e("PidOptions", pidOptions)
                val intent = Intent()
                intent.action = "in.gov.uidai.rdservice.fp.CAPTURE"
                // Mantra's capture is left to any handler of the action; the others name their package.
                if (captureCode != 2) intent.setPackage(rdPackage)
                intent.putExtra("PID_OPTIONS", pidOptions)
                // The capture result comes back to onActivityResult under captureCode, one of 2 to
                // 6.
                startActivityForResult(intent, captureCode)
            }
        } catch (ex: Exception) {
            Log.e("Error", ex.toString())
        }
    }

    // Inflates a dialog layout and shows it; the error and confirm dialogs sit at the bottom.
    private fun openDialog(layout: Int, atBottom: Boolean, cancelable: Boolean): Pair<View, AlertDialog> {
        // attachToRoot is false, so the parent, if found, only supplies layout params for the
        // dialog's root.
        val viewGroup = requireView().findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View = layoutInflater.inflate(layout, viewGroup, false)
        val alert = AlertDialog.Builder(requireContext()).setView(dialogView).create()
        if (atBottom) {
            // The transparent window background lets the layout's own shape show at the bottom,
            // and LeftToRight sets the window animations.
            alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alert.window!!.setGravity(Gravity.BOTTOM)
            alert.window!!.attributes.windowAnimations = R.style.LeftToRight
        }
        // Error dialogs can be dismissed with back; the confirm and status dialogs cannot.
        alert.setCancelable(cancelable)
        alert.show()
        return Pair(dialogView, alert)
    }

    private fun showErrors(res: String) {
        val (dialogView, alert) = openDialog(R.layout.error_dialog, true, true)
        dialogView.findViewById<TextView>(R.id.msg_txt).text = res
        dialogView.findViewById<Button>(R.id.buttonOk)
            .setOnClickListener(BalanceInquiryShowErrorsClickListener(alert))
    }

    private fun showDetails(res: String) {
        val (dialogView, alert) = openDialog(R.layout.confirm_dialog, true, false)
        dialogView.findViewById<TextView>(R.id.headertitle).text = "Balance Inquiry !!"
        dialogView.findViewById<TextView>(R.id.msg_txt).text =
            "$BankName\nAadhaar Number : $AadharNoW\nMobile Number : $MobileNumberW"
        dialogView.findViewById<Button>(R.id.buttonOk).setOnClickListener {
            // The hashed text joins a number, the amount and the Aadhaar number with "~": for
            // Aadhaar 123412341234 it is 9876543210~0~123412341234.
            generateCheckSum("9876543210~" + AmountW + "~" + AadharNoW, res)
            alert.dismiss()
        }
        dialogView.findViewById<Button>(R.id.buttonNO)
            .setOnClickListener(BalanceInquiryShowDetailsClickListener(alert))
    }

    // Sets PIDDATA, CHECKSUM and RequestID, which callBalanceInquiry reads, then starts it.
    private fun generateCheckSum(str: String, pidstr: String) {
        PIDDATA = pidstr
        CHECKSUM = Sha256.toHexString(Sha256.getSHA(str))
        // Uses the default locale; the 17 digits match what Util.getDateC and getTimeC parse back.
        RequestID = SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date())
        // Seventeen fields joined by "|" in a fixed order, with latitude before longitude here and
        // the two "Na" entries in fixed slots.
        val parameter =
            MessageCode + "|" + Authcode + "|" + RequestID + "|" + merchantId + "|" + AmountW + "|" + MobileNumberW + "|" + AadharNoW + "|" + BankName + "|" + PIDDATA + "|" + BankCode + "|" + IPAddress + "|" + LATSTR + "|" + LONGSTR + "|" + IMEINo + "|" + "Na" + "|" + "Na" + "|" + CHECKSUM
        // The encrypted line goes only to the log; DoAepsTxn below receives the fields one by one.
        Log.d("Encryption", CryptoHandler.encrypt(parameter))

        // Checked again because the network can drop between capture and confirm.
        if (!Util.isConnected(requireContext())) {
            Toast.makeText(requireContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        } else {
            progressDialog.setMessage(getString(R.string.plasewait))
            progressDialog.setCancelable(false)
            progressDialog.show()
            // The non-cancellable dialog stays up until onPostExecute dismisses it, which every
            // one of its paths does.
            callBalanceInquiry().execute()
        }
    }

    /**
     * Declared inner so it reads the fragment's fields at run time. The request runs on
     * AsyncTask's background thread, and onPostExecute runs on the main thread.
     */
    inner class callBalanceInquiry : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String): String? {
            // DoAepsTxn takes longitude before latitude.
            val response = CallWebService().DoAepsTxn(
                Util.METHOD_AEPS, token, retailerId, "159", merchantId, RequestID, MobileNumberW,
                AadharNoW, AmountW, PIDDATA, BankName, BankCode, LONGSTR, LATSTR, IMEINo, IPAddress
            )
            Log.v("response", "response==$response")
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                // "" is what CallWebService returns when the server could not be reached or read,
                // so the outcome is unknown and is shown as processing (199).
                if (result == "") {
                    progressDialog.dismiss()
                    showStatus("Under Processing,Please check transaction report!!", 199)
                } else if (result != null) {
                    // Malformed JSON or a missing key throws into the catch, which only dismisses
                    // the progress dialog.
                    val jobj = JSONObject(result)
                    progressDialog.dismiss()
                    val status = jobj.getInt("Status")
                    // Stored on success and on failure alike, written before the dialog shows.
                    val editor2 = prefs.edit()
                    editor2.putString("return_response", jobj.getString("errormessage"))
                    editor2.commit()
                    if (status == 1) {
                        // A success without details cannot fill the order rows, so it is shown as
                        // processing instead.
                        if (jobj.getJSONArray("ExtraDetails").length() > 0) {
                            showStatus(status, jobj.getString("errormessage"), jobj.getJSONArray("ExtraDetails"))
                        } else {
                            showStatus("Under Processing,Please check transaction report!!", 199)
                        }
                    } else {
                        // Non-success codes also read entry 0 of ExtraDetails, so an empty array
                        // throws into the catch below.
                        showStatus(status, jobj.getString("errormessage"), jobj.getJSONArray("ExtraDetails"))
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

    private fun setStatusTop(dialogView: View, text: String, background: Int, image: Int) {
        dialogView.findViewById<TextView>(R.id.status_txt).text = text
        dialogView.findViewById<View>(R.id.top_bg).setBackgroundResource(background)
        dialogView.findViewById<View>(R.id.top_img).setBackgroundResource(image)
    }

    /**
     * Used for results without details: the order, operator, number and amount rows are hidden,
     * and only the header and message show.
     */
    private fun showStatus(msg: String, status: Int) {
        val (dialogView, alert) = openDialog(R.layout.my_dialog, false, false)
        for (id in intArrayOf(R.id.request_id, R.id.opref_id, R.id.number_txt, R.id.amount_txt)) {
            dialogView.findViewById<View>(id).visibility = View.GONE
        }
        dialogView.findViewById<TextView>(R.id.msg_txt).text = msg
        when (status) {
            1 -> setStatusTop(dialogView, "Success", R.drawable.curve_layout_success, R.drawable.ic_check_circle_black_24dp)
            100 -> setStatusTop(dialogView, "Pending", R.drawable.curve_layout_pending, R.drawable.ic_access_time_black_24dp)
            199 -> setStatusTop(dialogView, "Processing", R.drawable.curve_layout_processing, R.drawable.ic_access_time_black_24dp)
            else -> setStatusTop(dialogView, "Fail", R.drawable.curve_layout_fail, R.drawable.cancle)
        }
        dialogView.findViewById<Button>(R.id.buttonOk)
            .setOnClickListener(BalanceInquiryShowStatusCloseClickListener(alert))
    }

    // Reads entry 0 of ExtraDetails; the balance is shown only on success.
    private fun showStatus(status: Int, msg: String, jsonArray: JSONArray) {
        val (dialogView, alert) = openDialog(R.layout.my_dialog, false, false)
        // Only the first entry is read; RequestId, OprefID and Mobile must be present, or
        // getString throws into onPostExecute's catch.
        val details = jsonArray.getJSONObject(0)
        dialogView.findViewById<TextView>(R.id.request_id).text = "Order ID : " + details.getString("RequestId")
        dialogView.findViewById<TextView>(R.id.opref_id).text = "Operator Ref. ID : " + details.getString("OprefID")
        dialogView.findViewById<TextView>(R.id.number_txt).text = "Mobile Number : " + details.getString("Mobile")
        dialogView.findViewById<TextView>(R.id.msg_txt).text = msg
        val amount = dialogView.findViewById<TextView>(R.id.amount_txt)
        // 1 means success and 100 means pending; any other code shows Fail.
        when (status) {
            1 -> {
                setStatusTop(dialogView, "Success", R.drawable.curve_layout_success, R.drawable.ic_check_circle_black_24dp)
                // The balance is shown as the server sent it, without being formatted to two
                // decimals.
                amount.text = "Available Balance : ₹" + details.getString("Balance")
            }
            100 -> {
                setStatusTop(dialogView, "Pending", R.drawable.curve_layout_pending, R.drawable.ic_access_time_black_24dp)
                amount.visibility = View.GONE
            }
            else -> {
                setStatusTop(dialogView, "Fail", R.drawable.curve_layout_fail, R.drawable.cancle)
                amount.visibility = View.GONE
            }
        }
        dialogView.findViewById<Button>(R.id.buttonOk)
            .setOnClickListener(BalanceInquiryShowStatusClickListener(alert))
    }
}
