/*
 * Call event with no payload that passes 1 to its parent.
 */
package net.cytatra.voip.caller;

public class CallEventAnswer extends CallEvent{


	public CallEventAnswer () {
		super (1);
	}

}
