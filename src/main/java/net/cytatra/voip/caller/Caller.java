/*
 * Runs a SIP phone call state machine on one worker thread: SIP messages from the client, periodic
 * re-register ticks, timer expiries and user actions (dial, answer, hang up, hold) all become
 * CallEvent objects on a shared concurrent queue. run() drains that queue and hands each event to
 * the process method for the current CallSTATE. Each handler sends SIP messages through the
 * SIPClient, reports progress to the CallListener and picks the next state. Registration
 * credentials (register) and the active call (session) are kept across events. The SIP client
 * starts and the periodic register thread launches only when run() begins; stopCaller() ends the
 * loop, after which the client is closed.
 */
package net.cytatra.voip.caller;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.cytatra.sip.CallRegister;
import net.cytatra.sip.CallSession;
import net.cytatra.sip.SDPContent;
import net.cytatra.sip.SIPClient;
import net.cytatra.sip.SIPClientListener;
import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;
import net.cytatra.softphone_corp.NetworkSettings;

/**
 * Controller SIP Invite
 *
 *
 */
public class Caller implements Runnable, SIPClientListener {

    /**
     * Base of the idle back-off in smartSleep; the sleep lasts smartSleepBase^POW ms, so base 1,
     * 2, 3 gives 1, 16, 81 ms.
     */
    private int smartSleepBase = 1;
    private static final int POW = 4; //potencia
    private static final int MAX_SLEEP = 2000; // en milise
    /**
     * Number of empty polls spent at one back-off level before the base grows by one.
     */
    private static final int CYCLE = 100;
    private int countSmartSleep;
    /**
     * Volatile because stopCaller() sets it from another thread while run() and the register
     * thread read it.
     */
    private volatile boolean finish = false;
    /**
     * Set when a timeout starts and cleared by handlers when the awaited event arrives; the
     * timeout threads read it, so it must be volatile.
     */
    private volatile boolean runTimeout = false;
    // Tells the current timeout's thread from those of timeouts that were cancelled.
    private volatile int timeoutId;
    private SIPClient sipc;
    private CallSTATE status;
    /**
     * Refreshed on every state change.
     */
    private long lastStatusInitTime;
    private CallSession session;
    private CallRegister register;
    /**
     * True after a 200 to a register; together with a non-null register it selects a
     * challenge-answer register over a plain one.
     */
    private boolean isRegister;
    /**
     * Written by SIP callbacks, timer threads, the register thread and sendEvent; read only by
     * run(), so every state change happens on that thread.
     */
    private ConcurrentLinkedQueue<CallEvent> events;
    private CallListener callListener;

    /**
     * Seconds an incoming call may ring before the timeout treats it as missed.
     */
    public static final int ANSWER_TIME = 30;
    /**
     * Milliseconds between periodic register ticks, that is 2 minutes.
     */
    public static final int STEP_REGISTER = 120000;

    public Caller(String hostname,
            String domain, int hostPort,
            String gatewayPrefix, int localRTPPort,
            String srcNumber, String username,
            String password, CallListener listener) throws UnknownHostException, SocketException {

        sipc = new SIPClient(hostname, domain, hostPort,
                gatewayPrefix, localRTPPort,
                srcNumber, username,
                password);
        lastStatusInitTime = System.currentTimeMillis();
        status = CallSTATE.STATUS_NO_CALL;
        events = new ConcurrentLinkedQueue<CallEvent>();
        callListener = listener;
    }

    public Caller(String hostname,
            String domain, int hostPort,
            String gatewayPrefix, int localRTPPort,
            String srcNumber,
            String password, CallListener listener) throws UnknownHostException, SocketException {
        // Delegates with the username fixed to "anonymous".
        this(hostname, domain, hostPort, gatewayPrefix, localRTPPort, srcNumber, "anonymous", password, listener);
    }

