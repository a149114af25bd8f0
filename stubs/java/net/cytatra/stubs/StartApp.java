package net.cytatra.stubs;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.cytatra.softphone_corp.MainActivity;
import net.cytatra.softphone_corp.R;

/**
 * The start, not a test: taps the app's icon under Robolectric, with the SIP server stand-in
 * running (for the call-us account), for -Dseconds (10), then prints the status line and writes
 * the window to -Dpng (target/screen.png).
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (SipServer server = new SipServer("+5700000000", "PASSWORD_PLACEHOLDER", false)) {
            AndroidHost host = new AndroidHost();
            MainActivity activity = host.launch();
            host.runFor(1000L * Integer.getInteger("seconds", 10));
            System.out.println("STATUS: " + ((TextView) activity.findViewById(R.id.textViewLog)).getText());
            File png = new File(System.getProperty("png", "target/screen.png"));
            host.screenshot(png);
            System.out.println("SCREEN: " + png.getAbsolutePath());
            host.stop();
        }
    }
}
