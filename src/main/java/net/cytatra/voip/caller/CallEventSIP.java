/*
 * Wraps one SIP message, either a request or a response, and passes 2 to its parent where the
 * other events pass 1.
 */
package net.cytatra.voip.caller;

import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;

public class CallEventSIP extends CallEvent {

	private SipResponseMessage response = null;
	private SipRequestMessage request = null;
	
	/**
	 * Only response is set; request stays null.
	 */
	public CallEventSIP (SipResponseMessage response) {
		super (2);
		
		this.response = response;

	}

	public SipResponseMessage getResponse() {
		return response;
	}
	public void setResponse(SipResponseMessage response) {
		this.response = response;
	}

	/**
	 * Only request is set; response stays null.
	 */
	public CallEventSIP (SipRequestMessage request) {
		super (2);
		
		this.request = request;
	}

	public SipRequestMessage getRequest() {
		return request;
	}
	public void setRequest(SipRequestMessage request) {
		this.request = request;
	}
	
	
	
	@Override
	public String toString() {
		// Request is checked first, so if setters fill both fields, the request's first line is
		// printed; if both are null, the "???" text is returned.
		if (getRequest() != null)
			return "CallEventSIP REQ  "+getRequest().getFirstLine();
		else if (getResponse() != null)
			return "CallEventSIP RESP "+getResponse().getFirstLine();
		else
			return "CallEventSIP ???";
	}

}
