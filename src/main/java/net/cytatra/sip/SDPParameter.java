package net.cytatra.sip;

/**
 * One SDP line: its type letter and the text after the "=".
 */
public class SDPParameter {

    private String key;
    private String value;

    public SDPParameter(String key, String value) {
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
