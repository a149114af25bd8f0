/*
 * Plays the Android system only in part: the main looper, started services and activity starts
 * advance only when pump or waitFor is called, while on a device the system runs them on its own.
 */
package net.cytatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import net.cytatra.service.SoftphoneService;
import net.cytatra.softphone_corp.MainActivity;

/**
 * Host glue, not part of the app: plays the Android system's part for the app under Robolectric,
 * as a device does when the user taps the icon. It grants the manifest's permissions, registers
 * the stand-ins for the contacts and call-log providers, reports the Wi-Fi address as 127.0.0.1,
 * writes the account's server host (accountHost) as this machine, gives the device a microphone
 * that delivers its samples in real time, a vibrator and a player for its sounds, creates
 * SoftphoneService for the app's startService (onStartCommand with the app's own intent) and
 * hands its binder to bindService, delivers the activity starts that the service asks for
 * (newIntent to the open MainActivity), and keeps the main looper running. The start (StartApp)
 * and the tests use it alike.
 */
public class AndroidHost {

    public static final String LOCALHOST = "127.0.0.1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<SoftphoneService> serviceController;
    private ActivityController<MainActivity> activityController;
    private int startId;
    /** The activity starts that are not the app's own MainActivity, in order, for whoever asks. */
    public final List<Intent> otherActivityStarts = new ArrayList<>();
    /** What the microphone hears, played over and over; silence when null. */
    public static volatile short[] microphone;

    public AndroidHost() throws Exception {
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        setWifiAddress(LOCALHOST);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accountHost", LOCALHOST).commit();
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        // The device can play any sound, its ringtone among them (as a 3 s clip).
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every sound source reports 3000 ms here, whatever it holds, while Android's
                // MediaPlayer reports the duration of the source itself.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // 8000 samples a second: a read returns when its samples have been "heard".
                pause(size / 8);
                short[] signal = microphone;
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = signal == null ? 0 : signal[position++ % signal.length];
                }
                return size;
            }
        });

        serviceController = Robolectric.buildService(SoftphoneService.class).create();
        // onBind gets null here and its one binder serves every bind, while Android passes onBind
        // the intent used to bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoftphoneService.class),
                serviceController.get().onBind(null));
    }

    /** Taps the launcher icon. */
    public MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pump();
        return activityController.get();
    }

    /** The user leaves the app (home). */
    public void leave() {
        activityController.pause().stop();
        pump();
    }

    /** The user comes back to the app that was left. */
    public void comeBack() {
        activityController.restart().start().resume();
        pump();
    }

    /** Turns the device: the system recreates MainActivity from its saved state. */
    public MainActivity rotate() {
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        activityController.configurationChange(config).visible();
        pump();
        return activityController.get();
    }

    public SoftphoneService service() {
        return serviceController.get();
    }

    public void setWifiAddress(String address) throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Delivers the service and activity starts made so far and runs what waits on the main looper. */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            serviceController.get().onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (activityController != null && component != null
                    && component.getClassName().equals(MainActivity.class.getName())) {
                // singleTask: the open (resumed) MainActivity is paused, gets the intent, and resumes.
                activityController.pause().newIntent(intent).resume();
            } else {
                otherActivityStarts.add(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the device running until the condition holds; fails after timeoutMillis. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("the time", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    /** Sleeps in real time (Robolectric's SystemClock.sleep only moves its own clock). */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes the window as a PNG (needs @GraphicsMode(NATIVE)). */
    public void screenshot(File file) throws IOException {
        View window = activityController.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Closes the app as the system would, and stops the service's SIP client and retry loop so
     * that none of them reaches the next server stand-in.
     */
    public void stop() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        service().stopService();
        if (activityController != null) {
            activityController.pause().stop().destroy();
        }
        serviceController.destroy();
        microphone = null;
    }
}
