/*
 * Event of type SERVICE_STATE pairing a session with an enum state. That state is stored
 * independently of the session's own state string; nothing here keeps the two in sync.
 */
package net.cytatra.service;

public class ServiceEventState extends ServiceEvent {
    public enum SERVICE_STATE {
        NO_CALL,
        CALLING,
        CALL_INCOMING,
        RINGING
    }
    
    private ServiceCallSession session;
    private SERVICE_STATE state;
    
    public ServiceEventState (ServiceCallSession session, SERVICE_STATE state) {
        super(TYPE_EVENT.SERVICE_STATE);
        this.session = session;
        this.state = state;
    }

    public SERVICE_STATE getState() {
        return state;
    }

    public ServiceCallSession getSession() {
        return session;
    }
}
