/*
 * Runs the app under Robolectric from SplashActivity to MainActivity against a local API server
 * and prints what it shows. It echoes each splash status text, runs the core service until the
 * splash finishes, and builds the main screen from the intent the splash started. It then prints
 * the country, state, remaining traffic and button text, and stops the server in the finally block
 * whatever happens.
 */
package com.cytabex.vpntube;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.stubs.ApiServer;
import com.cytabex.vpntube.view.CircleProgressWithText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The README's start command (not a test): runs the app in Robolectric from its launcher
 * activity, with the API stand-in up, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        ApiServer server = AppHost.startServer();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            System.out.println("[splash] started");
            ((TextView) splash.findViewById(R.id.init_status)).addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    System.out.println("[splash] " + s);
                }
            });
            // The splash finishing is the sign that it has started the main screen.
            AppHost.startService(CoreService.class);
            AppHost.idleUntil(() -> splash.isFinishing(), 30000);

            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
            CircleProgressWithText traffic = main.findViewById(R.id.trafficCounterProgressBar);
            // Any text on the ring means the traffic data arrived; no particular value is
            // required.
            AppHost.idleUntil(() -> traffic.getText() != null, 15000);
            Button connect = main.findViewById(R.id.connectVpnBtn);
            Resources resources = main.getResources();
            int flag = Shadows.shadowOf(((android.widget.ImageButton) main.findViewById(R.id.chooseServerImgBtn)).getDrawable()).getCreatedFromResId();
            // Takes the country code from the flag's resource name, for example ic_flag_de gives
            // "de", and looks up the string country_de. If that string is missing, getIdentifier
            // returns 0 and getString throws.
            String code = resources.getResourceEntryName(flag).replace("ic_flag_", "");
            System.out.println("[main] country: " + resources.getString(resources.getIdentifier("country_" + code, "string", main.getPackageName()))
                    + " (flag " + resources.getResourceEntryName(flag) + ")");
            System.out.println("[main] state: " + ((TextView) main.findViewById(R.id.selectedCountryText)).getText());
            System.out.println("[main] remaining traffic: " + traffic.getText());
            System.out.println("[main] button: " + connect.getText());
        } finally {
            server.stop();
        }
    }
}
