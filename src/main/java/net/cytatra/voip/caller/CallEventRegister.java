/*
 * Call event with no payload that passes 1 to its parent.
 */
package net.cytatra.voip.caller;

public class CallEventRegister extends CallEvent{


	public CallEventRegister () {

		super (1);
	}


}
