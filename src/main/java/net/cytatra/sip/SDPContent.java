/*
 * Parses an SDP body into an ordered list of key/value lines, looks values up by key or by
 * space-separated position, and writes the list back out as SDP text.
 */
package net.cytatra.sip;

import java.util.LinkedList;
import java.util.StringTokenizer;

public class SDPContent {

    /**
     * Order and duplicates are kept, since SDP repeats keys such as "a".
     */
    LinkedList<SDPParameter> parameters;

    public SDPContent() {
        parameters = new LinkedList<SDPParameter>();
    }

    public SDPContent(String sdp) {
        this();
        // Either '\r' or '\n' separates tokens, so empty lines vanish.
        StringTokenizer st = new StringTokenizer(sdp, "\r\n");
        int ind;
        String first;
        String second;
        while (st.hasMoreTokens()) {
            String aux = st.nextToken();
            ind = aux.indexOf("=");
            // A line with no '=', or one that starts with '=', is skipped. Only the first '='
            // splits, so "a=rtpmap:0 PCMU/8000" gives key "a" and value "rtpmap:0 PCMU/8000".
            if (ind > 0) {
                first = aux.substring(0, ind);
                second = aux.substring(ind + 1);
                addParameter(first, second);
            }
        }
    }

    public final void addParameter(String key, String value) {
        parameters.add(new SDPParameter(key, value));
    }

    /**
     * The first match wins. Later lines with the same key are reachable only through toString.
     */
    public String getParameter(String key) {
        for (SDPParameter p : parameters) {
            if (p.getKey().equals(key)) {
                return p.getValue();
            }
        }
        return null;
    }
    
    /**
     * Splits the first value on single spaces. For "m=audio 4000 RTP/AVP 0", subindex 1 gives
     * "4000". A missing key or an index out of range gives null.
     */
    public String getParameter(String key, int subindex) {

        String value = getParameter(key);
        if(value == null) return null;
        
        String[] parts = value.split(" ");
        if (subindex < 0 || subindex >= parts.length) return null;
        return parts[subindex];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (SDPParameter p : parameters) {
            // Every line, the last included, ends with "\r\n".
            builder.append(p.getKey()).append("=").append(p.getValue()).append("\r\n");
        }
        return builder.toString();
    }

}
