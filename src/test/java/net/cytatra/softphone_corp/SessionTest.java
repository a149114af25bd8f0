/*
 * Covers two ways a session ends. The call-us button signs in with a fixed account and dials the
 * support number. When SipServer hangs up, the app must return to the login screen with the stored
 * account erased. The logout menu entry must do the same from a signed-in start.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cytatra.stubs.SipServer;

/** The call-us button, and logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTest {

    @Test
    public void callUsSignsInCallsAndLogsOutWhenTheCallEnds() throws Exception {
        // No fields are filled in, so the button has to sign in with an account this server
        // accepts.
        try (SipServer server = new SipServer("+5700000000", "PASSWORD_PLACEHOLDER", false)) {
            activity = host.launch();
            click(R.id.buttonCallUs);
            host.waitFor("the conversation", 15000, () -> shown(R.id.ibMic));
            assertEquals("5550000", text(R.id.tvDialDtsNumber));
            // The support line hangs up by itself (the stand-in's BYE, 8 s after its answer).
            host.waitFor("the login screen", 15000, () -> shown(R.id.login_view));
            assertTrue(server.messages().contains("INVITE sip:5550000@" + SipServer.DOMAIN));
            assertTrue(server.messages().contains("BYE sip:app@"));
            // Still logged out after the re-register that the call's end schedules (3 s).
            host.runFor(5000);
            assertTrue(shown(R.id.login_view));
            // The default of true makes this check fail if IS_LOGIN were removed rather than set
            // to false.
            assertFalse(preferences.getBoolean("IS_LOGIN", true));
            assertNull(preferences.getString("accountUsername", null));
            assertNull(preferences.getString("accountPassword", null));
        }
    }

    @Test
    public void logoutClearsTheAccountAndShowsTheLoginScreen() throws Exception {
        try (SipServer server = new SipServer(USER, PASSWORD, false)) {
            startSignedIn();
            shadowOf(activity).clickMenuItem(R.id.action_logout);
            host.pump();
            // The spaces around the text are part of the status string that the app shows.
            assertEquals(" NO REGISTRADO ", text(R.id.textViewLog));
            assertTrue(shown(R.id.login_view));
            assertFalse(shown(R.id.tabhost));
            assertNull(preferences.getString("accountUsername", null));
            assertNull(preferences.getString("accountPassword", null));
        }
    }
}
