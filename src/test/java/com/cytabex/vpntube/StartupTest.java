/*
 * Drives the app's start-up under Robolectric: the splash screen reports each initialisation step
 * in its status text while CoreService starts, then opens the main screen. watchStatus records
 * every text the status view takes, so a test can compare the whole sequence. The inherited server
 * answers the app's API calls; the second test stops it to show that start-up still ends and is
 * run again on the next service start.
 */
package com.cytabex.vpntube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.view.CircleProgressWithText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends ServerTestBase {

    /**
     * Registers a watcher on the status TextView and returns the live list it appends to; the list
     * keeps growing after return, so it is read only after waiting.
     */
    private static List<String> watchStatus(SplashActivity splash) {
        final List<String> shown = new ArrayList<>();
        ((TextView) splash.findViewById(R.id.init_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    @Test
    public void splashInitialisesThenShowsMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The watcher is attached after setup, so a status text set during setup would not be in
        // the list.
        List<String> shown = watchStatus(splash);
        AppHost.startService(CoreService.class);
        // isFinishing is the signal that the splash has completed its work.
        AppHost.idleUntil(() -> splash.isFinishing(), 20000);

        assertEquals(List.of("Creating profile…", "Initializing…", "Fetching allowed traffic…",
                "Fetching list of servers…", "Ready"), shown);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // drawn before any ring has its text (the time ring gets none before the trial is over)
        main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        CircleProgressWithText traffic = main.findViewById(R.id.trafficCounterProgressBar);
        // The traffic ring gets its text later than the screen's setup, so the test waits for it
        // instead of reading it once.
        AppHost.idleUntil(() -> "500.0 MB".equals(traffic.getText()), 10000);
        ImageButton flag = main.findViewById(R.id.chooseServerImgBtn);
        assertEquals(R.mipmap.ic_flag_us, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("Disconnected", ((TextView) main.findViewById(R.id.selectedCountryText)).getText().toString());
        assertEquals("Start", ((Button) main.findViewById(R.id.connectVpnBtn)).getText().toString());
    }

    @Test
    public void unreachableServerStillEndsWithReady() throws Exception {
        // With the server stopped every API call fails; the finally block starts a new one and
        // stores it in the base class's field so its class-level stop still has a live server.
        server.stop();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            List<String> shown = watchStatus(splash);
            CoreService core = AppHost.startService(CoreService.class);
            AppHost.idleUntil(() -> splash.isFinishing(), 30000);
            assertEquals("Ready", shown.get(shown.size() - 1));

            // not initialised: the next start runs the initialisation again
            shown.clear();
            // Calls onStartCommand directly with a new start id (2), as a second start would, to
            // show the failed initialisation is retried from its first step.
            core.onStartCommand(CoreService.createIntent(core), 0, 2);
            AppHost.idleUntil(() -> shown.contains("Ready"), 30000);
            assertEquals("Creating profile…", shown.get(0));
        } finally {
            server = AppHost.startServer();
        }
    }
}
