/*
 * A SIP request: method and URI, plus headers and body. It is either built from fields or parsed
 * from raw bytes, and it serializes back through SipMessage.toString.
 */
package net.cytatra.sip;

import java.util.StringTokenizer;

public class SipRequestMessage extends SipMessage {

    String method;
    String uri;

    public SipRequestMessage(String method, String uri) {
        super();
        this.method = method;
        this.uri = uri;
    }

    public SipRequestMessage(byte[] bytes) {
        super();
        // Bytes are decoded with the platform default charset.
        String contentStr = new String(bytes);
        // The first blank line separates headers from the body. Without one, everything is treated
        // as headers and the body is empty.
        int i = contentStr.indexOf("\r\n\r\n");
        String header = i >= 0 ? contentStr.substring(0, i) : contentStr;
        String content = i >= 0 ? contentStr.substring(i + 4) : "";
        StringTokenizer st = new StringTokenizer(header, "\r\n");

        int ind;
        String aux1, aux2;
        
        // The request line is split on single spaces. "INVITE sip:100@host SIP/2.0" gives method
        // "INVITE" and uri "sip:100@host". Missing parts become "".
        String[] parts = st.hasMoreTokens() ? st.nextToken().split(" ") : new String[0];
        method = parts.length > 0 ? parts[0] : "";
        uri = parts.length > 1 ? parts[1] : "";
        
        while (st.hasMoreTokens()) {
            aux1 = st.nextToken();
            ind = aux1.indexOf(":");
            // Lines with no colon are skipped. The header name is not trimmed.
            if (ind < 0) {
                continue;
            }
            aux2 = aux1.substring(0, ind);
            // The value follows the colon, with or without spaces around it.
            aux1 = aux1.substring(ind + 1).trim();
            addHeader(aux2, aux1);
        }
        
        setSdpContent(content);
    }

    @Override
    public String getFirstLine() {
        // Always writes SIP/2.0, whatever version the parsed line carried.
        return method + " " + uri + " SIP/2.0";
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
