/*
 * Tags an entry of the Caller's queue with its kind, an int fixed at construction.
 */
package net.cytatra.voip.caller;

/**
 * An event in the Caller's queue. Type 1 is a local event, type 2 a received SIP message.
 */
public class CallEvent {

	private int type;

	public CallEvent (int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
