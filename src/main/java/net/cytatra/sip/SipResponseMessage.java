package net.cytatra.sip;

import java.util.StringTokenizer;

public class SipResponseMessage extends SipMessage {

    int code;
    String responseText;

    public SipResponseMessage(int code, String responseText) {
        super();
        this.code = code;
        this.responseText = responseText;
    }

    /**
     * Same split as SipRequestMessage: headers up to the first blank line, body after, platform
     * default charset.
     */
    public SipResponseMessage(byte[] bytes) {
        super();
        String contentStr = new String(bytes);
        int i = contentStr.indexOf("\r\n\r\n");
        String header = i >= 0 ? contentStr.substring(0, i) : contentStr;
        String content = i >= 0 ? contentStr.substring(i + 4) : "";
        StringTokenizer st = new StringTokenizer(header, "\r\n");

        int ind;
        String aux1, aux2;

        String[] parts = st.hasMoreTokens() ? st.nextToken().split(" ", 3) : new String[0];
        // Example: "SIP/2.0 180 Ringing" gives 180. A missing or non-numeric code leaves 0. The
        // reason phrase is the rest of the line, spaces included.
        code = 0;
        if (parts.length > 1) {
            try {
                code = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                code = 0;
            }
        }
        responseText = parts.length > 2 ? parts[2] : "";

        while (st.hasMoreTokens()) {
            aux1 = st.nextToken();
            ind = aux1.indexOf(":");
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

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
    
    @Override
    public String getFirstLine() {
        
        return "SIP/2.0" + " " + code + " " + responseText;
    }
    
    public String getWWWAuthenticate(){
        return getHeader("WWW-Authenticate");
    }
    
    /**
     * Drops the scheme before the first space, then splits on commas. Example: 'Digest
     * realm="sip", nonce="1a2b"' with sub nonce gives 1a2b. A name without '=' gives an empty
     * string; a value keeps any '=' after the first, as base64 nonces end in them.
     */
    public String getWWWAuthenticateSubValue(String sub){
            
        String auth = getHeader("WWW-Authenticate");
        if (auth == null) {
            return null;
        }

        int i = auth.indexOf(" ");
        if (i >= 0) {
            auth = auth.substring(i + 1);
        }

        String[] parts = auth.split(",");

        for (String part : parts) {
            part = part.trim();
            String[] pair = part.split("=", 2);
            if (pair.length > 0 && pair[0].equals(sub)) {
                return pair.length > 1 ? pair[1].replace("\"", "") : "";
            }
        }
        return null;
    }
    
    /**
     * Same parsing as getWWWAuthenticateSubValue, applied to Proxy-Authenticate.
     */
    public String getProxyAuthenticateSubValue(String sub){
            
        String auth = getHeader("Proxy-Authenticate");
        if (auth == null) {
            return null;
        }

        int i = auth.indexOf(" ");
        if (i >= 0) {
            auth = auth.substring(i + 1);
        }

        String[] parts = auth.split(",");

        for (String part : parts) {
            part = part.trim();
            String[] pair = part.split("=", 2);
            if (pair.length > 0 && pair[0].equals(sub)) {
                return pair.length > 1 ? pair[1].replace("\"", "") : "";
            }
        }
        return null;
    }
    
    
}
