/*
 * Event of type MESSAGE carrying a SystemMessage. The message is either looked up from a numeric
 * code through MessageMapping or supplied directly.
 */
package net.cytatra.service;

import android.graphics.Color;

import net.cytatra.softphone_corp.MessageMapping;

public class ServiceEventMessage extends ServiceEvent {

    private int code;
    private SystemMessage message;

    public ServiceEventMessage(int code) {
        super(TYPE_EVENT.MESSAGE);
        this.code = code;
        message = MessageMapping.getSystemMessage(code);
        if(message == null){
            // For a code with no mapping, a blue fallback is built. For example, code 42 gives
            // "MENSAJE CODIGO: 42".
            message = new SystemMessage("MENSAJE CODIGO: " + Integer.toString(code), Color.BLUE, 0);
        }
    }
    
    public ServiceEventMessage(SystemMessage message) {
        super(TYPE_EVENT.MESSAGE);
        this.message = message;
        // Events built from a ready message report code 0.
        this.code = 0;
    }

    public int getCode() {
        return code;
    }

    public SystemMessage getMessage() {
        return message;
    }
    
}
