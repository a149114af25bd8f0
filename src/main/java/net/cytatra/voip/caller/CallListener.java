/*
 * Callbacks for call and registration state: call start with its session, stop, registration
 * result, audio state, incoming caller, ringing, and messages given as text or as an int id.
 */
package net.cytatra.voip.caller;

import net.cytatra.sip.CallSession;

public interface CallListener {

	public void callStart (CallSession callSession);
	public void callStop ();
	public void register (boolean registered);
	public void playAudio(Caller.CallAudioState state);
	public void callIncoming (String from);
	public void ringing();
	public void callMessage(String text);
	public void callMessage(int textId);
	
}
