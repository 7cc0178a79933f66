/*
 * The caller fills in ver and an Opts and then serializes this object; either may be left null.
 */
package com.prisavan.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** Root of the PidOptions XML passed to the RD service: <PidOptions ver=".."><Opts .../></PidOptions>. */
@Root(name = "PidOptions")
public class PidOptions {

    @Attribute(name = "ver", required = false)
    public String ver;

    @Element(name = "Opts", required = false)
    public Opts Opts;
}
