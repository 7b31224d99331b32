package com.cytabex.vpntube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.TextView;

import com.cytabex.vpntube.core.ConnectionStateManager;
import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.core.VPNService;
import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.DeviceInfo;
import com.cytabex.vpntube.util.InstallationId;
import com.cytabex.vpntube.view.CircleProgressWithText;
import com.cytabex.vpntube.shadows.ShadowVpnServiceBuilder;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Connecting through the main screen: Start connects through the stand-in OpenVPN
 * program and Stop ends it. The test plays only the system's part (permission, services, the
 * installed app's library dir). The management socket lives in the cache dir, whose path holds the
 * test's name: keep method names short.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends ServerTestBase {

    @Before
    public void freshProcessState() {
        // statics outlive Robolectric's per-test application; a fresh process starts disconnected
        ConnectionStateManager.getInstance().setState(ConnectionStateManager.ConnectionStatus.DISCONNECTED);
    }

    /** A failed test can leave its program running; it would count in the next test's programs(). */
    @After
    public void endLeftPrograms() {
        ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("pie_openvpn"))
                .forEach(p -> {
                    p.destroyForcibly();
                    p.onExit().join();
                });
    }

    private static boolean history(String action) {
        return server.connectionHistory().stream().anyMatch(h -> action.equals(h.get("action").getAsString())
                && "us".equals(h.get("vpnServerCountry").getAsString()));
    }

    private static long programs() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive)
                .filter(p -> p.info().commandLine().orElse("").contains("pie_openvpn")).count();
    }

    /** The VPNService intent the app started last, as the system would deliver it. */
    private static Intent startedVpnService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !VPNService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private Application app;
    private Button button;
    private NotificationManager notifications;
    private ServiceController<VPNService> vpnController;

    /** Opens the main screen with CoreService initialised and connects with the Start button. */
    private MainActivity connectFromMainScreen() throws Exception {
        MainActivity activity = startFromMainScreen();
        AppHost.idleUntil(() -> "Stop".equals(button.getText().toString())
                && ConnectionStateManager.getInstance().isConnected()
                && shadowOf(notifications).getNotification(177) != null && history("CONNECT"), 30000);
        return activity;
    }

    /** As connectFromMainScreen, but returns as soon as VPNService has START, before the program connects. */
    private MainActivity startFromMainScreen() throws Exception {
        return startFromMainScreen(null);
    }

    /** With a non-null executor the app's background work (config download, program start) waits there. */
    private MainActivity startFromMainScreen(Executor background) throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // CoreService: bound by the screen, initialised as SplashActivity's start does
        ServiceController<CoreService> coreController = Robolectric.buildService(CoreService.class).create();
        CoreService core = coreController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.onBind(null));
        coreController.startCommand(0, 1);
        AppHost.idleUntil(() -> core.getTrafficCounter() != null, 30000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = activity.findViewById(R.id.connectVpnBtn);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Start", button.getText().toString());

        button.performClick();
        Intent[] start = {null};
        AppHost.idleUntil(() -> (start[0] = startedVpnService(app)) != null, 30000);
        assertEquals("com.cytabex.vpntube.core.VpnService.START", start[0].getAction());
        vpnController = Robolectric.buildService(VPNService.class, start[0]).create();
        shadowOf(Looper.getMainLooper()).idle();
        if (background != null) {
            backgroundExecutor(background);
        }
        vpnController.startCommand(0, 1);
        return activity;
    }

    @Test
    public void connect() throws Exception {
        MainActivity activity = connectFromMainScreen();
        TextView status = activity.findViewById(R.id.selectedCountryText);
        assertEquals("United States", status.getText().toString());
        assertEquals(List.of("10.8.0.6/24"), ShadowVpnServiceBuilder.lastAddresses());
        assertTrue(ShadowVpnServiceBuilder.lastRoutes().contains("10.8.0.0/24"));
        assertEquals(List.of("10.8.0.1"), ShadowVpnServiceBuilder.lastDnsServers());
        assertEquals(1, programs());

        // disconnect
        button.performClick();
        Intent stop = startedVpnService(app);
        assertEquals("com.cytabex.vpntube.core.VpnService.STOP", stop.getAction());
        assertEquals(VPNService.StopReason.USER_REQUEST, VPNService.getStopReason(stop));
        vpnController.get().onStartCommand(stop, 0, 2);
        AppHost.idleUntil(() -> "Start".equals(button.getText().toString())
                && ConnectionStateManager.getInstance().isDisconnected()
                && shadowOf(notifications).getNotification(177) == null && history("DISCONNECT") && programs() == 0, 30000);
        assertEquals("Disconnected", status.getText().toString());
    }

    /** Byte counts move the screen, and the quota running out stops the VPN. */
    @Test
    public void quota() throws Exception {
        String uuid = InstallationId.getRecord().uuid;
        ApiFactory.getApi().createDeviceInfo(new DeviceInfo(InstallationId.getRecord(), null)).execute();
        DeviceInfo rest = new DeviceInfo();
        rest.deviceUUID = InstallationId.getRecord();
        rest.remainingBytes = 1L;
        ApiFactory.getApi().updateDeviceInfo(rest).execute();

        MainActivity activity = connectFromMainScreen();
        TextView up = activity.findViewById(R.id.netStateUp);
        AppHost.idleUntil(() -> !"-------".equals(up.getText().toString()), 30000);
        assertTrue(up.getText().toString().matches(".*/s .*B"));

        Intent[] stop = {null};
        AppHost.idleUntil(() -> (stop[0] = startedVpnService(app)) != null, 30000);
        assertEquals(VPNService.StopReason.FREE_TRAFFIC_EXCEEDED, VPNService.getStopReason(stop[0]));
        vpnController.get().onStartCommand(stop[0], 0, 2);
        AppHost.idleUntil(() -> "Start".equals(button.getText().toString()) && programs() == 0
                && server.device(uuid).get("isTrialTrafficExceeded").getAsBoolean(), 30000);
        assertEquals(0, server.device(uuid).get("remainingBytes").getAsLong());
        // the trial is used up on this server now: the other tests get a fresh one
        server.stop();
        server = AppHost.startServer();
    }

    /**
     * After the trial the time ring counts down while connected, the ad reward
     * (a tap on the traffic ring) gives the full time back, and zero stops the VPN.
     */
    @Test
    public void timer() throws Exception {
        DeviceInfo rest = new DeviceInfo();
        rest.deviceUUID = InstallationId.getRecord();
        rest.remainingBytes = 0L;
        ApiFactory.getApi().createDeviceInfo(new DeviceInfo(InstallationId.getRecord(), null)).execute();
        ApiFactory.getApi().updateDeviceInfo(rest).execute();

        MainActivity activity = connectFromMainScreen();
        CircleProgressWithText time = activity.findViewById(R.id.countDownProgressBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // at most a few seconds ran while connecting (none when the connect took under a second)
        assertTrue(time.getText(), time.getText().startsWith("29:") || "30:00".equals(time.getText()));

        activity.findViewById(R.id.trafficCounterProgressBar).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(time.getText().startsWith("59:5"));
        assertEquals("100.0 MB", ((CircleProgressWithText) activity.findViewById(R.id.trafficCounterProgressBar)).getText());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertEquals("00:00", time.getText());
        Intent stop = startedVpnService(app);
        assertEquals(VPNService.StopReason.TIME_EXCEEDED, VPNService.getStopReason(stop));
        vpnController.get().onStartCommand(stop, 0, 2);
        AppHost.idleUntil(() -> "Start".equals(button.getText().toString()) && programs() == 0, 30000);
        server.stop();
        server = AppHost.startServer();
    }
    private static long connects() {
        return server.connectionHistory().stream().filter(h -> "CONNECT".equals(h.get("action").getAsString())).count();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    /** Every CONNECTION_STATE the VPN service broadcasts from now on. */
    private List<String> recordStates() {
        List<String> states = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("CONNECTION_STATE"));
            }
        }, new IntentFilter("com.cytabex.vpntube.core.VpnService.IF_VPN_SERVICE"));
        return states;
    }

    private static Executor ordinaryExecutor;

    /** The executor behind AsyncTask.execute(Runnable), which the app's connect work runs on. */
    private static void backgroundExecutor(Executor executor) {
        if (ordinaryExecutor == null) {
            ordinaryExecutor = ReflectionHelpers.getStaticField(AsyncTask.class, "sDefaultExecutor");
        }
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, executor));
    }

    /** Lets the held background work run, as a network that was slow would let it. */
    private static void release(List<Runnable> held) {
        backgroundExecutor(ordinaryExecutor);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        held.clear();
    }

    private Object pauseReason() throws Exception {
        Field field = VPNService.class.getDeclaredField("pauseReason");
        field.setAccessible(true);
        return field.get(vpnController.get());
    }

    /** Delivers a Stop tap on the main screen and waits until the program has exited. */
    private void stopFromMainScreen(int startId) throws Exception {
        button.performClick();
        Intent stop = startedVpnService(app);
        assertEquals(VPNService.StopReason.USER_REQUEST, VPNService.getStopReason(stop));
        vpnController.get().onStartCommand(stop, 0, startId);
        AppHost.idleUntil(() -> "Start".equals(button.getText().toString())
                && ConnectionStateManager.getInstance().isDisconnected() && programs() == 0, 30000);
    }

    /**
     * A connect still not up after 20 s (the fake clock runs before the program can
     * connect) switches to TCP without a disconnect on screen; one not up after 40 s stops with
     * WATCH_DOG and the "something went wrong" dialog's yes starts VPNService again.
     */
    @Test
    public void watchdog() throws Exception {
        // the config download is slow: 21 s pass on the fake clock before it may finish
        List<Runnable> held = new CopyOnWriteArrayList<>();
        try {
            startFromMainScreen(held::add);
            List<String> states = recordStates();
            Thread management = ReflectionHelpers.getField(vpnController.get(), "tunnelSession");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            Intent change = startedVpnService(app);
            assertEquals(VPNService.StopReason.CHANGE_PROTOCOL, VPNService.getStopReason(change));
            vpnController.get().onStartCommand(change, 0, 2);
            // stopped before any program connected to it: the management socket stops listening
            management.join(5000);
            assertFalse(management.isAlive());
            release(held);
            AppHost.idleUntil(() -> states.contains("CONNECTED") && "Stop".equals(button.getText().toString()), 30000);
            // the restarted program read `proto tcp` from the rewritten config and linked over TCP
            assertTrue(logged("TCP link remote: [AF_INET]127.0.0.1:1194"));
            assertFalse(states.contains("DISCONNECTING") || states.contains("DISCONNECTED"));
            assertEquals(1, programs());
            // the TCP program ends by itself: the VPN stops, it is not switched to TCP again
            endLeftPrograms();
            AppHost.idleUntil(() -> states.contains("DISCONNECTED") && "Start".equals(button.getText().toString()), 30000);
            assertEquals(0, programs());

            button.performClick();
            Intent[] start = {null};
            AppHost.idleUntil(() -> (start[0] = startedVpnService(app)) != null, 30000);
            backgroundExecutor(held::add);
            vpnController.get().onStartCommand(start[0], 0, 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
            List<Intent> stops = new ArrayList<>();
            for (Intent stop; (stop = startedVpnService(app)) != null; ) {
                stops.add(stop);
            }
            assertEquals(VPNService.StopReason.WATCH_DOG, VPNService.getStopReason(stops.get(stops.size() - 1)));
            for (Intent stop : stops) {
                vpnController.get().onStartCommand(stop, 0, 5);
            }
        } finally {
            release(held);
        }
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "Start".equals(button.getText().toString()) && programs() == 0, 30000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.tryToReconnectRightNow),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = startedVpnService(app);
        assertEquals("com.cytabex.vpntube.core.VpnService.START", again.getAction());
        vpnController.get().onStartCommand(again, 0, 6);
        AppHost.idleUntil(() -> ConnectionStateManager.getInstance().isConnected()
                && "Stop".equals(button.getText().toString()), 30000);
        stopFromMainScreen(7);
    }

    /** A program that cannot be started (its interpreter is missing) ends the connecting: Start is back. */
    @Test
    public void broken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String abi : Build.SUPPORTED_ABIS) {
            File program = new File(app.getCacheDir(), "pie_openvpn." + abi);
            Files.writeString(program.toPath(), "#!/nonexistent/interpreter\n");
            assertTrue(program.setExecutable(true));
        }
        startFromMainScreen();
        AppHost.idleUntil(() -> "Start".equals(button.getText().toString())
                && ConnectionStateManager.getInstance().isDisconnected(), 30000);
        assertEquals(0, programs());
    }

    /** A stop that starts VPNService is handled before its bind to CoreService has completed. */
    @Test
    public void stopBeforeBind() {
        Application app = RuntimeEnvironment.getApplication();
        CoreService core = Robolectric.buildService(CoreService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.onBind(null));
        VPNService.requestStop(app, VPNService.StopReason.USER_REQUEST);
        Intent stop = startedVpnService(app);
        VPNService vpn = Robolectric.buildService(VPNService.class, stop).get();
        vpn.onCreate(); // binds to CoreService: the connection arrives later, on the main thread
        assertEquals(Service.START_NOT_STICKY, vpn.onStartCommand(stop, 0, 1));
    }

    /**
     * No network for 17 s pauses the tunnel, the network back resumes it, and a
     * remote that stops answering shows "Network is unreachable" on the main screen.
     */
    @Test
    public void network() throws Exception {
        MainActivity activity = connectFromMainScreen();
        TextView status = activity.findViewById(R.id.selectedCountryText);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the receiver's baseline
        shadowOf(Looper.getMainLooper()).idle();
        long connected = connects();

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertNull(pauseReason());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("NO_NETWORK", String.valueOf(pauseReason()));
        AppHost.idleUntil(() -> logged("SIGUSR1[soft,SIGUSR1] received, process restarting"), 30000);
        assertEquals(connected, connects());

        shadowOf(cm).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertNull(pauseReason());
        AppHost.idleUntil(() -> connects() == connected + 1 && ConnectionStateManager.getInstance().isConnected(), 30000);
        assertEquals(1, programs());

        // the remote stops answering: the program prints "Network is unreachable (code=101)"
        server.stop();
        AppHost.idleUntil(() -> app.getString(R.string.status_network_is_unreachable).equals(status.getText().toString()), 30000);
        assertEquals(ConnectionStateManager.ConnectionStatus.NETWORK_IS_UNREACHABLE, ConnectionStateManager.getInstance().getState());
        assertEquals("Stop", button.getText().toString());
        server = AppHost.startServer();
        AppHost.idleUntil(() -> ConnectionStateManager.getInstance().isConnected()
                && !app.getString(R.string.status_network_is_unreachable).equals(status.getText().toString()), 30000);
        stopFromMainScreen(2);
    }

    /** While connected, another country stops the VPN with CHANGE_COUNTRY and reconnects there. */
    @Test
    public void country() throws Exception {
        MainActivity activity = connectFromMainScreen();
        activity.findViewById(R.id.chooseServerImgBtn).performClick();
        AppHost.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CHOOSE_SERVER_DIALOG") != null, 10000);
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CHOOSE_SERVER_DIALOG");
        RecyclerView list = AppHost.find(chooser.getDialog().getWindow().getDecorView(), RecyclerView.class);
        AppHost.idleUntil(() -> list.getChildCount() > 1, 5000);
        list.getChildAt(1).performClick();

        Intent[] stop = {null};
        AppHost.idleUntil(() -> (stop[0] = startedVpnService(app)) != null, 10000);
        assertEquals(VPNService.StopReason.CHANGE_COUNTRY, VPNService.getStopReason(stop[0]));
        vpnController.get().onStartCommand(stop[0], 0, 2);
        AppHost.idleUntil(() -> server.connectionHistory().stream().anyMatch(h -> "CONNECT".equals(h.get("action").getAsString())
                && "de".equals(h.get("vpnServerCountry").getAsString())) && ConnectionStateManager.getInstance().isConnected(), 30000);
        AppHost.idleUntil(() -> "Germany".equals(((TextView) activity.findViewById(R.id.selectedCountryText)).getText().toString()), 10000);
        assertEquals(1, programs());

        button.performClick();
        vpnController.get().onStartCommand(startedVpnService(app), 0, 3);
        AppHost.idleUntil(() -> ConnectionStateManager.getInstance().isDisconnected() && programs() == 0, 30000);
    }
}
