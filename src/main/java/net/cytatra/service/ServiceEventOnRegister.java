/*
 * Event of type ON_REGISTER reporting registration success or failure along with a text message.
 * Its fields are public as well as exposed through getters.
 */
package net.cytatra.service;

public class ServiceEventOnRegister extends ServiceEvent {
    public enum REGISTER_STATE {
        FAILED,
        OK
    }
    public REGISTER_STATE state;
    public String message;

    public ServiceEventOnRegister(REGISTER_STATE state, String message) {
        super(TYPE_EVENT.ON_REGISTER);
        this.state = state;
        this.message = message;
    }

    public REGISTER_STATE getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

}
