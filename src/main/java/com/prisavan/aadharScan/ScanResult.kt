/*
 * Finds the Aadhaar number in scanned QR text by walking the XML with a pull parser until the
 * first start tag that carries a uid attribute. The value is worked out once, in the constructor,
 * and kept in uid.
 */
package com.prisavan.aadharScan

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.StringReader

/**
 * The Aadhaar QR's text, e.g. `<PrintLetterBarcodeData uid="123412341234" name=".." .../>`.
 * uid is the uid attribute of the first element that has one, or "" when there is none.
 */
class ScanResult(text: String) {

    val uid: String = readUid(text)

    private fun readUid(text: String): String {
        return try {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(text))
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    val value = parser.getAttributeValue(null, "uid")
                    // The first element with a uid wins, and surrounding spaces are dropped: "
                    // 1234 " becomes "1234".
                    if (value != null) return value.trim()
                }
                event = parser.next()
            }
            ""
        } catch (e: XmlPullParserException) {
            // Not XML (a plain text QR, for example).
            ""
        } catch (e: IOException) {
            ""
        }
    }
}
