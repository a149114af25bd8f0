/*
 * Base for SIP messages: an ordered header list and a body string. A subclass supplies the first
 * line. Serializing adds a Content-length computed from the body. The body parses as SDP only when
 * Content-Type is exactly application/sdp.
 */
package net.cytatra.sip;

import java.util.LinkedList;

public abstract class SipMessage {

    /**
     * Headers stay in insertion order, and repeated names are allowed.
     */
    LinkedList<SipHeader> headers;
    String sdpContent;

    public SipMessage() {
        headers = new LinkedList<SipHeader>();
        sdpContent = "";
    }

    public abstract String getFirstLine();

    public void addHeader(String key, String value) {        
        headers.add(new SipHeader(key, value));
    }

    /**
     * Matching is exact and case-sensitive, and returns the first header found, or null.
     */
    public String getHeader(String h) {
        
        for(SipHeader header : headers){
            if(header.getKey().equals(h)){
                return header.getValue();
            }
        }
        return null;
    }
    
    /**
     * For the value "<sip:100@host>;tag=abc", sub "tag" gives "abc". Parts are not trimmed, so ";
     * tag=abc" with a space does not match.
     */
    public String getHeaderSubValue(String h, String sub){
        
        String value = getHeader(h);
        if(value == null) return null;
        
        String[] parts = value.split(";");
        for(String part : parts){
            if(part.startsWith(sub + "=")){
                return part.substring(sub.length()+1);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        String aux;
        aux = getFirstLine() + "\r\n";
        for (SipHeader header : headers) {
            aux += header.getKey() + ": " + header.getValue() + "\r\n";            
        }
        // The length is the byte count of the body in the platform default charset.
        aux += "Content-length: " +  getContent().getBytes().length + "\r\n";
        aux += "\r\n";
        aux += getContent();
        
        return aux;
    }

    public void setSdpContent(String sdpContent) {
        this.sdpContent = sdpContent;
    }

    public String getContent() {
        return sdpContent;
    }

    public SDPContent getSDPContent() {
        String type = getHeader("Content-Type");
        if(type != null && type.equals("application/sdp")){
            return new SDPContent(getContent());
        }
        return null;
    }
    
}
