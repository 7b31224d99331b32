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
import android.widget.Button;
import android.widget.TextView;

import com.cytabex.vpntube.core.ConnectionStateManager;
import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.core.VPNService;
import com.cytabex.vpntube.shadows.ShadowVpnServiceBuilder;
import com.cytabex.vpntube.stubs.ApiServer;

import java.io.File;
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

    @Test
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // CoreService: bound by the screen, initialised as SplashActivity's start does
        ServiceController<CoreService> coreController = Robolectric.buildService(CoreService.class).create();
        CoreService core = coreController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.onBind(null));
        coreController.startCommand(0, 1);
        AppHost.idleUntil(() -> core.getVpnManager() != null, 30000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = activity.findViewById(R.id.connectVpnBtn);
        TextView status = activity.findViewById(R.id.selectedCountryText);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Start", button.getText().toString());

        // job 1: connect
        button.performClick();
        Intent start = startedVpnService(app);
        assertEquals("com.cytabex.vpntube.core.VpnService.START", start.getAction());
        ServiceController<VPNService> vpnController = Robolectric.buildService(VPNService.class, start).create();
        shadowOf(Looper.getMainLooper()).idle();
        vpnController.startCommand(0, 1);
        AppHost.idleUntil(() -> "Stop".equals(button.getText().toString())
                && ConnectionStateManager.getInstance().isConnected()
                && shadowOf(notifications).getNotification(177) != null && history("CONNECT"), 30000);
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
}
