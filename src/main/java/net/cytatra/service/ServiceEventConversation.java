/*
 * Event of type CALL_CONVERSATION carrying the ServiceCallSession it refers to.
 */
package net.cytatra.service;

public class ServiceEventConversation extends ServiceEvent {
    
    private ServiceCallSession session;    
    
    public ServiceEventConversation (ServiceCallSession session) {
        super(TYPE_EVENT.CALL_CONVERSATION);
        this.session = session;
    }

    public ServiceCallSession getSession() {
        return session;
    }
}
