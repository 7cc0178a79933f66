/*
 * Shared helpers. They hold the server address and method names that CallWebService builds its
 * requests from, and they look up connectivity and the local address, which the fragment uses for
 * its IPAddress field and network log. They also format bank names, 17-digit request ids and
 * amounts for display.
 */
package com.prisavan

import android.content.Context
import android.net.ConnectivityManager
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Util {

    // The one setting for the payment server's address: every CallWebService request goes to
    // BASE_URL + method name. Tests point it at the server they start (it must end with "/").
    var BASE_URL = "http://127.0.0.1:8089/aeps/"

    const val METHOD_Token = "GenerateSdkSessionID"
    const val METHOD_AEPS_BankMaster = "AepsBankMaster"
    const val METHOD_AEPS = "DoAepsTxn"
    const val METHOD_GetTxnreport = "GetTransactionReport"

    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        // A missing service and a missing active network both give false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }

    /** "STATE BANK OF INDIA" -> "State Bank Of India"; the spacing is kept as it is. */
    fun toTitleCase(input: String?): String {
        if (input == null) return ""
        val out = StringBuilder(input.length)
        // Every character after a whitespace starts a new word, so "sBI  mUMBAI" becomes "Sbi
        // Mumbai" with the double space kept.
        var startOfWord = true
        for (c in input) {
            out.append(if (startOfWord) c.uppercaseChar() else c.lowercaseChar())
            startOfWord = c.isWhitespace()
        }
        return out.toString()
    }

    /** The connection type (WIFI, MOBILE, OTHER or NONE) followed by the local IPv4 address. */
    @Suppress("DEPRECATION")
    fun networkDetect(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = cm?.activeNetworkInfo
        val type = when {
            info == null || !info.isConnected -> "NONE"
            info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
            info.type == ConnectivityManager.TYPE_MOBILE -> "MOBILE"
            else -> "OTHER"
        }
        // A null address is printed as the word null, for example "NONE null".
        return "$type ${getLocalIpAddress()}"
    }

    /** The first IPv4 address of any interface that is not the loopback, or null. */
    fun getLocalIpAddress(): String? {
        return try {
            // A null result from getNetworkInterfaces means there are no interfaces to search.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            for (ni in interfaces) {
                for (address in ni.inetAddresses) {
                    // IPv6 addresses are skipped, and the enumeration order of the interfaces
                    // decides which address is found first.
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress
                    }
                }
            }
            null
        } catch (e: SocketException) {
            null
        }
    }

    /** "20240131154500123" -> "31/01/2024"; anything else comes back unchanged. */
    fun getDateC(requestId: String): String = formatRequestId(requestId, "dd/MM/yyyy")

    /** "20240131154500123" -> "15:45:00"; anything else comes back unchanged. */
    fun getTimeC(requestId: String): String = formatRequestId(requestId, "HH:mm:ss")

    private fun formatRequestId(requestId: String, pattern: String): String {
        // Input that is not exactly 17 digits is never parsed.
        if (requestId.length != 17 || !requestId.all { it in '0'..'9' }) return requestId
        val parser = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)
        // Non-lenient parsing rejects out-of-range fields, so a month of 13 in the id returns the
        // input unchanged.
        parser.isLenient = false
        val position = ParsePosition(0)
        val date: Date? = parser.parse(requestId, position)
        // The parse must consume every character; otherwise the id is returned as it came.
        if (date == null || position.index != requestId.length) return requestId
        return SimpleDateFormat(pattern, Locale.US).format(date)
    }

    /** "500" -> "500.00", "12.345" -> "12.35"; null or not a number -> "0.00". */
    fun getAfter2decimal(value: String?): String {
        // BigDecimal keeps the exact decimal digits, so "2.675" rounds HALF_UP to 2.68, which a
        // Double holding 2.67499… would not.
        val number = value?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // The sign is kept, and HALF_UP rounds away from zero: "-1.005" becomes "-1.01".
        return number.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }
}
