/*
 * Launches MainActivity with and without the IS_LOGIN flag and checks which screen shows. Without
 * it, the test waits up to 5 s for the MainActivity log line reporting NO_CALL, then expects a
 * bound service and the login view. With it, the tabs and the toolbar must show instead.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The icon starts MainActivity, which starts and binds SoftphoneService. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void iconShowsLoginScreenWithServiceBoundInNoCall() {
        activity = host.launch();
        host.waitFor("the service's state", 5000, () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.msg.equals(" > NO_CALL")));
        assertNotNull(activity.service);
        assertTrue(shown(R.id.login_view));
        // GONE, not just invisible, so the tab host takes no space beside the login view.
        assertEquals(View.GONE, activity.findViewById(R.id.tabhost).getVisibility());
    }

    @Test
    public void iconShowsTabsWhenLoggedIn() {
        preferences.edit().putBoolean("IS_LOGIN", true).commit();
        activity = host.launch();
        assertFalse(shown(R.id.login_view));
        assertTrue(shown(R.id.tabhost));
        assertTrue(shown(R.id.toolbar));
    }
}
