/*
 * Each test connects a ManagementCommander to a real socket pair built in setUp: requests are fed
 * straight to processInput and replies are read back from the non-blocking program end, so an
 * empty string means the app wrote nothing. setUp also creates CoreService and VPNService and
 * routes any bind to CoreService to this instance. tearDown resets the ConnectionStateManager
 * singleton to DISCONNECTED because its state outlives a single test. The class-wide ApiServer
 * receives the connection-history records the service posts.
 */
package com.cytabex.vpntube.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cytabex.vpntube.shadows.ShadowLocalSocket;
import com.cytabex.vpntube.shadows.ShadowVpnServiceBuilder;
import com.cytabex.vpntube.stubs.ApiServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's answers to the program's management requests. The test plays the program's end of the
 * management connection (a JDK unix socket); the app's end is the LocalSocket accepted as
 * ManagementSocketThread accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagementCommanderTest {
    /**
     * Started once for the class on a new temporary data directory, so history recorded by other
     * runs is not seen here.
     */
    private static ApiServer server;

    private CoreService core;
    private VPNService vpn;
    /**
     * Descriptors the program has passed with its messages; the commander takes them from this
     * list, as the protect test checks by expecting it emptied.
     */
    private final LinkedList<FileDescriptor> descriptors = new LinkedList<>();
    private ManagementCommander commander;
    private LocalSocket appEnd;
    private SocketChannel programEnd;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(Files.createTempDirectory("vpntube-api").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        core = Robolectric.buildService(CoreService.class).create().get();
        // Any bindService to CoreService now yields this instance's binder, so code reaching the
        // core service talks to the object the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), core.onBind(null));
        vpn = Robolectric.buildService(VPNService.class).create().get();
        // Runs whatever the two service creations posted to the main looper before a test begins.
        shadowOf(Looper.getMainLooper()).idle();

        // a short socket path: this test's cache dir would be too long for a unix socket
        String path = Files.createTempDirectory("mc").resolve("s").toString();
        LocalSocket bound = new LocalSocket();
        bound.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
        // The LocalServerSocket listens on the bound descriptor; the JDK channel connects first,
        // so the following accept returns at once instead of blocking.
        LocalServerSocket listener = new LocalServerSocket(bound.getFileDescriptor());
        programEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
        appEnd = listener.accept();
        listener.close();
        // Non-blocking so that sent() returns an empty string rather than hanging when the app has
        // written nothing.
        programEnd.configureBlocking(false);

        commander = new ManagementCommander(descriptors, vpn);
        commander.setSocket(appEnd);
        // Attaching the socket makes the commander ask for byte counts every 2 seconds and switch
        // on state messages; the assertion also drains these bytes so later reads see only new
        // output.
        assertEquals("bytecount 2\nstate on\n", sent());
    }

    @After
    public void tearDown() throws IOException {
        appEnd.close();
        programEnd.close();
        ConnectionStateManager.getInstance().setState(ConnectionStateManager.ConnectionStatus.DISCONNECTED);
    }

    /** What the app has written to the program since the last call (its writes are synchronous). */
    private String sent() throws IOException {
        // A single read takes whatever is queued, up to 8192 bytes; with nothing queued it returns
        // 0 and the result is empty.
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        programEnd.read(buffer);
        return new String(buffer.array(), 0, buffer.position(), UTF_8);
    }

    private String answer(String request) throws IOException {
        commander.processInput(request);
        return sent();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 20 s, advancing the main looper's clock by 50 ms each
        // round so posted and delayed callbacks run, while the real sleep lets background threads
        // such as HTTP calls make progress.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void holdIsReleasedUnlessPaused() throws IOException {
        // Not paused, a hold request is answered at once with a release.
        assertEquals("hold release\n", answer(">HOLD:Waiting for hold release:0"));

        commander.pause(VPNService.PauseReason.NO_NETWORK);
        // Pausing sends SIGUSR1 straight away; the hold request that follows gets no answer, so
        // the program stays held while paused.
        assertEquals("signal SIGUSR1\n", sent());
        assertEquals("", answer(">HOLD:Waiting for hold release:0"));
        // Resuming releases the hold left pending; the second resume finds nothing held and writes
        // nothing.
        commander.resume();
        assertEquals("hold release\n", sent());
        commander.resume();
        assertEquals("", sent());
    }

    @Test
    public void tunnelSettingsOpenTheTunOnlyWhenPrepared() throws IOException {
        // VPN permission not granted: no tun, the program is told to give up
        assertEquals("needok 'OPENTUN' cancel\n", answer(">NEED-OK:Need 'OPENTUN' tun"));

        // A null prepare result means the VPN permission counts as granted, so from here OPENTUN
        // can build the tun.
        ShadowVpnService.setPrepareResult(null);
        // IFCONFIG, ROUTE and DNSSERVER are acknowledged and collected; they reach the VPN builder
        // only when OPENTUN asks for the tun.
        assertEquals("needok 'IFCONFIG' ok\n", answer(">NEED-OK:Need 'IFCONFIG' 10.8.0.6 255.255.255.0 1500 subnet"));
        assertEquals("needok 'ROUTE' ok\n", answer(">NEED-OK:Need 'ROUTE' 10.8.0.0 255.255.255.0"));
        assertEquals("needok 'DNSSERVER' ok\n", answer(">NEED-OK:Need 'DNSSERVER' 10.8.0.1"));
        assertEquals("needok 'PERSIST_TUN_ACTION' ok\n", answer(">NEED-OK:Need 'PERSIST_TUN_ACTION' OPEN_AFTER_CLOSE"));
        assertEquals("needok 'OPENTUN' ok\n", answer(">NEED-OK:Need 'OPENTUN' tun"));

        assertEquals(List.of("10.8.0.6/24"), ShadowVpnServiceBuilder.lastAddresses());
        assertEquals(List.of("10.8.0.0/24"), ShadowVpnServiceBuilder.lastRoutes());
        assertEquals(List.of("10.8.0.1"), ShadowVpnServiceBuilder.lastDnsServers());
        // The opened tun's descriptor goes back to the program over the socket, which the shadow
        // socket records: one descriptor for the one OPENTUN.
        assertEquals(1, ((ShadowLocalSocket) Shadow.extract(appEnd)).sentDescriptors().size());
        // Once applied to the builder, the collected routes and DNS servers are cleared from the
        // service.
        assertTrue(vpn.getIncludedRoutes().getEntries().isEmpty());
        assertTrue(vpn.getDnsServers().isEmpty());
    }

    @Test
    public void protectClosesTheReceivedDescriptor() throws Exception {
        // With no descriptor received yet the request is still acknowledged.
        assertEquals("needok 'PROTECTFD' ok\n", answer(">NEED-OK:Need 'PROTECTFD' protect socket"));

        File file = File.createTempFile("protect", null);
        FileDescriptor fd = new FileInputStream(file).getFD();
        // The private fd number gives the descriptor's /proc/self/fd link, which is checked to
        // point at this file before protect runs.
        Field number = FileDescriptor.class.getDeclaredField("fd");
        number.setAccessible(true);
        Path link = Path.of("/proc/self/fd/" + number.getInt(fd));
        assertEquals(file.toPath().toRealPath(), Files.readSymbolicLink(link));
        // Queued as if the program had passed it with its next message.
        descriptors.add(fd);

        assertEquals("needok 'PROTECTFD' ok\n", answer(">NEED-OK:Need 'PROTECTFD' protect socket"));
        // protect takes the descriptor off the list and closes it: afterwards the number's link is
        // gone, or it names a different file because the number was reused.
        assertTrue(descriptors.isEmpty());
        assertFalse(Files.exists(link, LinkOption.NOFOLLOW_LINKS)
                && Files.readSymbolicLink(link).equals(file.toPath().toRealPath()));

        // the number is no longer the stream's: keep its cleaner from closing it again
        Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
        unregister.setAccessible(true);
        unregister.invoke(fd);
        // -1 marks the FileDescriptor invalid, so closing the stream later cannot touch a reused
        // number.
        number.setInt(fd, -1);
    }

    @Test
    public void connectedStateAndByteCountReachTheService() throws Exception {
        // Starting the core service begins its initialisation; the wait ends once it has created
        // its traffic counter, which the byte count below needs.
        core.onStartCommand(CoreService.createIntent(core), 0, 1);
        idleUntil(() -> core.getTrafficCounter() != null);
        List<Intent> traffic = new ArrayList<>();
        LocalBroadcastManager.getInstance(vpn).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                traffic.add(intent);
            }
        }, new IntentFilter("com.cytabex.vpntube.core.TrafficCounter.IF_TRAFFIC_COUNTER"));
        // onConnected hands the session's commander to the network receiver; this test has no
        // session (ManagementSocketThread), so there is no receiver either
        ReflectionHelpers.setField(core, "netStateReceiver", null);

        // RECONNECTING does not count as connected.
        commander.processInput(">STATE:1700000000,RECONNECTING,SIGUSR1,,,,,");
        assertFalse(ConnectionStateManager.getInstance().isConnected());
        commander.processInput(">STATE:1700000000,CONNECTED,SUCCESS,10.8.0.6,127.0.0.1,1194,,");
        assertTrue(ConnectionStateManager.getInstance().isConnected());
        idleUntil(() -> server.connectionHistory().stream().anyMatch(h -> "CONNECT".equals(h.get("action").getAsString())
                && "127.0.0.1".equals(h.get("vpnServerIp").getAsString())));

        // 100 bytes in and 40 out over the 2-second byte-count interval give 100 × 8 / 2 = 400
        // bit/s down and 40 × 8 / 2 = 160 bit/s up, with the byte totals alongside.
        commander.processInput(">BYTECOUNT:100,40");
        idleUntil(() -> !traffic.isEmpty());
        Intent last = traffic.get(traffic.size() - 1);
        assertEquals("400 bit/s 100 B", TrafficCounter.TrafficBroadcaster.getNetStateDown(last));
        assertEquals("160 bit/s 40 B", TrafficCounter.TrafficBroadcaster.getNetStateUp(last));
        NotificationManager notifications = (NotificationManager) vpn.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(177));
        // Neither state nor byte-count messages get a reply written back to the program.
        assertEquals("", sent());
    }
}
