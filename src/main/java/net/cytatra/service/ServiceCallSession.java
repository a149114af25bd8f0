/*
 * Mutable record of one call as the service layer sees it: remote number, start and end times, a
 * textual state, speaker and mute flags, and call type. Its duration is derived from the two
 * timestamps.
 */
package net.cytatra.service;

import net.cytatra.softphone_corp.CallDetail;

public class ServiceCallSession {
    private String dtsNumber;
    private long startCall;
    private long endCall;

    /**
     * Only the no-arg constructor sets "NO_CALL". The two-argument constructor leaves state null.
     */
    private String state;           //NO_CALL, CALLING, CALL_INCOMING, RINGING
    private boolean isSpeaker = false;
    private boolean isMute = false;
    private CallDetail.CALL_TYPE type;
    
    public ServiceCallSession() {
        state = "NO_CALL";
    }

    public ServiceCallSession(String dtsNumber, long startCall) {
        this.dtsNumber = dtsNumber;
        this.startCall = startCall;
    }

    public String getDtsNumber() {
        return dtsNumber;
    }

    public void setDtsNumber(String dtsNumber) {
        this.dtsNumber = dtsNumber;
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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isSpeaker() {
        return isSpeaker;
    }

    public void setSpeaker(boolean isSpeaker) {
        this.isSpeaker = isSpeaker;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }
    
    public CallDetail.CALL_TYPE getType() {
        return type;
    }

    public void setType(CallDetail.CALL_TYPE type) {
        this.type = type;
    }

    /**
     * Returns 0 unless both times are nonzero. Otherwise it gives whole seconds, truncated: start
     * 1000 and end 62500 give 61.
     */
    public int getDurationCall() {
        if(startCall != 0 && endCall != 0){  
            return (int)((endCall - startCall)/1000);
        }
        return 0;
    }

    @Override
    public String toString() {
        return "ServiceCallSession{" + "dtsNumber='" + dtsNumber + "', startCall=" + startCall + ", endCall=" + endCall + ", state='" + state + "', isSpeaker=" + isSpeaker + ", isMute=" + isMute + ", type=" + type + '}';
    }
}
