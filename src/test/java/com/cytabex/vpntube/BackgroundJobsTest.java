package com.cytabex.vpntube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.DeviceInfo.DeviceIdentifier;
import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.core.VPNService;
import com.cytabex.vpntube.stubs.ApiServer;
import com.cytabex.vpntube.util.InstallationId;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app's background jobs against the API stand-in: remote logs, crashes, id, settings, init retry. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends ServerTestBase {
    /**
     * The current test's Robolectric application; its cache and files dirs hold the log files and
     * the INSTALLATION record checked below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alertsKeptWhileServerIsDownAreSentLater() throws Exception {
        // The test expects one entry here per alert that could not be uploaded, and none once they
        // are sent.
        File logs = new File(app.getCacheDir(), "logs");
        server.stop();
        try {
            for (int i = 0; i < 10; i++) {
                Logger.alert("Test", "kept-" + i + "-");
            }
            Thread.sleep(1000);
            Logger.alert("Test", "dropped"); // gives up a second after the others: ten files are there by then
            AppHost.idleUntil(() -> logs.list().length == 10, 30000);
            // Waiting two more seconds and counting again shows that the dropped alert never added
            // an eleventh file.
            Thread.sleep(2000);
            assertEquals(10, logs.list().length);
        } finally {
            server = AppHost.startServer();
        }
        // One alert with the server up triggers sending the kept ones as well: eleven items in
        // all, ten kept plus this one.
        Logger.alert("Test", "back");
        AppHost.idleUntil(() -> server.logItems().size() == 11, 20000);

        // The kept reports went first, as ERROR, and their files are gone.
        assertEquals(0, logs.list().length);
        List<JsonObject> items = server.logItems();
        // Only the levels are checked by position; the kept texts are matched anywhere in the
        // list, so their order among themselves is not asserted.
        assertEquals(Collections.nCopies(10, "ERROR"), items.subList(0, 10).stream().map(item -> item.get("logLevel").getAsString()).toList());
        for (int i = 0; i < 10; i++) {
            assertTrue(items.toString().contains("kept-" + i + "-"));
        }
        JsonObject last = items.get(10);
        assertEquals("ALERT", last.get("logLevel").getAsString());
        assertTrue(last.get("logText").getAsString().contains("back"));
        // The uuid attached to remote logs is the one from the installation record.
        assertEquals(InstallationId.getRecord().uuid, last.get("uuid").getAsString());
    }

    @Test
    public void uncaughtExceptionReportedOnceThenHandedToOriginalHandler() throws Exception {
        // Saved so the finally block can restore the JVM-wide default handler for the tests that
        // follow.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = Collections.synchronizedList(new ArrayList<>());
        // A recording handler plays the earlier default handler that CrashHandler must hand the
        // exception on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> seen.add(e));
        ServiceController<CoreService> service = Robolectric.buildService(CoreService.class);
        ServiceController<VPNService> vpn = Robolectric.buildService(VPNService.class);
        try {
            service.create();
            // Registers CoreService's binder so that binds made while VPNService is created
            // resolve to it.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), service.get().onBind(null));
            vpn.create(); // a second CrashHandler, installed over the first
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            thread.join();
            // The crash reached the recording handler exactly once, not once per stacked
            // CrashHandler.
            assertEquals(List.of(crash), seen);
            // One log line only, although two CrashHandlers are installed.
            assertEquals(1, ShadowLog.getLogs().stream().filter(log -> log.msg.startsWith("Uncaught exception in thread")).count());
        } finally {
            vpn.destroy();
            service.destroy();
            // Restored after both services are destroyed, so nothing installs a handler over it
            // afterwards.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void installationFileHoldsIdAndIncompatibleFileIsRebuilt() throws Exception {
        // The private static cache is reached by reflection so that each init below reads the file
        // as a new process would.
        Field cached = InstallationId.class.getDeclaredField("cahedRecord");
        cached.setAccessible(true);
        Object original = cached.get(null);
        File installation = new File(app.getFilesDir(), "INSTALLATION");
        // the first source: an interface's hardware address, or this Bluetooth address where there is none
        String address = "00:11:22:AA:BB:CC";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(address);
        try {
            // With the cache cleared, init has to read or create the file on disk.
            cached.set(null, null);
            InstallationId.init(app);
            String uuid = InstallationId.getRecord().uuid;
            // 32 lowercase hex characters with no separators.
            assertTrue(uuid.matches("[0-9a-f]{32}"));
            assertEquals(DeviceIdentifier.IdentifierType.HWIFACE, InstallationId.getRecord().type);
            // The file holds the serialized DeviceIdentifier itself, read back with Java
            // serialization.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(installation))) {
                assertEquals(uuid, ((DeviceIdentifier) in.readObject()).uuid);
            }

            // The same class under another serialVersionUID, as another app version would have written it.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(InstallationId.getRecord());
            }
            byte[] stream = bytes.toByteArray();
            String name = DeviceIdentifier.class.getName();
            // In the class descriptor the name is followed directly by the 8-byte
            // serialVersionUID, so name start + length + 7 is its last byte; flipping its low bit
            // makes the stored UID differ from the local class's, and reading it fails with
            // InvalidClassException.
            stream[new String(stream, StandardCharsets.ISO_8859_1).indexOf(name) + name.length() + 7] ^= 1;
            Files.write(installation.toPath(), stream);
            cached.set(null, null);
            // The first init after the altered file deletes it and leaves no record, so getRecord
            // throws until init runs again.
            InstallationId.init(app);
            assertFalse(installation.exists());
            assertThrows(IllegalStateException.class, InstallationId::getRecord);

            // A second init writes the file again, and the uuid comes out equal to the one before.
            InstallationId.init(app);
            assertTrue(installation.exists());
            assertEquals(uuid, InstallationId.getRecord().uuid);
        } finally {
            // Puts back the record cached before the test, whatever happened above.
            cached.set(null, original);
        }
    }

    @Test
    public void serverSettingsArriveWhenCacheVersionChanges() {
        // App.onCreate stored the stand-in's settings and cache version "1".
        assertFalse(AppPrefs.isShowEulaOnStart(app));
        assertEquals(26, AppPrefs.getTimerTicks(app));
        assertEquals("1", AppPrefs.getCacheVersion(app));
        try {
            server.setAppSetting("showEulaAtStart", new JsonPrimitive(true));
            server.setAppSetting("minSupportedVersion", new JsonPrimitive(27));
            server.setCacheVersion("2"); // empties the response cache that holds the old settings
            ApiFactory.initialize(app);
            assertTrue(AppPrefs.isShowEulaOnStart(app));
            assertEquals(27, AppPrefs.getTimerTicks(app));
            assertEquals("2", AppPrefs.getCacheVersion(app));

            // do_not_use_cache: no response cache and no version check, so the new version is not taken over.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("do_not_use_cache", true).commit();
            server.setAppSetting("minSupportedVersion", new JsonPrimitive(28));
            server.setCacheVersion("3");
            ApiFactory.initialize(app);
            assertEquals(28, AppPrefs.getTimerTicks(app));
            assertEquals("2", AppPrefs.getCacheVersion(app));
        } finally {
            server.setAppSetting("showEulaAtStart", new JsonPrimitive(false));
            server.setAppSetting("minSupportedVersion", new JsonPrimitive(26));
            server.setCacheVersion("1");
        }
    }

    /** Empty answers (settings "null", no servers): the stored settings stay, no server is chosen, no thread dies. */
    @Test
    public void emptyAnswersKeepSettingsAndChooseNoServer() throws Exception {
        Path data = Files.createTempDirectory("vpntube-empty");
        // The JSON literal null, not an empty object.
        Files.writeString(data.resolve("app-settings.json"), "null");
        Files.writeString(data.resolve("servers.json"), "[]");
        Files.writeString(data.resolve("cache-version.txt"), "2"); // empties the cached answers
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // Collects exceptions escaping any thread, so the test can assert that none died on the
        // empty answers.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        server.stop();
        try {
            server = ApiServer.start(data.toFile());
            ApiFactory.initialize(app);
            // Timer ticks keep the value 26 stored before, since the null settings are not
            // applied.
            assertEquals(26, AppPrefs.getTimerTicks(app));
            assertNull(AppPrefs.getSelectedServer(app, false));
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
            server.stop();
            // Back to the default data, so later tests get the normal settings and server list.
            server = AppHost.startServer();
        }
    }

    @Test
    public void initialisationRunsAgainWhenNetworkComesBack() throws Exception {
        // As in a new process: services of earlier tests stay registered on the old instance.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the singleton cleared, getInstance builds a fresh manager with no receivers
        // registered by earlier tests.
        instance.set(null, null);
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        local.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast that carries no status extra.
                statuses.add(intent.getIntExtra(CoreService.EXTRA_INIT_STATUS, -1));
            }
        }, new IntentFilter(CoreService.ACTION_INIT_STATUS_CHANGED));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        CoreService core;
        try {
            core = Robolectric.buildService(CoreService.class).create().get();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the sticky one: offline
            // Starts initialisation; the statuses it broadcasts are collected in order.
            core.onStartCommand(CoreService.createIntent(core), 0, 1);
            AppHost.idleUntil(() -> statuses.contains(4), 30000);
            // One run from 0 to 4 with no repeat while offline.
            assertEquals(List.of(0, 1, 2, 3, 4), statuses);
        } finally {
            server = AppHost.startServer();
        }

        // A connected mobile network, so the receiver sees the device online again.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500)); // NetStateReceiver's delay
        // A second 0 shows that the retry run has started.
        AppHost.idleUntil(() -> Collections.frequency(statuses, 0) == 2, 10000);
        // Online again while that run is in progress.
        local.sendBroadcastSync(new Intent("com.cytabex.vpntube.core.NetStateReceiver.IF_NET_NOTIFIER")
                .putExtra("com.cytabex.vpntube.core.NetStateReceiver.IF_NET_NOTIFIER.NET_STATE_IS_ONLINE", true));
        // Waits until the second run has broadcast 4.
        AppHost.idleUntil(() -> Collections.frequency(statuses, 4) == 2, 30000);
        // Runs go through AsyncTask's serial executor: once this marker has run, no further run is queued.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.execute(drained::countDown);
        assertTrue(drained.await(30, TimeUnit.SECONDS));
        // Delivers status broadcasts that finished runs posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two runs: the online notice sent during the second run did not queue a third.
        assertEquals(List.of(0, 1, 2, 3, 4, 0, 1, 2, 3, 4), statuses);

        // Cleared so only the statuses from the next start command are counted.
        statuses.clear();
        // A new start command, startId 2, sent after initialisation has completed.
        core.onStartCommand(CoreService.createIntent(core), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(4), statuses); // initialised: READY at once
    }
}
