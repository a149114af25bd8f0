/*
 * Reuses SipHeader's key and value pair and adds nothing, so SDP lines and headers share one
 * shape.
 */
package net.cytatra.sip;

/**
 * One SDP line: its type letter and the text after the "=", kept like a header's name and value.
 */
public class SDPParameter extends SipHeader {

    public SDPParameter(String key, String value) {
        super(key, value);
    }
}
