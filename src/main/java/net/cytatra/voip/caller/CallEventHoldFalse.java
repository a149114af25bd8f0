/*
 * Call event with no payload that passes 1 to its parent.
 */
package net.cytatra.voip.caller;

public class CallEventHoldFalse extends CallEvent {

	public CallEventHoldFalse() {
		super(1);
	}

}
