/*
 * Runs a Caller on its own thread against SipPeer and records its listener callbacks as strings in
 * a queue. Each test scripts the server's answers, then uses expect to wait for the event the
 * Caller should report, skipping any reported on the way. Every test gets a fresh peer and Caller,
 * and teardown stops both. The Caller registers as soon as it starts, so every test begins by
 * reading its REGISTER.
 */
package net.cytatra.voip.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cytatra.sip.CallSession;
import net.cytatra.sip.SDPContent;
import net.cytatra.sip.SipRequestMessage;
import net.cytatra.softphone_corp.MessageMapping;
import net.cytatra.softphone_corp.NetworkSettings;
import net.cytatra.softphone_corp.SipPeer;
import net.cytatra.stubs.SipServer;

/** Caller's branches for registration and outgoing calls, against the test's own SIP peer. */
@RunWith(RobolectricTestRunner.class)
public class CallerTest {

    /**
     * The listener fills the queue on the Caller's thread and the test thread drains it, so the
     * blocking queue carries events between the two.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SipPeer server;
    private Caller caller;

    @Before
    public void start() throws Exception {
        server = new SipPeer();
        caller = new Caller(new CallerSettings("127.0.0.1", SipServer.DOMAIN, 5060, "", 26000, "+5712345678", "clave"),
                new NetworkSettings(InetAddress.getByName("127.0.0.1"), "wifi"), new CallListener() {
            public void callStart(CallSession callSession) { events.add("start"); }
            public void callStop() { events.add("stop"); }
            public void register(boolean registered) { events.add("register " + registered); }
            public void playAudio(Caller.CallAudioState state) { }
            public void callIncoming(String from) { }
            public void ringing() { }
            public void callMessage(String text) { events.add(text); }
            public void callMessage(int textId) { events.add("code " + textId); }
        });
        // Started after the peer's socket is bound, so the first REGISTER has a socket waiting for
        // it.
        new Thread(caller).start();
    }

    @After
    public void stop() {
        caller.stopCaller();
        server.close();
    }

    /**
     * Throws away events until the wanted one comes. Each poll waits up to the given seconds and
     * returns null on timeout, which fails the assertion. For example, with RINGING... and then
     * register true queued, expect("register true", 5) drops the first and matches the second.
     */
    private void expect(String event, int seconds) throws InterruptedException {
        String next;
        do {
            next = events.poll(seconds, TimeUnit.SECONDS);
        } while (next != null && !next.equals(event));
        assertEquals(event, next);
    }

    @Test
    public void challengeIsAnsweredWithTheDigestAnd200Registers() throws Exception {
        SipRequestMessage first = server.request("REGISTER");
        assertNull(first.getHeader("Authorization"));
        // A base64 nonce with one '=' of padding, taken whole.
        server.reply(first, 401, "Unauthorized",
                "WWW-Authenticate: Digest realm=\"" + SipServer.DOMAIN + "\",nonce=\"MTIzNDU2Nzg5MDEyMzQ1Njc=\",algorithm=MD5");
        SipRequestMessage second = server.request("REGISTER");
        // MD5(MD5(user@domain:realm:clave):nonce:MD5(REGISTER:uri)), worked out apart.
        assertTrue(second.getHeader("Authorization").contains("nonce=\"MTIzNDU2Nzg5MDEyMzQ1Njc=\""));
        assertTrue(second.getHeader("Authorization").contains("response=\"e3a1d56fd63e5d53f7528c8a90eea668\""));
        assertEquals(first.getHeader("Call-ID"), second.getHeader("Call-ID"));
        // The 200's Via gains received and rport, as SipPeer.register adds them.
        server.reply(second, 200, "OK", "Via: " + second.getHeader("Via") + ";received=127.0.0.1;rport=" + server.appPort());
        expect("register true", 5);
    }

    @Test
    public void forbiddenOrNoAnswerFailsTheRegistration() throws Exception {
        server.register(403, "Forbidden");
        expect("register false", 5);
        // The next REGISTER is challenged and its digest goes unanswered: the Caller gives up after 20 s.
        caller.sendEvent(new CallEventRegister());
        server.reply(server.request("REGISTER"), 401, "Unauthorized",
                "WWW-Authenticate: Digest realm=\"" + SipServer.DOMAIN + "\",nonce=\"MTIzNDU2Nzg5MDEyMzQ1Ng==\",algorithm=MD5");
        server.request("REGISTER");
        // Waiting up to 25 s leaves room around the 20 s limit. The timeout message must follow
        // within a second.
        expect("register false", 25);
        expect("TIMEOUT IN REGISTER", 1);
    }

