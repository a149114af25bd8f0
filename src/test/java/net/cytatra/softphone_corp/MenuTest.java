/*
 * Opens the two menu entries on a signed-in app. The settings test catches the Intent that
 * MainActivity starts and builds SettingActivity from it with Robolectric. It reads the preference
 * summaries, then edits the host to see its summary follow. The about test reads the latest
 * AlertDialog's title, logo, version line and credits.
 */
package net.cytatra.softphone_corp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen and the about dialog, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest {

    @Test
    public void settingsShowTheirSummaries() {
        // Stored before launch, so the activity opens on the tabs and the settings read this
        // account.
        preferences.edit().putString("accountUsername", USER).putString("accountPassword", PASSWORD)
                .putBoolean("IS_LOGIN", true).commit();
        activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        host.pump();
        // Read after host.pump so the start from the menu is recorded. The last entry in the list
        // is the newest.
        Intent intent = host.otherActivityStarts.get(host.otherActivityStarts.size() - 1);
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so the preferences and their
        // summaries exist before they are read. The pause, stop and destroy at the end wind it
        // down again.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        SettingActivity settings = controller.get();

        assertNotNull(settings.findPreference("accountRingtone").getSummary());
        assertTrue(((CheckBoxPreference) settings.findPreference("accountVibrate")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("accountAutorun")).isChecked());
        assertEquals("127.0.0.1", settings.findPreference("accountHost").getSummary());
        assertEquals("NO", settings.findPreference("info_aec").getSummary());
        assertEquals(Build.VERSION.RELEASE, settings.findPreference("info_android").getSummary());
        assertEquals(Build.MODEL, settings.findPreference("info_model").getSummary());
        assertTrue(settings.findPreference("info_display").getSummary().toString().matches("\\d+ x \\d+ px, \\d+ dpi"));
        assertEquals(USER, settings.findPreference("info_username").getSummary());
        assertEquals("cl•••••••••••••", settings.findPreference("info_password").getSummary());

        ((EditTextPreference) settings.findPreference("accountHost")).setText("sip.example.org");
        // Setting the text through the preference must update the summary at once, without
        // reopening the screen.
        assertEquals("sip.example.org", settings.findPreference("accountHost").getSummary());
        controller.pause().stop().destroy();
    }

    @Test
    public void aboutShowsLogoNameVersionAndCredits() {
        preferences.edit().putBoolean("IS_LOGIN", true).commit();
        activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The dialog is read straight after the click, with no pump in between, so it has to be
        // shown synchronously.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acerca de", shadowOf(about).getTitle().toString());
        assertNotNull(((ImageView) about.findViewById(R.id.about_app_logo)).getDrawable());
        assertEquals("Acme - Teléfono Virtual Corp.\nVersión 1.2.4 [25-May-2018]",
                ((TextView) about.findViewById(R.id.about_app_info)).getText().toString());
        // The year comes from the clock, so this check holds whatever year the test runs in.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Cytatra. Todos los derechos reservados.",
                ((TextView) about.findViewById(R.id.about_credits)).getText().toString());
    }
}
