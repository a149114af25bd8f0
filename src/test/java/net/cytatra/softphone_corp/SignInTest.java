package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.cytatra.stubs.AndroidHost;
import net.cytatra.stubs.SipServer;

/** Job 2: sign in from the login screen against the SIP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static void signIn(MainActivity activity, String user, String password, boolean remember) {
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkBoxRemember)).setChecked(remember);
        activity.findViewById(R.id.buttonSignin).performClick();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInRegistersWithDigestAndRemembersTheFields() throws Exception {
        try (SipServer server = new SipServer("+5712345678", "clave", false)) {
            AndroidHost host = new AndroidHost();
            MainActivity activity = host.launch();
            signIn(activity, "+5712345678", "clave", true);
            host.waitFor("REGISTRADO", 15000, () -> text(activity, R.id.textViewLog).equals("REGISTRADO"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tabhost).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.login_view).getVisibility());
            String messages = server.messages();
            assertTrue(messages.contains("SIP/2.0 401 Unauthorized"));
            assertTrue(messages.contains("Authorization: Digest username=\"+5712345678@" + SipServer.DOMAIN + "\""));
            assertTrue(messages.contains("SIP/2.0 200 OK"));

            MainActivity next = host.launch();
            assertEquals("+5712345678", text(next, R.id.editTextUsername));
            assertEquals("clave", text(next, R.id.editTextPassword));
            host.stop();
        }
    }

    @Test
    public void wrongPasswordShowsTheFailureOnTheLoginScreen() throws Exception {
        try (SipServer server = new SipServer("+5712345678", "clave", false)) {
            AndroidHost host = new AndroidHost();
            MainActivity activity = host.launch();
            signIn(activity, "+5712345678", "otra", false);
            host.waitFor("the failure", 15000, () -> text(activity, R.id.textViewLoginMessage).startsWith("REVISA TU USUARIO"));
            assertTrue(server.messages().contains("SIP/2.0 403 Forbidden"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSignin).getVisibility());
            host.stop();
        }
    }

    @Test
    public void emptyFieldAsksForBoth() throws Exception {
        AndroidHost host = new AndroidHost();
        MainActivity activity = host.launch();
        signIn(activity, "+5712345678", "", false);
        assertEquals("DEBE INGRESAR USUARIO Y PASSWORD", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonSignin).getVisibility());
        host.stop();
    }
}
