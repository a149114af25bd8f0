/*
 * Callback through which an operation hands a ServiceEvent out for delivery.
 */
package net.cytatra.service;

public interface OperationListener {
    void broadcastEvent(ServiceEvent eventToLaunch);
}
