/*
 * A base for the whole-app Robolectric tests: each test gets a fresh AndroidHost and a listener
 * that collects the audio played, and helpers sign in, dial, and read or press views by id on the
 * current activity. host.stop runs after every test.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import net.cytatra.stubs.AndroidHost;

/** What the tests of the whole app share: the device, its earpiece, and the account. */
abstract class AppTest {

    static final String USER = "+5712345678";
    static final String PASSWORD = "clave";

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /** The samples that the app has written to its AudioTrack. */
    final List<Short> heard = Collections.synchronizedList(new ArrayList<Short>());
    AndroidHost host;
    MainActivity activity;

    @Before
    public void device() throws Exception {
        host = new AndroidHost();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            // Rebuilds 16-bit samples from little-endian byte pairs and ignores a trailing odd
            // byte; for example, 0xF0 0x03 gives 1008.
            for (int i = 0; i + 1 < audio.length; i += 2) {
                heard.add((short) ((audio[i] & 0xFF) | (audio[i + 1] << 8)));
            }
        });
    }

    @After
    public void off() {
        host.stop();
    }

    /** Starts the app with the account that the user signed in with before, and waits for it to register. */
    void startSignedIn() {
        // commit writes synchronously, so the settings are in place before launch reads them.
        preferences.edit().putString("accountUsername", USER).putString("accountPassword", PASSWORD)
                .putBoolean("IS_LOGIN", true).commit();
        activity = host.launch();
        // Registration counts as done once the status line reads REGISTRADO, with up to 10 s
        // allowed.
        host.waitFor("REGISTRADO", 10000, () -> text(R.id.textViewLog).equals("REGISTRADO"));
    }

    /** Dials 5551234, which the stand-in answers after ringing. */
    void dialAndWaitForTheAnswer() {
        click(R.id.b5, R.id.b5, R.id.b5, R.id.b1, R.id.b2, R.id.b3, R.id.b4);
        // Checks that every key press added its digit before the call is placed.
        assertEquals("5551234", text(R.id.tvDialDtsNumber));
        click(R.id.ibCall);
        host.waitFor("LLAMANDO...", 5000, () -> text(R.id.tvDialCallingCron).equals("LLAMANDO..."));
        // The microphone button showing is taken as the sign that the call was answered.
        host.waitFor("the conversation", 10000, () -> shown(R.id.ibMic));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    void click(int... ids) {
        for (int id : ids) {
            // The clicks run in the order given, as taps on the device would.
            activity.findViewById(id).performClick();
        }
    }
}
