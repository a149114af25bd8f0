/*
 * Holds what the registration exchange learns from the server, filled field by field through
 * setters: the challenge values needed to answer with credentials, and the client's outside
 * address taken from the Via parameters received and rport.
 */
package net.cytatra.sip;

/**
 * The registration's digest challenge (algorithm, realm, nonce, opaque) and the address and port
 * that the server saw the client at (received and rport of the 200's Via).
 */
public class CallRegister {

    /**
     * Every field starts null and stays null until its setter runs, so readers must allow for a
     * reply that lacked the parameter.
     */
    private String algorithm;
    private String realm;
    private String nonce;
    private String opaque;
    private String ipReceived;
    /**
     * Kept as the header's text, not parsed to a number.
     */
    private String rport;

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

    public String getIpReceived() {
        return ipReceived;
    }

    public void setIpReceived(String ipReceived) {
        this.ipReceived = ipReceived;
    }

    public String getRport() {
        return rport;
    }

    public void setRport(String rport) {
        this.rport = rport;
    }
}
