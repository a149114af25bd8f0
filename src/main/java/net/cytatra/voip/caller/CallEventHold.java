/*
 * Call event with no payload that passes 1 to its parent.
 */
package net.cytatra.voip.caller;

public class CallEventHold extends CallEvent {

	public CallEventHold() {
		super(1);
	}

}
