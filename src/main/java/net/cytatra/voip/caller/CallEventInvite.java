/*
 * Call event that carries a destination number, a message file name and a maximum call duration.
 */
package net.cytatra.voip.caller;

public class CallEventInvite extends CallEvent {

	private String dstNumber;
	/**
	 * Package-private like maxCallDuration, so same-package code can read it without the getter.
	 */
	String messageFilename;
	int maxCallDuration;

	/**
	 * Passes 1 to the parent, like the events without payload. All three values stay changeable
	 * through setters.
	 */
	public CallEventInvite (String dstNumber, String messageFilename, int maxCallDuration) {
		super (1);
		this.dstNumber = dstNumber;
		this.messageFilename = messageFilename;
		this.maxCallDuration = maxCallDuration;
	}

	public String getDstNumber() {
		return dstNumber;
	}

	public void setDstNumber(String dstNumber) {
		this.dstNumber = dstNumber;
	}

	public String getMessageFilename() {
		return messageFilename;
	}

	public void setMessageFilename(String messageFilename) {
		this.messageFilename = messageFilename;
	}

	public int getMaxCallDuration() { return maxCallDuration; }

	public void setMaxCallDuration(int maxCallDuration) { this.maxCallDuration = maxCallDuration; }
}
