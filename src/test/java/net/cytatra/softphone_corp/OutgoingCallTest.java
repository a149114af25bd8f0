/*
 * Places calls to SipServer, which answers and echoes the RTP back, and checks what the user sees
 * and hears. The first test dials 5551234 and follows the call as the app is left, resumed and
 * rotated. It then checks the timer, the hangup and the call log. The second test toggles the
 * speaker and mute through AudioManager and sends a digit whose tone must come back in the echo.
 * Both read the shared heard list only while holding its lock.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.cytatra.stubs.AndroidHost;
import net.cytatra.stubs.SipServer;
import net.cytatra.voip.caller.ToneGeneratorBytes;

/** A dialled call, answered by the stand-in, whose RTP echo comes back. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends AppTest {

    @Test
    public void dialledCallCarriesAudioBothWaysAndIsLogged() throws Exception {
        try (SipServer server = new SipServer(USER, PASSWORD, false)) {
            // Every microphone sample is 1000, so each echoed sample can be predicted after A-law
            // coding.
            AndroidHost.microphone = new short[]{1000};
            startSignedIn();
            // The keys 5, 5, 5, 1, 2, 3, 4 build 5551234 before the call button is pressed. The
            // BYE and the call log later check for that same number.
            click(R.id.b5, R.id.b5, R.id.b5, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.ibCall);
            host.waitFor("LLAMANDO...", 5000, () -> text(R.id.tvDialCallingCron).equals("LLAMANDO..."));
            // Left while it rings and back once it is answered: one timer, at the clock's pace.
            host.leave();
            host.waitFor("the answer", 10000, () -> text(R.id.textViewLog).equals("CONVERSANDO"));
            long answered = System.currentTimeMillis();
            host.comeBack();
            assertTrue(shown(R.id.ibMic));
            // The microphone's 1000 comes back through the echo as A-law's 1008.
            host.waitFor("the echo", 5000, () -> heard.size() >= 1600);
            // Locked while it is copied, because samples can still arrive during the copy.
            synchronized (heard) {
                assertEquals(Collections.singleton((short) 1008), new HashSet<>(heard));
            }
            host.waitFor("the timer", 3000, () -> text(R.id.tvDialCallingCron).equals("00:00:01"));
            host.runFor(2000);
            // The timer text has the form 00:00:SS, so the seconds start at index 6.
            long shown = Long.parseLong(text(R.id.tvDialCallingCron).substring(6));
            // The shown count may run at most one second ahead of real time since the answer. For
            // example, about 3 s after the answer, two timers running together would show around 6
            // and fail.
            assertTrue(shown + " s", shown <= (System.currentTimeMillis() - answered) / 1000 + 1);
            // Turned, the screen still shows the number.
            activity = host.rotate();
            assertEquals("5551234", text(R.id.tvDialCallingName));
            click(R.id.ibHangup);
            host.waitFor("the dial pad", 5000, () -> shown(R.id.ibCall));
            assertTrue(server.messages().contains("BYE sip:5551234@" + SipServer.DOMAIN));
            // Pressing call with no number shows a toast instead of dialling.
            click(R.id.ibCall);
            assertEquals("INGRESE UN NUMERO", ShadowToast.getTextOfLatestToast());

            Cursor calls = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            assertTrue(calls.moveToFirst());
            assertEquals("5551234", calls.getString(calls.getColumnIndex(CallLog.Calls.NUMBER)));
            assertEquals(CallLog.Calls.OUTGOING_TYPE, calls.getInt(calls.getColumnIndex(CallLog.Calls.TYPE)));
            // The duration is at least 1 s, since the call lasted more than three seconds after
            // the answer.
            assertTrue(calls.getInt(calls.getColumnIndex(CallLog.Calls.DURATION)) >= 1);
            calls.close();
        }
    }

    @Test
    public void speakerMuteAndDigitsDuringTheCall() throws Exception {
        try (SipServer server = new SipServer(USER, PASSWORD, false)) {
            startSignedIn();
            dialAndWaitForTheAnswer();
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            click(R.id.ibSpeaker);
            assertTrue(audio.isSpeakerphoneOn());
            click(R.id.ibSpeaker);
            assertFalse(audio.isSpeakerphoneOn());
            click(R.id.ibMic);
            assertTrue(audio.isMicrophoneMute());
            click(R.id.ibMic);
            assertFalse(audio.isMicrophoneMute());

            // The digit goes in band: its tone comes back in a packet of the echo.
            short[] tone = new short[8000];
            ToneGeneratorBytes.generateTone(tone, 0, 8000, 1, ToneGeneratorBytes.Tone.DTMF_5);
            // The first 160 samples form one 20 ms frame (160 / 8000). Each is passed through
            // A-law and back, as the echo carries it, so the sublist can match exactly.
            List<Short> frame = new ArrayList<>();
            for (int i = 0; i < 160; i++) {
                frame.add(CallMediaManager.aLawToLinear(CallMediaManager.linearToALaw(tone[i])));
            }
            click(R.id.b5);
            host.waitFor("the tone in the echo", 5000, () -> {
                synchronized (heard) {
                    return Collections.indexOfSubList(heard, frame) >= 0;
                }
            });
            // Muted when the call ends: the microphone is on again for the next one.
            click(R.id.ibMic);
            click(R.id.ibHangup);
            host.waitFor("the dial pad", 5000, () -> shown(R.id.ibCall));
            assertFalse(audio.isMicrophoneMute());
        }
    }
}
