/*
 * Call event with no payload; it passes 1 to its parent.
 */
package net.cytatra.voip.caller;

public class CallEventHandUp extends CallEvent {


	public CallEventHandUp() {
		super(1);
	}


	/**
	 * Fixed label used when the event is logged or printed.
	 */
	@Override
	public String toString() {
		return "CallEvent HAND UP";
	}
	
	
}
