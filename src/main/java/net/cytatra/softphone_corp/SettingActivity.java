/*
 * Shows the preferences from R.xml.settings and keeps each leaf preference's summary line in step
 * with its stored value. initSummary walks the whole tree on create and again on every resume,
 * while onSharedPreferenceChanged, registered only between onResume and onPause, refreshes the one
 * preference whose value changed. updatePrefSummary also fills several read-only info_ entries
 * with device details and a masked view of the stored account credentials.
 */
package net.cytatra.softphone_corp;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;

import app.global.GlobalApp;

public class SettingActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // With readAgain false, defaults from the XML are written only if they were never applied
        // before, so values the user already chose are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        initSummary(getPreferenceScreen());
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println(">>>>>>>>>>>>>>>> SettingActivity onResume");
        SharedPreferences p = getPreferenceScreen().getSharedPreferences();
        p.registerOnSharedPreferenceChangeListener(this);
        // Rebuilding every summary here covers values changed while paused, when the listener was
        // unregistered.
        initSummary(getPreferenceScreen());
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    // Use only when shared preference is loaded or restored
    private void initSummary(Preference p) {
        // Groups such as screens and categories only recurse; only leaf preferences get a summary.
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    private void updatePrefSummary(Preference p) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The type checks are independent ifs, not else-if, and the key checks follow them, so for
        // an info_ key the key-specific summary is set last and wins.
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Any edit field whose title contains "password", in any letter case, shows a fixed
            // mask instead of its text.
            if (p.getTitle().toString().toLowerCase().contains("password")) {
                p.setSummary("******");
            } else {
                p.setSummary(editTextPref.getText());
            }
        }

        if (p instanceof RingtonePreference) {
            // With no stored value the default ringtone URI is used; an empty string is what
            // RingtonePreference stores when silence is chosen.
            String ringtone = preferences.getString(p.getKey(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            String summary;
            if (ringtone.equals("")) {
                summary = "NO HAY TONO";
            } else {
                Uri uri = Uri.parse(ringtone);
                Ringtone ring = RingtoneManager.getRingtone(getBaseContext(), uri);
                // getRingtone gives null when the URI cannot be resolved, and the summary is then
                // left empty.
                if (ring == null) {
                    summary = "";
                } else {
                    summary = ring.getTitle(getBaseContext());
                }
            }
            p.setSummary(summary);
        }

        if (p instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectPref = (MultiSelectListPreference) p;
            p.setSummary(TextUtils.join(", ", multiSelectPref.getValues()));
        }

        // Every leaf preference must have a key, because getKey() is dereferenced here for each
        // one.
        if (p.getKey().equals("info_aec")) {
            if (AcousticEchoCanceler.isAvailable()) {
                p.setSummary("SI");
            } else {
                p.setSummary("NO");
            }
        }
        if (p.getKey().equals("info_android")) {
            p.setSummary(Build.VERSION.RELEASE);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            System.out.println(" " + metrics.widthPixels + " " + metrics.heightPixels);
        }
        if (p.getKey().equals("info_model")) {
            p.setSummary(Build.MODEL);
        }
        if (p.getKey().equals("info_display")) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            p.setSummary(metrics.widthPixels + " x " + metrics.heightPixels + " px, " + metrics.densityDpi + " dpi");
        }
        if (p.getKey().equals("info_username")) {
            p.setSummary(preferences.getString(GlobalApp.SHARE_PREF_USERNAME, null));
        }
        if (p.getKey().equals("info_password")) {
            String pwd = preferences.getString(GlobalApp.SHARE_PREF_PASSWORD, null);
            if (pwd != null) {
                // Shows at most two leading characters plus a fixed run of dots, so "secret"
                // becomes "se" followed by the dots and the real length is hidden; a one-character
                // password keeps that character.
                pwd = pwd.substring(0, Math.min(2, pwd.length())) + "•••••••••••••";
            }
            p.setSummary(pwd);
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes only the changed preference; the key must belong to a preference on this
        // screen, since updatePrefSummary dereferences what findPreference returns.
        Preference pref = findPreference(key);
        updatePrefSummary(pref);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SETTING", "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
