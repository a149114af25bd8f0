/*
 * A plain holder for the account's settings; every field has a setter, and until one runs the
 * strings are null, port is 0 and both flags are false.
 */
package net.cytatra.softphone_corp;

/**
 * The SIP account stored in the preferences (see SoftphoneAccountFactory). active is set while
 * the account is registered.
 */
public class SoftphoneAccount {

    private String username;
    private String password;
    private String host;
    private int port;
    /**
     * Read through isAutorun by the code that starts the app; this class only stores the flag and
     * never acts on it.
     */
    private boolean autorun;
    private boolean active;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAutorun() {
        return autorun;
    }

    public void setAutorun(boolean autorun) {
        this.autorun = autorun;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
