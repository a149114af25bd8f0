/*
 * State for one SIP call: the INVITE, the remote number, the media address, the digest challenge
 * values, the parsed SDP body, the direction and the timestamps. It also derives the duration and
 * the list of payload-type numbers from the SDP.
 */
package net.cytatra.sip;

import java.util.ArrayList;

public class CallSession {
    
    public enum TYPE {
        OUTGOING,
        INCOMING
    } 
    
    /**
     * The INVITE request that opened this call, kept so that later messages can refer to it.
     */
    private SipRequestMessage inviteRequest;
    private String dtsNumber;
    private String rtpIp;
    private int rtpPort;
    /**
     * Digest authentication parameters taken from a server challenge, held for building the next
     * request.
     */
    private String algorithm;
    private String realm;
    private String nonce;
    private String opaque;
    private SDPContent content;
    private TYPE callType;
    private long startCall;
    private long endCall;

    public CallSession() {
    }

    public SipRequestMessage getInviteRequest() {
        return inviteRequest;
    }

    public void setInviteRequest(SipRequestMessage inviteRequest) {
        this.inviteRequest = inviteRequest;
    }

    public String getDtsNumber() {
        return dtsNumber;
    }

    public void setDtsNumber(String dtsNumber) {
        this.dtsNumber = dtsNumber;
    }

    public String getRtpIp() {
        return rtpIp;
    }

    public void setRtpIp(String rtpIp) {
        this.rtpIp = rtpIp;
    }

    public int getRtpPort() {
        return rtpPort;
    }

    public void setRtpPort(int rtpPort) {
        this.rtpPort = rtpPort;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getOpaque() {
        return opaque;
    }

    public void setOpaque(String opaque) {
        this.opaque = opaque;
    }

    public SDPContent getContent() {
        return content;
    }

    public void setContent(SDPContent content) {
        this.content = content;
    }

    public TYPE getCallType() {
        return callType;
    }

    public void setCallType(TYPE callType) {
        this.callType = callType;
    }

    public long getStartCall() {
        return startCall;
    }

    public void setStartCall(long startCall) {
        this.startCall = startCall;
    }

    public long getEndCall() {
        return endCall;
    }

    public void setEndCall(long endCall) {
        this.endCall = endCall;
    }

    /**
     * Same rule as ServiceCallSession: both stamps must be nonzero. The result is milliseconds
     * divided by 1000, truncated.
     */
    public int getDurationCall() {
        if(startCall != 0 && endCall != 0){  
            return (int)((endCall - startCall)/1000);
        }
        return 0;
    }
    
    /**
     * Returns null when no SDP is set, and an empty list when it has no "m" line. Only the first
     * "m" line is read. Example: "audio 4000 RTP/AVP 0 8 101" gives [0, 8, 101], and non-numeric
     * tokens are skipped.
     */
    public ArrayList<Integer> getCodecs (){
        if (content == null) return null;
        
        ArrayList<Integer> codecs = new ArrayList<Integer>();
        
        String media = content.getParameter("m");
        if (media == null) return codecs;
        
        int totalParts = media.split(" ").length;
        
        // payload types start at the fourth field of the "m" line
        for(int i=3; i<totalParts; i++)
        {
            try {
                codecs.add(Integer.parseInt(content.getParameter("m", i)));
            } catch (NumberFormatException e) {
                // not a numeric payload type
            }
        }
        
        return codecs;
    }
}
