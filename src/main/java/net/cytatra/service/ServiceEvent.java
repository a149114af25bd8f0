/*
 * Carries one notification from the service to the activity: a type from TYPE_EVENT and, for some
 * types, a text.
 */
package net.cytatra.service;

/**
 * An event that SoftphoneService sends to the bound activity through its OperationListener.
 */
public class ServiceEvent {

    public enum TYPE_EVENT {
        SERVICE_CONNECTED,
        SERVICE_STATE,
        ON_REGISTER,
        MESSAGE,
        CALL_RINGING,
        CALL_CONVERSATION,
        CALL_END,
        HEADSET_PLUGGED,
        HEADSET_UNPLUGGED
    }

    private TYPE_EVENT type;
    /**
     * Stays null when the one-argument constructor is used.
     */
    private String message;

    public ServiceEvent(TYPE_EVENT type) {
        this.type = type;
    }

    public ServiceEvent(TYPE_EVENT type, String message) {
        this.type = type;
        this.message = message;
    }

    public TYPE_EVENT getType() {
        return type;
    }
}
