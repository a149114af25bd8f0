/*
 * An immutable name and value pair; both are set once in the constructor and are null if passed as
 * null.
 */
package net.cytatra.sip;

/**
 * One SIP header line, name and value.
 */
public class SipHeader {

    private String key;
    private String value;

    public SipHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
