package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.cytatra.stubs.AndroidHost;
import net.cytatra.stubs.SipServer;

/** Jobs 3 and 12: the call-us button, and logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void callUsSignsInCallsAndLogsOutWhenTheCallEnds() throws Exception {
        try (SipServer server = new SipServer("+5700000000", "PASSWORD_PLACEHOLDER", false)) {
            AndroidHost host = new AndroidHost();
            MainActivity activity = host.launch();
            activity.findViewById(R.id.buttonCallUs).performClick();
            host.waitFor("the conversation", 15000, () -> activity.findViewById(R.id.ibMic).isShown());
            assertEquals("5550000", ((TextView) activity.findViewById(R.id.tvDialDtsNumber)).getText().toString());
            activity.findViewById(R.id.ibHangup).performClick();
            host.waitFor("the login screen", 10000, () -> activity.findViewById(R.id.login_view).isShown());
            assertTrue(server.messages().contains("INVITE sip:5550000@" + SipServer.DOMAIN));
            assertTrue(server.messages().contains("BYE sip:5550000@" + SipServer.DOMAIN));
            assertNull(preferences.getString("accountUsername", null));
            host.stop();
        }
    }

    @Test
    public void logoutClearsTheAccountAndShowsTheLoginScreen() throws Exception {
        try (SipServer server = new SipServer("+5712345678", "clave", false)) {
            preferences.edit().putString("accountUsername", "+5712345678").putString("accountPassword", "clave")
                    .putBoolean("IS_LOGIN", true).commit();
            AndroidHost host = new AndroidHost();
            MainActivity activity = host.launch();
            TextView status = activity.findViewById(R.id.textViewLog);
            host.waitFor("REGISTRADO", 10000, () -> status.getText().toString().equals("REGISTRADO"));
            shadowOf(activity).clickMenuItem(R.id.action_logout);
            host.pump();
            assertEquals(" NO REGISTRADO ", status.getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.tabhost).getVisibility());
            assertNull(preferences.getString("accountUsername", null));
            assertNull(preferences.getString("accountPassword", null));
            host.stop();
        }
    }
}