    public Caller(CallerSettings callSettings, NetworkSettings netSettings,
            CallListener listener) throws SocketException, UnknownHostException {

        this(callSettings.getSIPGatewayHostname(),
                callSettings.getSIPdomain(),
                callSettings.getSIPGatewayPort(),
                callSettings.getSIPGatewayPrefix(),
                callSettings.getLocalRTPPort(),
                callSettings.getSrcNumber(),
                callSettings.getUsername(),
                callSettings.getPassword(),
                listener);
        // Must follow this(...), which creates sipc.
        sipc.setLocalIpAddress(netSettings.getLocalIpAddress().getHostAddress());
    }

    @Override
    public void run() {
        // The client is started and this object is added as its listener before the loop, so
        // incoming SIP traffic becomes queued events.
        sipc.start();
        sipc.addListener(this);

        // Queues a register tick right away, so the first loop pass starts registration from
        // STATUS_NO_CALL.
        loopRegister();
        CallEvent event;
        while (!finish) {
            try {
                event = events.poll();
                if (event != null) {
                    // Periodic register ticks do not reset the back-off, so an idle phone keeps
                    // sleeping at the long interval between ticks.
                    if(!(event instanceof CallEventRegisterInSleep)){
                        resetSmartSleep();
                    }
                    Log.d("CALLER","("+status+") ---> ["+event.toString()+"] ---> ");
                }
                // Events are dispatched on the state at the moment they are taken; an event that a
                // state's handler does not match is consumed and dropped.
                if (event == null) {
                    smartSleep();
                } else if (status == CallSTATE.STATUS_NO_CALL) {
                    processNoCall(event);
                } else if (status == CallSTATE.STATUS_TRY_REGISTER) {
                    processTryRegister(event);
                } else if (status == CallSTATE.STATUS_INVITE) {
                    processInvite(event);
                } else if (status == CallSTATE.STATUS_WAITING_ANSWER) {
                    processWaitingAnswer(event);
                } else if (status == CallSTATE.STATUS_CONVERSATION) {
                    processConversation(event);
                } else if (status == CallSTATE.STATUS_INCOMING_ANSWER) {
                    processIncomingAnswer(event);
                }
                Thread.yield();
            } catch (IOException ex) {
                Logger.getLogger(Caller.class.getName()).log(Level.SEVERE, null, ex);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        // Reached only after stopCaller(); the events still in the queue are not processed.
        sipc.close();
    }

    public void smartSleep() throws InterruptedException {
        // The base grows by one after every CYCLE empty polls while the last sleep is under
        // MAX_SLEEP: 1, 16, 81, 256, 625, 1296, then 2401 ms at base 7. That value passes 2000, so
        // growth stops and the longest idle sleep is 2401 ms.
        int toSleep = (int) Math.pow(smartSleepBase, POW);
        countSmartSleep++;
        Thread.sleep(toSleep);
        if (countSmartSleep == CYCLE) {
            countSmartSleep = 0;
            if (toSleep < MAX_SLEEP) {
                smartSleepBase++;
	            Log.d("CALLER", "SMART SLEEP "+toSleep);
            }
        }
    }
    /**
     * Called for every event except register ticks, so polling goes back to 1 ms after real
     * activity.
     */
    public void resetSmartSleep(){
        smartSleepBase=1;
        countSmartSleep=0;
    }

    /**
     * Type 1 events are local ones checked by class; type 2 events are handled as CallEventSIP
     * carrying either a request or a response.
     */
    private void processNoCall(CallEvent event) throws IOException {
        if (event.getType() == 1) {
            if (event instanceof CallEventRegister || event instanceof CallEventRegisterInSleep) {
                // Once a challenge has been answered and a 200 received, later registrations reuse
                // the stored challenge data directly; otherwise a plain register is sent and the
                // server's 401 is awaited in STATUS_TRY_REGISTER.
                if (isRegister && register != null) {
                    sipc.registerWWW(register);
                    Log.d("CALLER","REGISTED");
                } else {
                    Log.d("CALLER","FiRST REGISTER");
                    sipc.register();
                }
                // Gives the server 20 seconds; processTryRegister turns the expiry into a failed
                // registration.
                timeout(20);
                setStatus(CallSTATE.STATUS_TRY_REGISTER);
            } else if (event instanceof CallEventInvite) {
                String dtsNumber = ((CallEventInvite) event).getDstNumber();
                session = new CallSession();
                session.setCallType(CallSession.TYPE.OUTGOING);
                session.setDtsNumber(dtsNumber);
                // register stays null until a 401 challenge has been handled, so dialing before
                // that only reports 1401 to the listener.
                if (register == null) {
                    callListener.callMessage(1401);
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else {
                    sipc.invite(session, register);
                    setStatus(CallSTATE.STATUS_INVITE);
                }
            }
        } else if (event.getType() == 2) {
            SipRequestMessage request = ((CallEventSIP) event).getRequest();
            SipResponseMessage response = ((CallEventSIP) event).getResponse();
            if (request != null) {
                if (request.getMethod().equals("INVITE")) {
                    SDPContent content = request.getSDPContent();
                    // Host comes from the SDP o field and port from the m field; missing SDP, an
                    // unparsable port or a From header with no value rejects the INVITE silently,
                    // with no response sent.
                    String rtpHost = content != null ? content.getParameter("o", 5) : null;
                    int rtpPort = content != null ? parsePort(content.getParameter("m", 1)) : -1;
                    String dtsNumber = getUsernameFromRequest(request);
                    if (rtpHost == null || rtpPort < 0 || dtsNumber == null) {
                        Log.d("CALLER", "INVALID INVITE");
                        return;
                    }
                    session = new CallSession();
                    session.setCallType(CallSession.TYPE.INCOMING);
                    session.setInviteRequest(request);
                    session.setDtsNumber(dtsNumber);
                    session.setRtpIp(rtpHost);
                    session.setRtpPort(rtpPort);
                    session.setContent(content);
                    callListener.callMessage("CALL INCOMING ");
                    // Trying and ringing are sent before the listener is told, and the ANSWER_TIME
                    // timer then decides when the call counts as missed.
                    sipc.trying(request);
                    sipc.ringing(request);
                    callListener.callIncoming(session.getDtsNumber());
                    callListener.playAudio(CallAudioState.START_RING);
                    timeout(ANSWER_TIME);
                    setStatus(CallSTATE.STATUS_INCOMING_ANSWER);
                } else if (request.getMethod().equals("OPTIONS")) {
                    sipc.sendResponseOKOption(request);
                } else if (request.getMethod().equals("NOTIFY")) {
                    sipc.sendResponseOKNotify(request);
                } else if (request.getMethod().equals("BYE")) {
                    sipc.sendResponseOK(((CallEventSIP) event).getRequest());
                }
            }
            // A 401 here is ignored; challenges are handled only in STATUS_TRY_REGISTER and
            // STATUS_INVITE.
            if (response != null && response.getCode() != 401) {
                if (response.getCode() == 487) {
                    sipc.ack(response);
                    callListener.callMessage("...");
                } else if (response.getCode() == 481) {
                    session = null;
		            try {
			            // Blocks the event loop for one second before the listener is told, so no
			            // other queued event is handled in that time.
			            Thread.sleep(1000);
		            } catch (InterruptedException e) {
			            e.printStackTrace();
		            }
		            callListener.callMessage(response.getFirstLine());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                }
            }
        }
    }

    private void processTryRegister(CallEvent event) throws IOException {
        if (event.getType() == 2) {
            // Any SIP message ends the pending 20-second timeout, even one that does not finish
            // registration.
            runTimeout = false;
            SipResponseMessage response = ((CallEventSIP) event).getResponse();
            if (response != null) {
                // The 401 challenge fields are stored in a fresh register and answered at once
                // with a new 20-second timeout; timeout() raises timeoutId, so only the newest
                // timer thread can fire.
                if (response.getCode() == 401) {
                    String algorithm = response.getWWWAuthenticateSubValue("algorithm");
                    String realm = response.getWWWAuthenticateSubValue("realm");
                    String nonce = response.getWWWAuthenticateSubValue("nonce");
                    String opaque = response.getWWWAuthenticateSubValue("opaque");
                    register = new CallRegister();
                    register.setAlgorithm(algorithm);
                    register.setRealm(realm);
                    register.setNonce(nonce);
                    register.setOpaque(opaque);
                    sipc.registerWWW(register);
	                Log.d("CALLER", "SEND REGISTER WWW");
                    timeout(20);
                    setStatus(CallSTATE.STATUS_TRY_REGISTER);
                } else if (response.getCode() == 200) {
                    // The received and rport values from the Via header are kept on register for
                    // later requests.
                    String received = response.getHeaderSubValue("Via", "received");
                    String rport = response.getHeaderSubValue("Via", "rport");
                    if (register != null) {
                        register.setIpReceived(received);
                        register.setRport(rport);
                    }
                    callListener.register(true);
                    isRegister = true;
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (response.getCode() == 403) {
                    // Dropping register after a 403 makes the next tick send a plain register and
                    // wait for a new challenge.
                    register = null;
                    isRegister = false;
                    callListener.register(false);
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else {
                    callListener.register(false);
                    setStatus(CallSTATE.STATUS_NO_CALL);
                }
            }
        } else if (event.getType() == 1) {
            // Local events other than a timeout, including dial requests and register ticks, are
            // discarded while registration is pending.
            if(event instanceof CallEventTimeout){
                register = null;
                callListener.register(false);
                callListener.callMessage("TIMEOUT IN REGISTER");
                setStatus(CallSTATE.STATUS_NO_CALL);
            }
        }
    }

    private void processInvite(CallEvent event) throws IOException {
        if (event.getType() == 2) {
            CallEventSIP sipEvent = (CallEventSIP) event;
            // 181 and 182 fall through every branch and leave the state unchanged; so does a 200
            // or any code not matched below.
            if (sipEvent.getResponse() != null && sipEvent.getResponse().getCode() == 100) {
                callListener.ringing();
                callListener.callMessage("LLAMANDO...");
            } else if (sipEvent.getResponse() == null
                    || (!(sipEvent.getResponse().getCode() == 181) && !(sipEvent.getResponse().getCode() == 182))) {
                if (sipEvent.getResponse() != null && sipEvent.getResponse().getCode() == 180) {
                    callListener.callMessage("RINGING...");
                    String tag = sipEvent.getResponse().getHeaderSubValue("To", "tag");
                    // The To tag from the provisional response is handed to the client before
                    // moving on, so later requests in this dialog can use it.
                    sipc.setToTag(tag);
                    callListener.playAudio(CallAudioState.START_RINGBACK_TONE);
                    setStatus(CallSTATE.STATUS_WAITING_ANSWER);
                } else if (sipEvent.getResponse() != null && sipEvent.getResponse().getCode() == 183) {
                    String tag = sipEvent.getResponse().getHeaderSubValue("To", "tag");
                    sipc.setToTag(tag);
                    String cause = sipEvent.getResponse().getHeaderSubValue("Reason", "cause");
                    //antes de enviar el tono de no haya señal espero exite cause
                    if (cause != null && (cause.equals("1")
                            || cause.equals("2") || cause.equals("3")
                            || cause.equals("21") || cause.equals("20")
                            || cause.equals("17") || cause.equals("28")
                            || cause.equals("31"))) {
                        // For the listed Reason cause values a busy tone plays and a 5-second
                        // timer is started; its expiry ends the call through the timeout branch of
                        // processWaitingAnswer.
                        timeout(5);
                        callListener.callMessage(404);
                        callListener.playAudio(CallAudioState.START_BUSY_TONE);
                        setStatus(CallSTATE.STATUS_WAITING_ANSWER);
                    } else {
                        callListener.callMessage("RINGING...");
                        callListener.playAudio(CallAudioState.START_RINGBACK_TONE);
                        setStatus(CallSTATE.STATUS_WAITING_ANSWER);
                    }
                } else if (sipEvent.getResponse() != null && sipEvent.getResponse().getCode() == 481) {
                    sipc.ack(sipEvent.getResponse());
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    session = null;
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null && sipEvent.getResponse().getCode() == 199) {

                    callListener.callStop();
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null
                        && (300 <= sipEvent.getResponse().getCode() && sipEvent.getResponse().getCode() <= 399)) {
                    // 3xx responses are only acknowledged; the call stays in STATUS_INVITE.
                    sipc.ack(sipEvent.getResponse());
                } else if (sipEvent.getResponse() != null
                        && ((sipEvent.getResponse().getCode() == 401)
                        || (sipEvent.getResponse().getCode() == 407))) {
                    // A 401 or 407 challenge is acknowledged, copied into the session and the
                    // INVITE is sent again with it; the state stays STATUS_INVITE, so a second
                    // challenge repeats this step.
                    sipc.ack(sipEvent.getResponse());
                    String algorithm = sipEvent.getResponse().getWWWAuthenticateSubValue("algorithm");
                    String realm = sipEvent.getResponse().getWWWAuthenticateSubValue("realm");
                    String nonce = sipEvent.getResponse().getWWWAuthenticateSubValue("nonce");
                    String opaque = sipEvent.getResponse().getWWWAuthenticateSubValue("opaque");
                    session.setAlgorithm(algorithm);
                    session.setRealm(realm);
                    session.setNonce(nonce);
                    session.setOpaque(opaque);
                    sipc.invite(session, register);
                    setStatus(CallSTATE.STATUS_INVITE);
                } else if (sipEvent.getResponse() != null && ((sipEvent.getResponse().getCode() == 406)
                        || (sipEvent.getResponse().getCode() == 480))) {
                    callListener.callStop();
                    sipc.ack(sipEvent.getResponse());
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null
                        && (400 <= sipEvent.getResponse().getCode() && sipEvent.getResponse().getCode() <= 499)) {
                    callListener.callStop();
                    sipc.ack(sipEvent.getResponse());
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null
                        && (500 <= sipEvent.getResponse().getCode() && sipEvent.getResponse().getCode() <= 599)) {
                    callListener.callStop();
                    sipc.ack(sipEvent.getResponse());
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null
                        && (600 <= sipEvent.getResponse().getCode() && sipEvent.getResponse().getCode() <= 699)) {
                    callListener.callStop();
                    sipc.ack(sipEvent.getResponse());
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                }
            }
        } else if (event.getType() == 1) {
            if (event instanceof CallEventHandUp) {
                // Hanging up before any ringing sends a cancel for the session and silences any
                // tone.
                sipc.cancel(session);
                callListener.playAudio(CallAudioState.STOP_TONE);
                callListener.callStop();
                setStatus(CallSTATE.STATUS_NO_CALL);
            }
        }
    }

    private void processWaitingAnswer(CallEvent event) throws IOException {
        if (event.getType() == 2) {
            // Any SIP message stops the pending timeout, including the 5-second busy timer started
            // for a 183.
            runTimeout = false;
            CallEventSIP sipEvent = (CallEventSIP) event;
            if (sipEvent.getResponse() != null && sipEvent.getResponse().getCode() == 200) {
                SDPContent content = sipEvent.getResponse().getSDPContent();
                String rtpHost = content != null ? content.getParameter("o", 5) : null;
                int rtpPort = content != null ? parsePort(content.getParameter("m", 1)) : -1;
                // An answer without usable SDP is ignored, and the caller keeps waiting in this
                // state.
                if (rtpHost == null || rtpPort < 0) {
                    Log.d("CALLER", "INVALID ANSWER");
                    return;
                }
                callListener.playAudio(CallAudioState.STOP_TONE);
                callListener.callMessage("CONVERSANDO");
                session.setRtpIp(rtpHost);
                session.setRtpPort(rtpPort);
                session.setContent(content);
                session.setStartCall(System.currentTimeMillis());
                // The branch is reset before the ack of the 200, so the ack does not reuse the
                // INVITE's branch.
                sipc.resetBranch();
                sipc.ack(sipEvent.getResponse());
                callListener.callStart(session);
                setStatus(CallSTATE.STATUS_CONVERSATION);
            } else if (sipEvent.getResponse() == null
                    || (!(sipEvent.getResponse().getCode() == 180) && !(sipEvent.getResponse().getCode() == 181) && !(sipEvent.getResponse().getCode() == 182))) {
                if (sipEvent.getResponse() != null && sipEvent.getResponse().getCode() == 199) {
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    callListener.playAudio(CallAudioState.STOP_TONE);
                    callListener.callStop();
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null
                        && (300 <= sipEvent.getResponse().getCode() && sipEvent.getResponse().getCode() <= 399)) {
                    sipc.ack(sipEvent.getResponse());
                } else if (sipEvent.getResponse() != null
                        && ((sipEvent.getResponse().getCode() == 401)
                        || (sipEvent.getResponse().getCode() == 407))) {
                    // Unlike STATUS_INVITE, a challenge here is only acknowledged, with no new
                    // INVITE sent.
                    sipc.ack(sipEvent.getResponse());
                } else if (sipEvent.getResponse() != null && ((sipEvent.getResponse().getCode() == 406)
                        || (sipEvent.getResponse().getCode() == 480))) {
                    // 406 and 480 end the state with a message but, unlike the other 4xx codes,
                    // without calling callStop or stopping the tone.
                    sipc.ack(sipEvent.getResponse());
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null
                        && (400 <= sipEvent.getResponse().getCode() && sipEvent.getResponse().getCode() <= 499)) {
                    sipc.ack(sipEvent.getResponse());
                    callListener.callStop();
                    callListener.playAudio(CallAudioState.STOP_TONE);
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null
                        && (500 <= sipEvent.getResponse().getCode() && sipEvent.getResponse().getCode() <= 599)) {
                    sipc.ack(sipEvent.getResponse());
                    callListener.callStop();
                    callListener.playAudio(CallAudioState.STOP_TONE);
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                } else if (sipEvent.getResponse() != null
                        && (600 <= sipEvent.getResponse().getCode() && sipEvent.getResponse().getCode() <= 699)) {
                    sipc.ack(sipEvent.getResponse());
                    callListener.callStop();
                    callListener.playAudio(CallAudioState.STOP_TONE);
                    callListener.callMessage(sipEvent.getResponse().getCode());
                    setStatus(CallSTATE.STATUS_NO_CALL);
                }
            }
        } else if (event.getType() == 1) {
            if (event instanceof CallEventHandUp) {
                sipc.cancel(session);
                callListener.playAudio(CallAudioState.STOP_TONE);
                callListener.callStop();
                setStatus(CallSTATE.STATUS_NO_CALL);
            } else if (event instanceof CallEventTimeout) {
                callListener.callStop();
                callListener.playAudio(CallAudioState.STOP_TONE);
                setStatus(CallSTATE.STATUS_NO_CALL);
            }
        }
    }

    private void processConversation(CallEvent event) throws IOException {
        if (event.getType() == 2) {
            CallEventSIP sipEvent = (CallEventSIP) event;
            // A remote BYE is answered, the call closed and a register event queued so
            // registration is renewed right after the call.
            if (sipEvent.getRequest() != null && sipEvent.getRequest().getMethod().equals("BYE")) {
                sipc.sendResponseOK(sipEvent.getRequest());
                session.setEndCall(System.currentTimeMillis());
                callListener.callStop();
                session = null;
                setStatus(CallSTATE.STATUS_NO_CALL);
                sendEvent(new CallEventRegister());
            } else if (sipEvent.getRequest() != null && sipEvent.getRequest().getMethod().equals("INVITE")) {
                sipc.sendResponseOKInvite(sipEvent.getRequest(), register);
                setStatus(CallSTATE.STATUS_CONVERSATION);
            } else if (sipEvent.getResponse() != null && sipEvent.getResponse().getCode() == 200) {
                // A 200 during the call, for example to a hold re-INVITE, is acknowledged with the
                // session.
                sipc.ack(sipEvent.getResponse(), session);
            }
        } else if (event.getType() == 1) {
            if (event instanceof CallEventHandUp) {
                // Incoming calls keep their INVITE request in the session, so the BYE is built
                // from it; outgoing calls build the BYE from the session and register.
                if (session.getInviteRequest() != null) {
                    sipc.byeFromInvite(session);
                } else {
                    sipc.bye(session, register);
                }
                session.setEndCall(System.currentTimeMillis());
                callListener.callStop();
                setStatus(CallSTATE.STATUS_NO_CALL);
                session = null;
            } else if (event instanceof CallEventHold) {
                // Hold and resume send an INVITE that differs only in the boolean flag.
                sipc.inviteHold(session, register, true);
            } else if (event instanceof CallEventHoldFalse) {
                sipc.inviteHold(session, register, false);
            }
        }
    }

    private void processIncomingAnswer(CallEvent event) throws IOException {
        if (event.getType() == 1) {
            // Any local event clears runTimeout, ending the ANSWER_TIME timer even when the event
            // is then ignored.
            runTimeout = false;
            if (event instanceof CallEventAnswer) {
                // Answering requires the stored INVITE; without it the event is consumed and the
                // phone keeps ringing with the timer already stopped.
                if (session.getInviteRequest() != null) {
                    session.setStartCall(System.currentTimeMillis());
                    sipc.sendResponseOKInvite(session.getInviteRequest(), register);
                    callListener.playAudio(CallAudioState.STOP_RING);
                    callListener.callStart(session);
                    setStatus(CallSTATE.STATUS_CONVERSATION);
                }
            } else if ((event instanceof CallEventHandUp) || (event instanceof CallEventTimeout)) {
                // A user rejection and an expired ring timer both send the same not-acceptable
                // reply; only the listener message tells them apart.
                sipc.notAcceptableHere(session.getInviteRequest());
                callListener.playAudio(CallAudioState.STOP_RING);
                callListener.callStop();
                if (event instanceof CallEventTimeout) {
                    callListener.callMessage("LLAMADA PERDIDA " + session.getDtsNumber());
                } else if (event instanceof CallEventHandUp) {
                    callListener.callMessage("LLAMADA RECHAZADA " + session.getDtsNumber());
                }
                setStatus(CallSTATE.STATUS_NO_CALL);
            }
        } else if (event.getType() == 2) {
            CallEventSIP sipEvent = (CallEventSIP) event;
            // The caller cancelled before the answer; the CANCEL is answered with OK and the
            // ringing stops.
            if (sipEvent.getRequest() != null && sipEvent.getRequest().getMethod().equals("CANCEL")) {
                runTimeout = false;
                sipc.sendResponseOK(sipEvent.getRequest());
                callListener.playAudio(CallAudioState.STOP_RING);
                callListener.callStop();
                callListener.callMessage("CALL MISSING");
                setStatus(CallSTATE.STATUS_NO_CALL);
            }
        }
    }

    /**
     * Estado de la llamada.
     *
     */
    public static enum CallSTATE {

        STATUS_NO_CALL, STATUS_TRY_REGISTER, STATUS_INVITE, STATUS_WAITING_ANSWER, STATUS_CONVERSATION, STATUS_BYE_SENT, STATUS_INCOMING_ANSWER
    }

    /**
     * Tonos y timbres que se piden al listener.
     */
    public static enum CallAudioState {

        /**
         * Passed to playAudio: START_RING is paired with STOP_RING, while the ringback and busy
         * tones are both ended by STOP_TONE.
         */
        START_RING, STOP_RING, START_RINGBACK_TONE, START_BUSY_TONE, STOP_TONE
    }

    /**
     * Starts a thread that counts whole seconds and queues a CallEventTimeout after seg of them,
     * for example after about 20 s when seg is 20. A seg of 0 or less never matches the count, so
     * such a timer runs until it is cancelled.
     */
    private void timeout(final int seg) {
        // Each call takes a new id, so an older timer thread sees a different timeoutId and exits
        // after its current sleep instead of firing.
        final int id = ++timeoutId;
        runTimeout = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d("CALLER","INIT TIMEOUT");
                int count = 0;
                while (runTimeout && id == timeoutId) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
	                    ie.printStackTrace();
                    }
                    count++;
                    // Both flags are checked again after the last sleep, so a timer cancelled in
                    // its final second does not fire.
                    if (count == seg && runTimeout && id == timeoutId) {
                        sendEvent(new CallEventTimeout());
                        runTimeout = false;
                        break;
                    }
                }
                Log.d("CALLER","FINISH TIMEOUT");
            }
        }).start();
    }

