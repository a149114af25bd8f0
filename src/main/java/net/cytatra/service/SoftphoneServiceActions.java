/*
 * The call-control operations a softphone service exposes.
 */
package net.cytatra.service;

public interface SoftphoneServiceActions {
    void call(String destination);
    void answerCall();
    void hangUp();
    void sendTone(String text);
}
