package com.cytabex.vpntube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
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
import com.cytabex.vpntube.stubs.ApiServer;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Jobs 1 and 2 of issue 4 through the main screen: Start connects through the stand-in OpenVPN
 * program and Stop ends it. The test plays only the system's part (permission, services, the
 * installed app's library dir). The management socket lives in the cache dir, whose path holds the
 * test's name: keep method names short.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshProcessState() {
        // statics outlive Robolectric's per-test application; a fresh process starts disconnected
        ConnectionStateManager.getInstance().setState(ConnectionStateManager.ConnectionStatus.DISCONNECTED);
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
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // CoreService: bound by the screen, initialised as SplashActivity's start does
        ServiceController<CoreService> coreController = Robolectric.buildService(CoreService.class).create();
        CoreService core = coreController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.onBind(null));
        coreController.startCommand(0, 1);
        AppHost.idleUntil(() -> core.getVpnManager() != null, 30000);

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
        vpnController.startCommand(0, 1);
        AppHost.idleUntil(() -> "Stop".equals(button.getText().toString())
                && ConnectionStateManager.getInstance().isConnected()
                && shadowOf(notifications).getNotification(177) != null && history("CONNECT"), 30000);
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

        // job 2: disconnect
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

    /** Job 3: byte counts move the screen, and the quota running out stops the VPN. */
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
     * Issue 5, job 8: after the trial the time ring counts down while connected, the ad reward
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
        // a few seconds ran while connecting
        assertTrue(time.getText(), time.getText().matches("29:\\d\\d|30:00"));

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

    /** Issue 5, job 1 while connected: another country stops the VPN with CHANGE_COUNTRY and reconnects there. */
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
