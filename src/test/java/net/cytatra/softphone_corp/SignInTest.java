/*
 * Signs in through the login screen's fields and button against SipServer. A good password must
 * register with a digest after a 401 challenge. With remember checked, the fields must be filled
 * in again on the next launch. A wrong password must end on the login screen after the server's
 * 403, and an empty field is refused in the app with a toast.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.cytatra.stubs.SipServer;

/** Sign in from the login screen against the SIP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

    /**
     * Launches a fresh activity, fills both fields and the remember box, then presses sign in
     * without waiting for anything.
     */
    private void signIn(String user, String password, boolean remember) {
        activity = host.launch();
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkBoxRemember)).setChecked(remember);
        click(R.id.buttonSignin);
    }

    @Test
    public void signInRegistersWithDigestAndRemembersTheFields() throws Exception {
        try (SipServer server = new SipServer(USER, PASSWORD, false)) {
            // What the app prints while it signs in holds no password.
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // System.out is swapped for an autoflushing buffer and restored in finally. This holds
            // even when the wait fails, so later tests print normally.
            System.setOut(new PrintStream(printed, true));
            try {
                signIn(USER, PASSWORD, true);
                host.waitFor("REGISTRADO", 15000, () -> text(R.id.textViewLog).equals("REGISTRADO"));
            } finally {
                System.setOut(out);
            }
            // The settings object does appear in the output, which shows the capture worked. The
            // password still must not appear in it.
            assertTrue(printed.toString().contains("CallerSettings{"));
            assertFalse(printed.toString().contains(PASSWORD));
            assertTrue(shown(R.id.tabhost));
            assertFalse(shown(R.id.login_view));
            String messages = server.messages();
            assertTrue(messages.contains("SIP/2.0 401 Unauthorized"));
            // The digest username is user@domain, not the bare user.
            assertTrue(messages.contains("Authorization: Digest username=\"" + USER + "@" + SipServer.DOMAIN + "\""));
            assertTrue(messages.contains("SIP/2.0 200 OK"));

            // A second launch must read back the remembered username and password.
            activity = host.launch();
            assertEquals(USER, text(R.id.editTextUsername));
            assertEquals(PASSWORD, text(R.id.editTextPassword));
        }
    }

    @Test
    public void wrongPasswordShowsTheFailureOnTheLoginScreen() throws Exception {
        try (SipServer server = new SipServer(USER, PASSWORD, false)) {
            signIn(USER, "otra", false);
            host.waitFor("the failure", 15000, () -> text(R.id.textViewLoginMessage).startsWith("REVISA TU USUARIO"));
            assertTrue(server.messages().contains("SIP/2.0 403 Forbidden"));
            assertTrue(shown(R.id.login_view));
            assertTrue(shown(R.id.buttonSignin));
        }
    }

    @Test
    public void emptyFieldAsksForBoth() {
        // No server is opened here: the empty field is caught before any network work starts.
        signIn(USER, "", false);
        assertEquals("DEBE INGRESAR USUARIO Y PASSWORD", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.buttonSignin));
    }
}
