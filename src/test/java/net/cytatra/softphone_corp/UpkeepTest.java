/*
 * Runs the real SoftphoneService against SipPeer and scripts the server side step by step. In
 * order, it checks a refused registration retried about 5 s later on a new Call-ID without new
 * threads. It then checks replies to OPTIONS and NOTIFY, and a digest renewal after a cancelled
 * call. Last come a fresh registration when the Wi-Fi address changes and the address chosen when
 * Wi-Fi reports 0.0.0.0. Each step reads the app's next message, so the order of messages is part
 * of what is tested.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cytatra.service.SoftphoneService;
import net.cytatra.sip.SipRequestMessage;
import net.cytatra.sip.SipResponseMessage;

/** The service's upkeep of the registration, against the test's own SIP peer. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest extends AppTest {

    /**
     * The SDP offers payload 8 on port 6000. Its \n line ends become CRLF in send.
     */
    private static final String SDP = "v=0\no=caller 1 1 IN IP4 127.0.0.1\ns=-\nc=IN IP4 127.0.0.1\nt=0 0\n"
            + "m=audio 6000 RTP/AVP 8\n";

    /**
     * Builds a request to the app's port. callId also serves as the branch suffix and the From
     * tag, so each dialog's lines stay distinct.
     */
    private static String request(String method, int port, String callId, String extra) {
        return method + " sip:app@127.0.0.1:" + port + " SIP/2.0\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK" + callId + "\n"
                + "From: <sip:5551234@127.0.0.1:5060>;tag=" + callId + "\n"
                + "To: <sip:app@127.0.0.1:" + port + ">\n"
                + "Call-ID: " + callId + "\n"
                + "CSeq: 1 " + method + "\n" + extra;
    }

    /** The threads of the tests before this one. */
    private final Set<Thread> earlier = Thread.getAllStackTraces().keySet();

    /** The threads that run this test's service's own loops. */
    private long serviceThreads() {
        // Counts the new threads whose stack holds a frame of a nested class of SoftphoneService,
        // that is, a class name starting with SoftphoneService$.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> !earlier.contains(thread.getKey())
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(SoftphoneService.class.getName() + "$"))).count();
    }

    @Test
    public void registrationIsRetriedAnsweredRenewedAndRestarted() throws Exception {
        preferences.edit().putString("accountUsername", USER).putString("accountPassword", PASSWORD).commit();
        try (SipPeer server = new SipPeer()) {
            host.launch();

            // Refused: the service tries again 5 s later, on a new Call-ID, and polls the network
            // with the thread that it has.
            SipRequestMessage refused = server.register(403, "Forbidden");
            long refusedAt = System.currentTimeMillis();
            long threads = serviceThreads();
            SipRequestMessage registered = server.register(200, "OK");
            // The same count before and after the retry shows that the wait added no thread.
            assertEquals(threads, serviceThreads());
            // At least 4 s must pass between the 403 and the retried REGISTER, which leaves slack
            // around the 5 s delay.
            assertTrue(System.currentTimeMillis() - refusedAt >= 4000);
            assertNotEquals(refused.getHeader("Call-ID"), registered.getHeader("Call-ID"));
            int port = server.appPort();

            server.send(request("OPTIONS", port, "opt1", "Content-Length: 0\n\n"));
            SipResponseMessage options = server.response(200);
            assertEquals("1 OPTIONS", options.getHeader("CSeq"));
            assertTrue(options.getHeader("Allow").contains("INVITE"));
            server.send(request("NOTIFY", port, "not1", "Event: message-summary\nContent-Length: 0\n\n"));
            assertEquals("1 NOTIFY", server.response(200).getHeader("CSeq"));

            // A call that the caller gives up: 3 s after it, a REGISTER with the stored nonce.
            server.send(request("INVITE", port, "inv1", "Content-Type: application/sdp\nContent-Length: "
                    + SDP.replace("\n", "\r\n").length() + "\n\n" + SDP));
            server.response(100);
            server.response(180);
            server.send(request("CANCEL", port, "inv1", "Content-Length: 0\n\n"));
            assertEquals("1 CANCEL", server.response(200).getHeader("CSeq"));
            SipRequestMessage renewal = server.request("REGISTER");
            assertNotNull(renewal.getHeader("Authorization"));
            // The renewal carries the accepted registration's Call-ID, so it continues that
            // registration instead of starting a new one.
            assertEquals(registered.getHeader("Call-ID"), renewal.getHeader("Call-ID"));

            // A new local address: a new SIP client registers from it.
            host.setWifiAddress("127.0.0.2");
            SipRequestMessage restarted = server.request("REGISTER");
            assertTrue(restarted.getHeader("Via").startsWith("SIP/2.0/UDP 127.0.0.2:"));
            // No Authorization header here: the new client starts without a challenge.
            assertNull(restarted.getHeader("Authorization"));

            // Wi-Fi on but not connected (address 0): the address is another interface's, if any.
            host.setWifiAddress("0.0.0.0");
            NetworkSettings mobile = host.service().getNewNetworkSettings();
            // The working address is put back right after the read.
            host.setWifiAddress("127.0.0.2");
            assertTrue(mobile == null || !mobile.getLocalIpAddress().isAnyLocalAddress());
        }
    }
}
