/*
 * Event of type CALL_END that carries no data.
 */
package net.cytatra.service;

public class ServiceEventEndCall extends ServiceEvent {
    
    public ServiceEventEndCall () {
        super(TYPE_EVENT.CALL_END);
    }

}
