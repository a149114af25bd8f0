/*
 * Holds the settings a caller needs to reach a SIP gateway: gateway host, port and prefix, the
 * local RTP port, the source number, the credentials and an optional SIP domain. Both constructors
 * fill every field except the domain through the first one, and only the second constructor or the
 * setter assigns the domain. Every field stays mutable through its setter, and no value is
 * validated. The toString method prints every field but shows only asterisks in place of the
 * password.
 */
package net.cytatra.voip.caller;

public class CallerSettings {

    private String SIPGatewayHostname;
    /**
     * Stays null when the object is built with the first constructor and setSIPdomain is never
     * called.
     */
    private String SIPdomain;
    private int SIPGatewayPort;
    private String SIPGatewayPrefix;
    private int localRTPPort;
    private String srcNumber;
    private String username;
    private String password;

    /**
     * Ports and strings are stored as given, so a null, negative or out-of-range value passes
     * through unchecked to whatever reads these settings.
     */
    public CallerSettings(String hostname, int port, String sipGatewayPrefix, int localRTPPort, String srcNumber, String username, String password) {
        SIPGatewayHostname = hostname;
        SIPGatewayPort = port;
        SIPGatewayPrefix = sipGatewayPrefix;
        this.localRTPPort = localRTPPort;
        this.srcNumber = srcNumber;
        this.username = username;
        this.password = password;
    }

    // The source number doubles as the username.
    public CallerSettings(String hostname, String sipdomain, int port, String sipGatewayPrefix, int localRTPPort, String srcNumber, String password) {
        this(hostname, port, sipGatewayPrefix, localRTPPort, srcNumber, srcNumber, password);
        // Set after the delegating call because the delegated constructor has no domain parameter
        // and leaves this field null.
        this.SIPdomain = sipdomain;
    }
    public String getSIPGatewayHostname() {
        return SIPGatewayHostname;
    }

    public void setSIPGatewayHostname(String SIPGatewayHostname) {
        this.SIPGatewayHostname = SIPGatewayHostname;
    }

    public int getSIPGatewayPort() {
        return SIPGatewayPort;
    }

    public void setSIPGatewayPort(int SIPGatewayPort) {
        this.SIPGatewayPort = SIPGatewayPort;
    }

    public String getSIPGatewayPrefix() {
        return SIPGatewayPrefix;
    }

    public void setSIPGatewayPrefix(String SIPGatewayPrefix) {
        this.SIPGatewayPrefix = SIPGatewayPrefix;
    }

    public int getLocalRTPPort() {
        return localRTPPort;
    }

    public void setLocalRTPPort(int localRTPPort) {
        this.localRTPPort = localRTPPort;
    }

    public String getSrcNumber() {
        return srcNumber;
    }

    public void setSrcNumber(String srcNumber) {
        this.srcNumber = srcNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns the password in plain text, unlike toString, which hides it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSIPdomain() {
        return SIPdomain;
    }

    public void setSIPdomain(String SIPdomain) {
        this.SIPdomain = SIPdomain;
    }

    @Override
    public String toString() {
        // A field that was never set appears as 'null' inside the quotes; a password only as
        // asterisks.
        return "CallerSettings{" +
                "SIPGatewayHostname='" + SIPGatewayHostname + '\'' +
                ", SIPdomain='" + SIPdomain + '\'' +
                ", SIPGatewayPort=" + SIPGatewayPort +
                ", SIPGatewayPrefix='" + SIPGatewayPrefix + '\'' +
                ", localRTPPort=" + localRTPPort +
                ", srcNumber='" + srcNumber + '\'' +
                ", username='" + username + '\'' +
                ", password='" + (password != null ? "******" : null) + '\'' +
                '}';
    }
}
