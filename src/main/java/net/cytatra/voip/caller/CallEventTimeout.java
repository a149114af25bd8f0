/*
 * Call event with no payload that passes 1 to its parent.
 */
package net.cytatra.voip.caller;

public class CallEventTimeout extends CallEvent {


	public CallEventTimeout () {
		super (1);
	}


}