    @Test
    public void errorAnswersEndTheCallWithTheirMessages() throws Exception {
        server.register(200, "OK");
        expect("register true", 5);
        // 404 at once, 503 after ringing, 603 after trying: each ends the call, is ACKed and shown.
        int[][] answers = {{404, 0}, {503, 180}, {603, 100}};
        String[] texts = {"NUMERO DE DESTINO NO PERMITIDO", "Service Unavailable", "Decline"};
        for (int i = 0; i < answers.length; i++) {
            // The numbers 5550404, 5550503 and 5550603 keep each INVITE apart.
            caller.sendEvent(new CallEventInvite("5550" + answers[i][0], "", 3600));
            SipRequestMessage invite = server.request("INVITE");
            if (answers[i][1] != 0) {
                server.reply(invite, answers[i][1], "Progress", "To: " + invite.getHeader("To") + ";tag=callee");
            }
            server.reply(invite, answers[i][0], "Failure");
            expect("stop", 5);
            expect("code " + answers[i][0], 5);
            // The listener receives only the code, and MessageMapping supplies the text. That text
            // is custom for 404 and the usual reason phrase for 503 and 603, not the Failure sent
            // on the wire.
            assertEquals(texts[i], MessageMapping.getSystemMessage(answers[i][0]).getText());
            // Every final failure is acknowledged. Without this read, the next round's
            // request("INVITE") would receive the ACK and fail.
            server.request("ACK");
        }
    }

    /** Registers and dials 5550000, which rings with the callee's tag; returns the INVITE. */
    private SipRequestMessage ringingCall() throws Exception {
        server.register(200, "OK");
        expect("register true", 5);
        caller.sendEvent(new CallEventInvite("5550000", "", 3600));
        SipRequestMessage invite = server.request("INVITE");
        server.reply(invite, 180, "Ringing", "To: " + invite.getHeader("To") + ";tag=callee");
        expect("RINGING...", 5);
        return invite;
    }

    @Test
    public void hangingUpBeforeTheAnswerCancelsTheInvite() throws Exception {
        SipRequestMessage invite = ringingCall();
        caller.sendEvent(new CallEventHandUp());
        SipRequestMessage cancel = server.request("CANCEL");
        // The CANCEL must belong to the same call as the ringing INVITE.
        assertEquals(invite.getHeader("Call-id"), cancel.getHeader("Call-id"));
        // stop is reported once the CANCEL is out, before the server's 200 and 487.
        expect("stop", 5);
        server.reply(cancel, 200, "OK");
        server.reply(invite, 487, "Request Terminated");
        // The 487 that ends the INVITE is acknowledged like any other final failure.
        server.request("ACK");
    }

    @Test
    public void answerWithoutMediaIsIgnoredAndTheCallStaysInItsDialog() throws Exception {
        SipRequestMessage invite = ringingCall();
        String to = "To: " + invite.getHeader("To") + ";tag=callee";
        // A 200 without SDP leaves the Caller waiting; the next, whose header has no space after
        // its colon, starts the call.
        server.reply(invite, 200, "OK", to);
        // Written by hand so the Content-Type line is shaped exactly. Call-id and Cseq are read
        // from the INVITE as the app wrote them.
        server.send("SIP/2.0 200 OK\nVia: " + invite.getHeader("Via") + "\nFrom: " + invite.getHeader("From") + "\n" + to
                + "\nCall-ID: " + invite.getHeader("Call-id") + "\nCSeq: " + invite.getHeader("Cseq")
                + "\nContent-Type:application/sdp\n\nv=0\no=callee 1 1 IN IP4 127.0.0.1\ns=-\nc=IN IP4 127.0.0.1\nt=0 0\nm=audio 6000 RTP/AVP 8\n");
        expect("start", 5);
        server.request("ACK");

        // Hold: a re-INVITE in the same call, offering the RTP port; then the BYE takes a new CSeq.
        caller.sendEvent(new CallEventHold());
        SipRequestMessage hold = server.request("INVITE");
        assertEquals(invite.getHeader("Call-id"), hold.getHeader("Call-id"));
        // The m line's second field is the port, here the 26000 given to CallerSettings.
        assertEquals("26000", new SDPContent(hold.getContent()).getParameter("m", 1));
        caller.sendEvent(new CallEventHandUp());
        SipRequestMessage bye = server.request("BYE");
        expect("stop", 5);
        // The sequence numbers are compared as integers, taking the part of CSeq before the method
        // name.
        assertTrue(Integer.parseInt(bye.getHeader("Cseq").split(" ")[0]) > Integer.parseInt(hold.getHeader("Cseq").split(" ")[0]));
    }
}
