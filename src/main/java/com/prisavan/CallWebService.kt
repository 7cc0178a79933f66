/*
 * Sends every payment-server request as an HTTP POST of a URL-encoded form to Util.BASE_URL plus
 * the method name. The four public calls differ only in the field names and the order they put
 * into a linked map, and that order carries through into the body. All of them go through post,
 * which blocks the calling thread until the exchange ends or a timeout expires.
 */
package com.prisavan

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Calls the payment server: every method is a form POST to Util.BASE_URL + method name and
 * returns the answer's body text, or "" when the server cannot be reached or read.
 */
class CallWebService {

    /**
     * The return type is declared nullable, but post always returns a String, so this call never
     * yields null.
     */
    fun callGenerateSdkSessionID(
        method: String,
        authCode: String,
        mpin: String,
        retailerId: String,
        merchantId: String
    ): String? {
        return post(
            method, linkedMapOf(
                "AuthCode" to authCode,
                "Mpin" to mpin,
                "RetailerID" to retailerId,
                "MerchantID" to merchantId
            )
        )
    }

    fun AepsBankMaster(method: String, token: String): String {
        return post(method, linkedMapOf("SessionID" to token))
    }

    // Longitude comes before latitude, as the fragments pass them.
    fun DoAepsTxn(
        method: String,
        token: String,
        retailerId: String,
        serviceCode: String,
        merchantId: String,
        requestId: String,
        mobile: String,
        aadhaar: String,
        amount: String,
        pidData: String,
        bankName: String,
        bankCode: String,
        longitude: String,
        latitude: String,
        deviceId: String,
        ip: String
    ): String {
        // Fields reach the body in this map's order, because linkedMapOf keeps insertion order.
        return post(
            method, linkedMapOf(
                "SessionID" to token,
                "RetailerID" to retailerId,
                "ServiceCode" to serviceCode,
                "MerchantID" to merchantId,
                "RequestId" to requestId,
                "Mobile" to mobile,
                "AadhaarNo" to aadhaar,
                "Amount" to amount,
                "PIDDATA" to pidData,
                "BankName" to bankName,
                "BankCode" to bankCode,
                "Longitude" to longitude,
                "Latitude" to latitude,
                "DeviceID" to deviceId,
                "IPAddress" to ip
            )
        )
    }

    // date is "dd/MM/yyyy".
    fun callGetTransactionReport(method: String, token: String, date: String): String {
        return post(method, linkedMapOf("SessionID" to token, "Date" to date))
    }

    /**
     * Builds the body before opening the connection so its byte length is known for fixed-length
     * streaming. For example, SessionID "a b" and Date "01/02/2024" encode as
     * SessionID=a+b&Date=01%2F02%2F2024.
     */
    private fun post(method: String, fields: Map<String, String>): String {
        val body = fields.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }.toByteArray(Charsets.UTF_8)
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws.
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(Util.BASE_URL + method).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // Connecting and reading each get 30 seconds; an expiry throws SocketTimeoutException,
            // an IOException, which the catch below turns into "".
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"
            )
            // Exactly body.size bytes must be written, and the body is streamed without being
            // buffered whole.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            // An error status still carries the server's JSON in the error stream.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // errorStream can be null when the server sent no body, and that case also yields "".
            stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: IOException) {
            // A BASE_URL that does not form a valid URL lands here too, because
            // MalformedURLException is an IOException.
            Log.e("CallWebService", "$method failed: $e")
            ""
        } finally {
            // Runs on success and on failure alike.
            connection?.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 30_000
    }
}