    /**
     * Queues a register tick immediately and then every STEP_REGISTER ms until finish is set. Only
     * processNoCall acts on a tick; in every other state it is consumed and dropped.
     */
    private void loopRegister() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // After stopCaller() this thread can still sleep for up to STEP_REGISTER ms before
                // it sees finish and exits.
                while (!finish) {
                    sendEvent(new CallEventRegisterInSleep());
	                try {
		                Thread.sleep(STEP_REGISTER);
	                } catch (InterruptedException e) {
		                e.printStackTrace();
	                }
                }
            }
        }).start();
    }


    @Override
    public void recvSipRequestMessage(SipRequestMessage srm) {
        CallEventSIP event = new CallEventSIP(srm);
        events.offer(event);
    }

    @Override
    public void recvSipResponseMessage(SipResponseMessage srm) {
        CallEventSIP event = new CallEventSIP(srm);
        events.offer(event);
    }

    /**
     * Called only from the handlers, so status is written only on the run() thread.
     */
    private void setStatus(CallSTATE status) {
        Log.d("CALLER", " ---> ("+status+")");
        this.status = status;
        lastStatusInitTime = System.currentTimeMillis();
    }

    /**
     * Public entry point for user actions such as dial, answer, hang up and hold; the event waits
     * in the queue and is handled according to the state at that time.
     */
    public void sendEvent(CallEvent event) {
        events.offer(event);
    }

    /**
     * Stops the loop after its current iteration, which may include one smartSleep of up to 2401
     * ms.
     */
    public void stopCaller() {
        finish = true;
    }

    /**
     * Returns the text between "sip:" and the first "@"; for "<sip:1001@host>" start is 1, end is
     * 9, and the result is "1001". With no "sip:", or with the first "@" before the end of "sip:",
     * the whole header is returned.
     */
    public String getUsernameFromRequest(SipRequestMessage request) {
        String val = request.getHeader("From");
        if (val == null) {
            return null;
        }
        int start = val.indexOf("sip:");
        int end = val.indexOf("@");
        if (start < 0 || end < start + 4) {
            return val;
        }
        return val.substring(start + 4, end);
    }

    /**
     * Turns an SDP port value into an int, or -1 when it is unusable: " 4000 " gives 4000, while
     * "70000", "abc" and null each give -1.
     */
    private static int parsePort(String value) {
        if (value == null) {
            return -1;
        }
        try {
            int port = Integer.parseInt(value.trim());
            return (port >= 0 && port <= 65535) ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
