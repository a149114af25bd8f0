/*
 * Immutable pair of a local IP address and a service-type string, set once in the constructor and
 * only read through the two getters.
 */
package net.cytatra.softphone_corp;

import java.net.InetAddress;

public class NetworkSettings {
    private InetAddress localIpAddress;
    private String serviceType;

    public NetworkSettings(InetAddress localIpAddress, String serviceType) {
        this.localIpAddress = localIpAddress;
        this.serviceType = serviceType;
    }

    public InetAddress getLocalIpAddress() {
        return localIpAddress;
    }

    public String getServiceType() {
        return serviceType;
    }
}
