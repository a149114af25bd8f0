/*
 * Implements Runnable and SIPClientListener. Each of its three methods throws
 * UnsupportedOperationException when called.
 */
package net.cytatra.sip;

public class SIPCaller implements Runnable, SIPClientListener {

    @Override
    public void run() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void recvSipRequestMessage(SipRequestMessage srm) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void recvSipResponseMessage(SipResponseMessage srm) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
