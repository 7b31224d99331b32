/*
 * Robolectric tests of the main screen, run against the API server held in the inherited `server`
 * field, whose app settings each test can change. Most tests call startMain, which starts and
 * waits for the core service once per test and then builds a MainActivity and waits for its
 * traffic ring to fill. The tests then drive the server chooser, menu, settings, start-up dialogs
 * and ad flow, and check started intents, services, toasts, logs, prefs and the clipboard. The
 * @After method resets the server settings and the ConnectionStateManager singleton that tests
 * change. Tests that stop the server restart it in a finally block and reassign the field.
 */
package com.cytabex.vpntube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.core.ConnectionStateManager;
import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.core.VPNService;
import com.cytabex.vpntube.stubs.ApiServer;
import com.cytabex.vpntube.util.InstallationId;
import com.cytabex.vpntube.view.CircleProgressWithText;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {
    /**
     * Robolectric's application context, used for prefs, services, broadcasts and system services
     * in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so this starts false in every test and
     * only spares a second startMain in the same test from starting the core again.
     */
    private boolean coreStarted;
    /**
     * Resets every server setting that a test here may change, plus the shared connection state
     * that stopAdShownWhenServerAsks sets to CONNECTING, so neither carries into the next test.
     */
    @After
    public void restoreSettings() {
        server.setAppSetting("showEulaAtStart", new JsonPrimitive(false));
        server.setAppSetting("minSupportedVersion", new JsonPrimitive(26));
        server.setAppSetting("showAdOnStartApp", new JsonPrimitive(false));
        server.setAppSetting("showAdOnStopVpn", new JsonPrimitive(false));
        ConnectionStateManager.getInstance().setState(ConnectionStateManager.ConnectionStatus.DISCONNECTED);
    }

    /** The server changes a setting and a new cache version; the app loads its settings again. */
    private void serverSetting(String name, Object value) {
        // Only Boolean or Number values work; any other type fails the cast with a
        // ClassCastException. For example, true becomes JsonPrimitive(true) and 27 (an Integer)
        // becomes a numeric primitive.
        server.setAppSetting(name, value instanceof Boolean ? new JsonPrimitive((Boolean) value) : new JsonPrimitive((Number) value));
        // nanoTime gives a different version string on each call, so two changes in one test never
        // share a version.
        server.setCacheVersion(String.valueOf(System.nanoTime()));
        ApiFactory.initialize(app);
    }

    /** Starts and initialises CoreService, as the splash screen has it done. */
    private void startCore() throws Exception {
        AtomicBoolean ready = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // compareAndSet(false, …) latches: once a ready status has been seen, a later
                // broadcast with another status cannot turn the flag back to false. A missing
                // extra reads as 0.
                ready.compareAndSet(false, SplashActivity.STATUS_READY.equals(intent.getIntExtra(CoreService.EXTRA_INIT_STATUS, 0)));
            }
        }, new IntentFilter(CoreService.ACTION_INIT_STATUS_CHANGED));
        // In Robolectric, startService only records the intent; the service does not run until
        // AppHost.startService is called for its class.
        app.startService(CoreService.createIntent(app));
        AppHost.startService(CoreService.class);
        // The receiver was registered before the start so that an early ready broadcast is not
        // missed; the wait gives up after the 20000 limit.
        AppHost.idleUntil(ready::get, 20000);
        coreStarted = true;
    }

    /** Shows the main screen (after starting the core once) and waits for its traffic ring. */
    private MainActivity startMain() throws Exception {
        // A second or third startMain in one test, as in the EULA and rate-dialog tests, reuses
        // the running core and only builds a new activity.
        if (!coreStarted) {
            startCore();
        }
        // setup() takes the activity through create, start, resume and making it visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CircleProgressWithText traffic = main.findViewById(R.id.trafficCounterProgressBar);
        // Exact text "500.0 MB" on the ring is the sign that the screen has its traffic data. Any
        // other text keeps the wait going until the limit.
        AppHost.idleUntil(() -> "500.0 MB".equals(traffic.getText()), 10000);
        return main;
    }

    private static AlertDialog latestDialog() {
        // Returns null when no dialog has been shown, and throws ClassCastException if the latest
        // dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Runs the main-thread work the click posted, so the dialog's effects can be asserted
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long daysUntil(long time) {
        // Rounds to the nearest whole day. For example, a time 5 days and 2 hours ahead gives
        // 5.08, which rounds to 5, and 29.6 days gives 30. Past times give zero or negative
        // values.
        return Math.round((time - System.currentTimeMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    @Test
    public void flagButtonChoosesServerFromList() throws Exception {
        MainActivity main = startMain();
        ImageButton flag = main.findViewById(R.id.chooseServerImgBtn);
        flag.performClick();
        // The chooser is added as a fragment after the click, not at once, so the test waits for
        // it by tag.
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("CHOOSE_SERVER_DIALOG") != null, 10000);
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CHOOSE_SERVER_DIALOG");
        RecyclerView list = AppHost.find(chooser.getDialog().getWindow().getDecorView(), RecyclerView.class);
        AppHost.idleUntil(() -> list.getChildCount() > 0, 5000);
        // On opening, the first row is the selected one.
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isSelected());

        list.requestFocus();
        // A true return means the dialog handled the D-pad key, which moves the selection from row
        // 0 to row 1.
        assertTrue(chooser.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        AppHost.idleUntil(() -> list.findViewHolderForAdapterPosition(1).itemView.isSelected(), 5000);
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isSelected());

        // Only rows laid out as children are searched. If no Germany row is on screen, nothing is
        // clicked and the next wait runs out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Germany".equals(((TextView) row.findViewById(R.id.countryNameTxtView)).getText().toString())) {
                row.performClick();
            }
        }
        // Clicking a row closes the chooser, stores the country code and updates both the flag and
        // the country label.
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("CHOOSE_SERVER_DIALOG") == null, 5000);
        assertEquals("de", AppPrefs.getSelectedServer(app, false).countryCode);
        assertEquals(R.mipmap.ic_flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("Germany", ((TextView) main.findViewById(R.id.selectedCountryText)).getText().toString());
    }

    @Test
    public void failedServerListShowsToast() throws Exception {
        MainActivity main = startMain();
        // no cached list to fall back on
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("do_not_use_cache", true).commit();
        ApiFactory.initialize(app);
        server.stop();
        try {
            main.findViewById(R.id.chooseServerImgBtn).performClick();
            AppHost.idleUntil(() -> "Can't load list of servers. Please try again later.".equals(ShadowToast.getTextOfLatestToast()), 20000);
            // On failure only the toast appears; the chooser is never added.
            assertNull(main.getSupportFragmentManager().findFragmentByTag("CHOOSE_SERVER_DIALOG"));

            // after the screen has gone the failure shows no toast: no context is left for one
            ShadowLog.clear();
            // Counts toasts before this part so that only toasts shown by the second screen are
            // compared.
            int toasts = ShadowToast.shownToastCount();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            // A bare socket on the API port with a backlog of 50 accepts connections but never
            // answers. Closing it only after the screen is destroyed makes the request fail once
            // no screen is left.
            try (ServerSocket silent = new ServerSocket(ApiServer.API_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
                // the request waits on a server that does not answer until the screen has gone
                screen.get().findViewById(R.id.chooseServerImgBtn).performClick();
                screen.pause().stop().destroy();
            }
            // The API proxy's invocation handler keeps its enclosing Retrofit instance in the
            // this$0 field; from Retrofit the test reaches the OkHttp dispatcher to see when the
            // call is over.
            Retrofit retrofit = ReflectionHelpers.getField(Proxy.getInvocationHandler(ApiFactory.getApi()), "this$0");
            Dispatcher requests = ((OkHttpClient) retrofit.callFactory()).dispatcher();
            // Waits for the failing call to finish, then idles the main looper so its failure
            // callback runs before the log and toast checks.
            AppHost.idleUntil(() -> requests.runningCallsCount() == 0, 20000);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowLog.getLogsForTag("MainFragment").stream()
                    .anyMatch(log -> "Can't load list of servers. Please try again later.".equals(log.msg)));
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            // Restarts the server and stores the new one, because @After and later tests use the
            // field.
            server = AppHost.startServer();
        }
    }

    @Test
    public void settingsMenuOpensSettingsScreen() throws Exception {
        MainActivity main = startMain();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        // The started activity is only recorded, so the test builds SettingsActivity itself from
        // that intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The settings use the framework PreferenceFragment, placed in android.R.id.content and
        // found through the framework fragment manager, not the support one.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Clicking the version row copies the installation's UUID to the clipboard.
        clickPreference(list, fragment.findPreference("version_pref_key"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(InstallationId.getRecord().uuid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        clickPreference(list, fragment.findPreference("read_license_pref_key"));
        AlertDialog eula = latestDialog();
        assertTrue(eula.isShowing());
        assertTrue(((TextView) eula.findViewById(R.id.dialogHeaderName)).getText().toString().startsWith("Terms of use\n"));

        // This installation is not in allowed_uuids: no debug category, so no switch that stops the time limit.
        for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
            // Checks only the top level of the screen: none of its entries may be a category.
            assertFalse(fragment.getPreferenceScreen().getPreference(i) instanceof PreferenceCategory);
        }
        assertNull(fragment.findPreference("stop_timer"));
    }

    /**
     * Finds the preference's row by identity in the list adapter and clicks it. A preference that
     * is not in the adapter is not clicked at all, and the main looper is idled either way.
     */
    private static void clickPreference(ListView list, Preference preference) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eulaAtStartDeclineFinishesAcceptIsRemembered() throws Exception {
        serverSetting("showEulaAtStart", true);
        MainActivity first = startMain();
        // Declining the EULA closes the app screen at once.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());

        // The declined EULA was never stored as accepted, so a new screen shows it again.
        MainActivity second = startMain();
        AlertDialog eula = latestDialog();
        assertTrue(eula.isShowing());
        click(eula, DialogInterface.BUTTON_POSITIVE);
        assertFalse(eula.isShowing());
        assertFalse(second.isFinishing());

        startMain();
        // After acceptance a third screen opens no dialog, so the latest dialog is still the
        // accepted EULA.
        assertTrue(latestDialog() == eula);
    }

    @Test
    public void rateDialogWaitsADayThenEachButtonReschedules() throws Exception {
        startMain();
        assertNull(ShadowDialog.getLatestDialog());
        // The first start shows no rate dialog and sets the next prompt about a day away. The
        // int/long arguments pick the double overload with delta 1, so 0 to 2 days pass.
        assertEquals(1, daysUntil(AppPrefs.getNextRatePromptTime(app, 0)), 1);

        // Each pair is a dialog button and the days until the next prompt it should set: neutral
        // 5, negative 30, positive 60.
        int[][] buttons = {{DialogInterface.BUTTON_NEUTRAL, 5}, {DialogInterface.BUTTON_NEGATIVE, 30}, {DialogInterface.BUTTON_POSITIVE, 60}};
        for (int[] button : buttons) {
            // A prompt time one second in the past makes the next screen show the rate dialog.
            AppPrefs.setNextRatePromptTime(app, System.currentTimeMillis() - 1000);
            MainActivity main = startMain();
            AlertDialog rate = latestDialog();
            assertTrue(rate.isShowing());
            assertEquals(app.getString(R.string.rate_dialog_text), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
            click(rate, button[0]);
            assertEquals(button[1], daysUntil(AppPrefs.getNextRatePromptTime(app, 0)), 1);
            // Only the positive button, the 60-day case, also opens the store page.
            if (button[1] == 60) {
                Intent market = shadowOf(main).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, market.getAction());
                assertEquals("market://details?id=com.cytabex.vpntube", market.getDataString());
            }
        }
    }

    @Test
    public void updateDialogOpensMarketAndFinishes() throws Exception {
        // Raising the setting from 26, the value @After restores, to 27 makes the screen show the
        // update dialog at start.
        serverSetting("minSupportedVersion", 27);
        MainActivity main = startMain();
        AlertDialog update = latestDialog();
        assertEquals(app.getString(R.string.suggest_update_app_to_new_version_message),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        click(update, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.cytabex.vpntube", market.getDataString());
        assertTrue(main.isFinishing());
    }

    @Test
    public void noNetworkOffersNetworkSettings() throws Exception {
        startCore();
        // The network is removed only after the core is ready and before the main screen is built,
        // so the screen starts offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("NetSettingsDialog") != null, 10000);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NetSettingsDialog");
        click((AlertDialog) dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void adsShowBannerAndInterstitialBeforeConnecting() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("force_show_ads", true).commit();
        // A null prepare result makes VpnService.prepare report that VPN permission is already
        // granted, so no consent screen comes first.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = startMain();
        View banner = main.findViewById(R.id.ad_view);
        AppHost.idleUntil(() -> banner.getVisibility() == View.VISIBLE, 5000);

        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.connectVpnBtn).performClick();
        // The click starts nothing at once; the VPN start comes only after the main looper runs
        // the ad's close.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VPNService.class.getName(), start.getComponent().getClassName());
        assertEquals("com.cytabex.vpntube.core.VpnService.START", start.getAction());
    }

    /** Without a ready interstitial: two tries only ask for one, the third goes on without an ad. */
    @Test
    public void adsRetryTwiceThenGoOn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("force_show_ads", true).commit();
        ShadowVpnService.setPrepareResult(null);
        View connect = startMain().findViewById(R.id.connectVpnBtn);
        shadowOf(app).clearStartedServices();
        // Click one shows the ready ad. Clicks two and three find no ad and only ask for one, and
        // click four starts the VPN without an ad.
        connect.performClick(); // the ready ad is shown; it closes on the main thread
        connect.performClick();
        connect.performClick();
        assertNull(shadowOf(app).peekNextStartedService());
        connect.performClick();
        assertEquals("com.cytabex.vpntube.core.VpnService.START", shadowOf(app).getNextStartedService().getAction());
        // Running the queued close of the first ad must start nothing more, and leaves exactly the
        // two toasts from clicks two and three.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("The ad could not be shown yet. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void startUpAdShownWhenServerAsks() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("force_show_ads", true).commit();
        serverSetting("showAdOnStartApp", true);
        startMain();
        // Advancing the main-looper clock by two seconds lets the delayed start-up ad step run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(ShadowLog.getLogsForTag("MainFragment").stream()
                .anyMatch(log -> log.msg.equals("Interstitial ad on start has been shown")));

        // A screen left within the second shows no ad, and its waiting step does not fail.
        ShadowLog.clear();
        // A screen built and torn down at once; its delayed ad step then runs with the screen
        // gone.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(ShadowLog.getLogsForTag("MainFragment").stream()
                .anyMatch(log -> log.msg.equals("Interstitial ad on start has been shown")));
    }

    /** The server's stop-ad setting puts an interstitial before a stop; the stop follows its close. */
    @Test
    public void stopAdShownWhenServerAsks() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("force_show_ads", true).commit();
        serverSetting("showAdOnStopVpn", true);
        View connect = startMain().findViewById(R.id.connectVpnBtn);
        // With the state set to CONNECTING, the button acts as a stop.
        ConnectionStateManager.getInstance().setState(ConnectionStateManager.ConnectionStatus.CONNECTING);
        shadowOf(app).clearStartedServices();
        connect.performClick();
        // The stop waits for the ad to close, which happens only when the main looper runs.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.cytabex.vpntube.core.VpnService.STOP", shadowOf(app).getNextStartedService().getAction());
    }

    /** Started offline: the dialog closes itself once the network is back and start-up runs again. */
    @Test
    public void netSettingsDialogClosesWhenOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be given back after the offline start.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        AppPrefs.getSelectedServer(app, false); // chosen on an earlier, online start
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        try {
            // The core is started without waiting for a ready status, which cannot come offline
            // with the server down.
            app.startService(CoreService.createIntent(app));
            AppHost.startService(CoreService.class);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppHost.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("NetSettingsDialog") != null, 20000);
        } finally {
            // The server is restarted before the network comes back, so the second start-up can
            // reach it.
            server = AppHost.startServer();
        }
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Four seconds of looper time let the connectivity broadcast and the second start-up run;
        // the wait then ends once no dialog is showing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 20000);
    }
}
