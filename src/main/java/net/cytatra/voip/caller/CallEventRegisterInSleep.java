/*
 * Call event with no payload that passes 1 to its parent.
 */
package net.cytatra.voip.caller;

public class CallEventRegisterInSleep extends CallEvent {


	public CallEventRegisterInSleep() {
		super(1);
	}
	

}
