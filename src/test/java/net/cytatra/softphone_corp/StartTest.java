package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import net.cytatra.stubs.AndroidHost;

/** Job 1: the icon starts MainActivity, which starts and binds SoftphoneService. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void iconShowsLoginScreenWithServiceBoundInNoCall() throws Exception {
        AndroidHost host = new AndroidHost();
        MainActivity activity = host.launch();
        host.waitFor("the service's state", 5000, () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals(" > NO_CALL")));
        assertNotNull(activity.service);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabhost).getVisibility());
        host.stop();
    }

    @Test
    public void iconShowsTabsWhenLoggedIn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("IS_LOGIN", true).commit();
        AndroidHost host = new AndroidHost();
        MainActivity activity = host.launch();
        assertEquals(View.GONE, activity.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabhost).getVisibility());
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        host.stop();
    }
}
