/*
 * Receives parsed SIP requests and responses, one method for each kind.
 */
package net.cytatra.sip;

public interface SIPClientListener {
    void recvSipRequestMessage(SipRequestMessage srm);
    void recvSipResponseMessage(SipResponseMessage srm);
}
