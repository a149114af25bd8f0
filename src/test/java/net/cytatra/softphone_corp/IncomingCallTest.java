/*
 * Drives three incoming calls from SipServer through the app's incoming screen and checks how each
 * one ends. The first is answered and its RTP echo heard, the second is rejected with a 488, and
 * the third rings until the server cancels it. ring and waitForTheEnd bracket every call, so each
 * call starts from a registered dial pad. The call log is then read newest first and must hold the
 * three calls in reverse order.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Vibrator;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cytatra.stubs.SipServer;

/** Calls from the stand-in's caller, answered, rejected and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends AppTest {

    /**
     * Starts a call from the server and waits up to 5 s for the incoming screen. It then checks
     * the caller's number and that the phone vibrates, so each later step begins on a ringing
     * screen.
     */
    private void ring(SipServer server) throws Exception {
        server.callApp();
        host.waitFor("the incoming screen", 5000, () -> shown(R.id.lyIncoming));
        assertEquals("5551234", text(R.id.tvIncomingDtsNumber));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        host.waitFor("the vibration", 2000, () -> shadowOf(vibrator).isVibrating());
    }

    /** Waits for the end of the call, then for the registration that follows it. */
    private void waitForTheEnd() {
        host.waitFor("the dial pad", 10000, () -> shown(R.id.ibCall));
        // Waiting for REGISTRADO as well as the dial pad makes every call in this test start from
        // the registered state.
        host.waitFor("REGISTRADO", 10000, () -> text(R.id.textViewLog).equals("REGISTRADO"));
    }

    @Test
    public void callsAreAnsweredRejectedOrCancelledAndLogged() throws Exception {
        try (SipServer server = new SipServer(USER, PASSWORD, true)) {
            startSignedIn();

            ring(server);
            click(R.id.ibIncomingAnswer);
            host.waitFor("the conversation", 5000, () -> shown(R.id.ibMic));
            // At least 800 entries in heard show that the echo carries audio. The rtpmap line
            // shows the offer used payload type 8.
            host.waitFor("the echo", 5000, () -> heard.size() >= 800);
            assertTrue(server.messages().contains("a=rtpmap:8 PCMA/8000"));
            click(R.id.ibHangup);
            waitForTheEnd();

            ring(server);
            click(R.id.ibIncomingHangup);
            host.waitFor("the rejection", 5000, () -> text(R.id.textViewLog).equals("LLAMADA RECHAZADA 5551234"));
            assertTrue(server.messages().contains("SIP/2.0 488 Not Acceptable Here"));
            waitForTheEnd();

            ring(server);
            // No button is pressed here: the server cancels the unanswered call, which must end
            // with a missed-call notification.
            waitForTheEnd();
            assertTrue(server.messages().contains("CANCEL sip:app@"));
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification missed = shadowOf(notifications).getNotification(123);
            assertEquals("Llamada Perdida " + USER, missed.extras.getString(Notification.EXTRA_TITLE));

            // With _id DESC the newest row comes first. The cancelled and the rejected calls are
            // logged as missed, and the answered one as incoming.
            int[] types = {CallLog.Calls.MISSED_TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.INCOMING_TYPE};
            Cursor calls = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "_id DESC");
            for (int type : types) {
                assertTrue(calls.moveToNext());
                assertEquals("5551234", calls.getString(calls.getColumnIndex(CallLog.Calls.NUMBER)));
                assertEquals(type, calls.getInt(calls.getColumnIndex(CallLog.Calls.TYPE)));
            }
            calls.close();
        }
    }
}
