/*
 * Simple XML fills _Resp's two attributes from the device reply. strict = false on both classes
 * lets unknown elements and attributes pass without error.
 */
package com.prisavan.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The PidData XML the RD service returns. Only Resp is read; DeviceInfo, Skey, Hmac, Data and
 * any other parts are skipped.
 */
@Root(name = "PidData", strict = false)
public class PidData {

    // Stays an empty Resp when the XML has none, so callers never meet null here.
    @Element(name = "Resp", required = false)
    public Resp _Resp = new Resp();

    /** The capture's outcome: errCode "0" is success, errInfo the device's text for it. */
    @Root(name = "Resp", strict = false)
    public static class Resp {

        @Attribute(name = "errCode", required = false)
        public String errCode = "";

        @Attribute(name = "errInfo", required = false)
        public String errInfo = "";
    }
}
