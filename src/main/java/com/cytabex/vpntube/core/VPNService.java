/*
 * Runs the VPN tunnel as an Android VpnService. A START intent cancels the pending self-destroy,
 * starts the watchdog and broadcasts CONNECTING. It then fetches the selected server's config on a
 * background thread, writes it to a file and starts the process thread. A STOP intent records the
 * reason and shuts the management session down. establishTunnel, onConnected, onNetworkUnreachable
 * and onProcessDone are not called here; they build the tun interface from collected routes and
 * DNS servers and react to tunnel progress. coreService stays null until the bind made in onCreate
 * completes. broadcastState updates ConnectionStateManager and sends a local broadcast.
 */
package com.cytabex.vpntube.core;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.system.OsConstants;

import com.cytabex.vpntube.AppPrefs;
import com.cytabex.vpntube.CrashHandler;
import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.NotificationsManager;
import com.cytabex.vpntube.R;
import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.ConnectionHistory;
import com.cytabex.vpntube.api.model.ServerInfo;
import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.util.InstallationId;
import com.cytabex.vpntube.util.NetUtils;
import com.cytabex.vpntube.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VPNService extends VpnService implements VPNConnectWatchDog.WatchDogListener {

    private static final String TAG = CommonUtils.getLogTag(VPNService.class, "VPNService");

    /**
     * A reason travels as the Serializable "STOP_REASON" extra. onStartCommand keeps it in
     * stopReason until onProcessDone acts on it.
     */
    public enum StopReason {
        USER_REQUEST,
        CHANGE_COUNTRY,
        CHANGE_PROTOCOL,
        FATAL,
        REVOKE, WATCH_DOG, FREE_TRAFFIC_EXCEEDED, TIME_EXCEEDED
    }

    enum PauseReason {
        NO_NETWORK,
        SCREEN_OFF
    }

    /**
     * Cleared in onConnected. NetStateReceiver's resume task reads it to choose between resume and
     * a network-change notice.
     */
    PauseReason pauseReason;

    /**
     * Filled outside this class before establishTunnel runs, and emptied at the end of each
     * establishTunnel call.
     */
    private final RouteSet includedRoutes = new RouteSet();
    private final RouteSet excludedRoutes = new RouteSet();
    private final List<String> dnsServers = new ArrayList<>(5);
    private ManagementSocketThread tunnelSession;

    private StopReason stopReason;
    private String remoteIp;
    private String remoteHost;
    private Builder vpnBuilder;
    private VPNConnectWatchDog watchDog;
    private NotificationsManager notification;
    private CoreService coreService;

    /**
     * Counts down two minutes, logging every second, then stops the service. onProcessDone starts
     * it after a teardown that is not a country change, and startConnecting and onDestroy cancel
     * it.
     */
    private final CountDownTimer destroyTimer = new CountDownTimer(TimeUnit.MINUTES.toMillis(2), 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            Logger.debug(TAG, "Time to destroy VPN service " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + " sec.");
        }

        @Override
        public void onFinish() {
            stopSelf();
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, VPNService.class);
    }

    /**
     * Returns null when the intent has no "STOP_REASON" extra.
     */
    public static StopReason getStopReason(Intent intent) {
        return (StopReason) intent.getSerializableExtra("STOP_REASON");
    }

    /**
     * Stops go through onStartCommand's STOP branch, even when the service itself asks for the
     * stop, as onWarning does.
     */
    public static void requestStop(Context context, StopReason reason) {
        Intent intent = newIntent(context);
        intent.setAction("com.cytabex.vpntube.core.VpnService.STOP");
        intent.putExtra("STOP_REASON", reason);
        context.startService(intent);
    }

    public static void broadcastState(Context context, ConnectionStateManager.ConnectionStatus state, StopReason reason) {
        // A CHANGE_PROTOCOL reason skips both the shared state and the broadcast, so listeners do
        // not see the disconnect that comes before the TCP restart.
        if (StopReason.CHANGE_PROTOCOL != reason) {
            ConnectionStateManager.getInstance().setState(state);

            Intent intent = new Intent("com.cytabex.vpntube.core.VpnService.IF_VPN_SERVICE");
            intent.putExtra("CONNECTION_STATE", state.name());
            intent.putExtra("STOP_REASON", reason);
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * allowFamily exists only from API 21 on, hence the runtime check along with the annotation.
     */
    @TargetApi(21)
    private void allowAllFamilies(Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.allowFamily(OsConstants.AF_INET);
            builder.allowFamily(OsConstants.AF_INET6);
        }
    }

    /**
     * The report is sent asynchronously through Retrofit's enqueue; success, an unsuccessful
     * response or a failure is only logged.
     */
    private void sendConnectionHistory(final ConnectionHistory.ConnectionAction action) {
        // Report this connection event to the server
        ConnectionHistory history = new ConnectionHistory(InstallationId.getRecord().uuid, remoteHost, remoteIp,
                NetUtils.getPublicIp(), AppPrefs.getSelectedServer(this, false).countryCode,
                NetUtils.getConnectionInfo(this), action);

        ApiFactory.getApi().saveConnection(history).enqueue(new Callback<ConnectionHistory>() {
            @Override
            public void onResponse(Call<ConnectionHistory> call, Response<ConnectionHistory> response) {
                if (!response.isSuccessful()) {
                    Logger.error(TAG, "Connection history send was unsuccessful; ACTION: " + action);
                } else {
                    Logger.info(TAG, "Connection history was successfully updated; ACTION: " + action);
                }
            }

            @Override
            public void onFailure(Call<ConnectionHistory> call, Throwable t) {
                Logger.logThrowable(TAG, "Unable to send connection history; ACTION: " + action, t);
            }
        });
    }

    /**
     * The session is created under the same lock disconnect uses, so a stop sees either no session
     * or this one. The config file must be written before the process thread starts, which is why
     * the three steps run in order on one background task.
     */
    private void startConnection(final boolean forceProtocolTCP) {
        synchronized (this) {
            tunnelSession = new ManagementSocketThread(VPNService.this);
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ServerInfo serverInfo = AppPrefs.getSelectedServer(VPNService.this, false);
                byte[] config = VPNConfigFetchHelper.fetchVpnConfig(VPNService.this, serverInfo);
                VPNBinaryHelper.writeConfigFile(VPNService.this, config, forceProtocolTCP);
                new VpnProcessThread(VPNService.this).start();
            }
        });
    }

    /**
     * Enum.valueOf throws if "CONNECTION_STATE" is missing, so use this only on intents sent by
     * broadcastState.
     */
    public static ConnectionStateManager.ConnectionStatus getConnectionState(Intent intent) {
        return ConnectionStateManager.ConnectionStatus.valueOf(intent.getStringExtra("CONNECTION_STATE"));
    }

    /**
     * Requires watchDog, which is set only between onCreate and onDestroy. The
     * "force_use_tcp_pref_key" preference, false by default, picks the protocol.
     */
    private void startConnecting() {
        destroyTimer.cancel();
        watchDog.start();

        broadcastState(this, ConnectionStateManager.ConnectionStatus.CONNECTING, null);

        boolean forceProtocolTCP =
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("force_use_tcp_pref_key", false);

        startConnection(forceProtocolTCP);
    }

    private void cancelWatchDog() {
        if (watchDog != null) {
            watchDog.cancel();
        }
    }

    /**
     * Called when the watchdog reaches half its time. The CHANGE_PROTOCOL stop is kept in
     * stopReason, so when the process ends, onProcessDone restarts over TCP instead of tearing
     * down.
     */
    @Override
    public void onWarning() {
        Logger.info(TAG, "Half time is exceeded => changing protocol to tcp...");
        requestStop(this, StopReason.CHANGE_PROTOCOL);
    }

    /**
     * DISCONNECTING is broadcast only when a session exists. The session is shut down and the
     * receiver detached under the lock, so pending network tasks no longer reach the closed
     * session.
     */
    public void disconnect(StopReason reason) {
        if (tunnelSession != null) {
            broadcastState(this, ConnectionStateManager.ConnectionStatus.DISCONNECTING, reason);
            synchronized (this) {
                tunnelSession.shutdown();
                tunnelSession = null;
                NetStateReceiver receiver = coreService.getNetStateReceiver();
                if (receiver != null)
                    receiver.detach();
            }
        }
        // A stop that starts this service arrives before the bind to CoreService completes.
        if (coreService != null)
            coreService.getTrafficCounter().resetCounters();

        // After a watchdog timeout, DISCONNECTED with WATCH_DOG is broadcast at once instead of
        // waiting for the process to end.
        if (VPNConnectWatchDog.timedOut) {
            broadcastState(this, ConnectionStateManager.ConnectionStatus.DISCONNECTED, StopReason.WATCH_DOG);
        }
    }

    void onConnected(final String remoteIp, final String remoteHost) {
        File file = new File(VPNBinaryHelper.getConfigFilePath(this));
        if (file.exists()) {
            if (file.delete()) {
                Logger.debug(TAG, "VPN config file was deleted");
            }
        }

        // Clearing the pause reason makes NetStateReceiver treat a later network change as a
        // change rather than a resume.
        pauseReason = null;

        cancelWatchDog();

        this.remoteHost = remoteHost;
        this.remoteIp = remoteIp;

        broadcastState(this, ConnectionStateManager.ConnectionStatus.CONNECTED, null);
        sendConnectionHistory(ConnectionHistory.ConnectionAction.CONNECT);

        // This checks the state that came before the CONNECTED just set. Coming from CONNECTING
        // means a fresh start, which attaches to the connection helper and shows a toast; any
        // other earlier state is a reconnect and only plays a sound.
        if (ConnectionStateManager.getInstance().isPreviousState(ConnectionStateManager.ConnectionStatus.CONNECTING)) {
            if (AppPrefs.isSetupDone(this))
                coreService.getConnectionHelper().attachVpnService(this);
            CommonUtils.playRingtone(this, R.raw.alert, true);
            String countryName = " " + getString(CommonUtils.getStringId(this, "country_" + AppPrefs.getSelectedServer(this, false).countryCode));
            CommonUtils.showToast(this, getString(R.string.connected_to) + countryName, 0);
        } else {
            //for reconnects
            CommonUtils.playRingtone(this, R.raw.blow, true);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showNotification = preferences.getBoolean(getString(R.string.show_notification_pref_key), true);

        if (showNotification) {
            // The old notification is destroyed before a new one is made, so only one exists at a
            // time.
            if (notification != null) {
                notification.destroy();
            }
            notification = new NotificationsManager(this);
        }

        NetStateReceiver receiver = coreService.getNetStateReceiver();
        if (receiver != null) {
            // The receiver gets the live session's command handler here, which lets its delayed
            // tasks pause, resume or report network changes.
            receiver.attach(tunnelSession.getCommandHandler(), VPNService.this);
        }
    }

    /**
     * Created lazily and reset to null at the end of establishTunnel, so each tunnel starts with a
     * fresh builder.
     */
    public VpnService.Builder getBuilder() {
        if (vpnBuilder == null) {
            vpnBuilder = new Builder();
        }
        return vpnBuilder;
    }

    RouteSet getIncludedRoutes() {
        return includedRoutes;
    }

    RouteSet getExcludedRoutes() {
        return excludedRoutes;
    }

    List<String> getDnsServers() {
        return dnsServers;
    }

    // Configures the tun interface from the collected DNS servers and routes and establishes it
    ParcelFileDescriptor establishTunnel() {
        // After getBuilder, builder and vpnBuilder refer to the same object, so both names are
        // used below for one builder.
        Builder builder = getBuilder();

        builder.setSession("ip:" + AppPrefs.getCurrentServerIp(this));

        for (String dnsServer : dnsServers) {
            try {
                vpnBuilder.addDnsServer(dnsServer);
            } catch (IllegalArgumentException e) {
                Logger.logThrowable(TAG, "Couldn't add dns server: " + dnsServer, e);
            }
        }

        includedRoutes.add(new CidrRoute("192.168.42.0", 23), false);
        includedRoutes.add(new CidrRoute("127.0.0.0", 8), false);
        String[] serversToExclude = new String[] {
                getString(R.string.pe_server),
                "ipv4.icanhazip.com"
        };

        for (String serverName : serversToExclude) {
            for (String ip : NetUtils.resolveHostAddresses(serverName)) {
                // Only IPv4 results are added, because CidrRoute handles only dotted-quad
                // addresses.
                if (StringUtils.isValidIpv4(ip)) {
                    includedRoutes.add(new CidrRoute(ip, 32), false);
                }
            }
        }

        // Defaults to true, and only when true are both IPv4 and IPv6 allowed.
        boolean ignoreRoutes = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(getString(R.string.ignore_local_routes_pref_key), true);

        if (ignoreRoutes) {
            allowAllFamilies(builder);
        }

        // Local config
        CidrRoute local4 = NetUtils.getLocalIpv4Config();
        // The local network is added in two cases only: before KitKat with the preference off,
        // through addOrReplace with true, or on KitKat and later with the preference on, through
        // add with false. Other combinations leave it out.
        if (local4 != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !ignoreRoutes) {
                includedRoutes.addOrReplace(local4, true);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ignoreRoutes) {
                includedRoutes.add(local4, false);
            }
        }

        Collection<RouteSet.Entry> includeEntries = includedRoutes.getEntries();

        // Samsung Android 5+ ignores DNS servers outside the VPN range, so a route to the first DNS server is added
        if ("samsung".equals(Build.BRAND) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dnsServers.size() >= 1) {
            try {
                // A /32 route for the first DNS server is checked against every include entry. If
                // none overlaps, it is added to includeEntries so the loop below passes it to the
                // builder. Any exception while building or comparing is logged and the route is
                // skipped.
                RouteSet.Entry dnsRouteEntry = new RouteSet.Entry(new CidrRoute(dnsServers.get(0), 32), true);
                boolean dnsServerOverlaps = false;

                for (RouteSet.Entry entry : includeEntries) {
                    dnsServerOverlaps |= entry.overlaps(dnsRouteEntry);
                }

                if (!dnsServerOverlaps) {
                    String warn = String.format("Warning Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. To enable DNS resolution a route to your DNS Server (%s) has been added.", dnsServers.get(0));
                    Logger.warn(TAG, warn, true);
                    includeEntries.add(dnsRouteEntry);
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error parsing DNS Server IP: " + dnsServers.get(0));
            }
        }

        final RouteSet.Entry multicastRange = new RouteSet.Entry(new CidrRoute("224.0.0.0", 3), true);
        // Add all routes except multicast ones
        for (RouteSet.Entry route : includeEntries) {
            // Each route is tried on its own, so one rejected route does not stop the others.
            try {
                if (multicastRange.overlaps(route)) {
                    Logger.info(TAG, String.format("Ignoring multicast route: %s", route.toString()), true);
                } else
                    vpnBuilder.addRoute(route.getAddress(), route.prefixLength);
            } catch (Exception e) {
                Logger.logThrowable(TAG, "Route rejected by android", e);
            }
        }

        for (RouteSet.Entry route : excludedRoutes.getEntries()) {
            try {
                builder.addRoute(route.toAddressString(), route.prefixLength);
            } catch (IllegalArgumentException e) {
                Logger.logThrowable(TAG, "Route rejected by android: " + route, e);
            }
        }

        // pfd stays null when establish throws, and the caller gets that null.
        ParcelFileDescriptor pfd = null;
        try {
            pfd = vpnBuilder.establish();
        } catch (Exception e) {
            Logger.logThrowable(TAG, "Failed to open tun interface", e);
        }
        // The builder and all collected routes and DNS servers are reset even on failure, so the
        // next call starts empty.
        vpnBuilder = null;

        includedRoutes.clear();
        excludedRoutes.clear();
        dnsServers.clear();
        return pfd;
    }

    void onNetworkUnreachable() {
        // Reacts only to the first report; while the state is already NETWORK_IS_UNREACHABLE,
        // repeat calls do nothing.
        if (ConnectionStateManager.getInstance().getState() != ConnectionStateManager.ConnectionStatus.NETWORK_IS_UNREACHABLE) {
            CommonUtils.playRingtone(this, R.raw.basso, true);
            broadcastState(this, ConnectionStateManager.ConnectionStatus.NETWORK_IS_UNREACHABLE, null);
            VPNBinaryHelper.writeLastUsedConfig(this);
        }
    }

    void onProcessDone() {
        // Cleared in both branches, so the TCP process's own exit is handled as a teardown.
        if (StopReason.CHANGE_PROTOCOL == stopReason) {
            Logger.debug(TAG, "Switching to TCP protocol");
            stopReason = null;
            startConnection(true);
        } else {
            Logger.info(TAG, "VPN process done.");
            if (notification != null) {
                notification.destroy();
            }

            cancelWatchDog();
            if (AppPrefs.isSetupDone(this))
                coreService.getConnectionHelper().detachVpnService();
            coreService.getTrafficCounter().sendTrafficToServer();

            sendConnectionHistory(ConnectionHistory.ConnectionAction.DISCONNECT);
            // The stop reason goes out with DISCONNECTED so receivers can tell a user stop from a
            // watchdog or revoke.
            broadcastState(this, ConnectionStateManager.ConnectionStatus.DISCONNECTED, stopReason);

            // A country change reconnects after one second on a background thread. Any other
            // reason starts the two-minute destroy timer.
            if (StopReason.CHANGE_COUNTRY.equals(stopReason)) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TimeUnit.MILLISECONDS.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        startConnecting();
                    }
                });
            } else {
                destroyTimer.start();
            }
            stopReason = null; //Already processed
            remoteHost = "";
            remoteIp = "";
        }
    }

    public TrafficCounter getTrafficCounter() {
        return coreService.getTrafficCounter();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The watchdog is made here, so startConnecting works only after onCreate. The bind to
        // CoreService is asynchronous.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        watchDog = new VPNConnectWatchDog(this);


        bindService(CoreService.createIntent(this), coreConnection, Context.BIND_AUTO_CREATE);

        Logger.info(TAG, "Create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyTimer.cancel();
        // cancelWatchDog checks for null, so calls after destroy are harmless.
        watchDog = null;

        // Sets the state directly without a local broadcast.
        ConnectionStateManager.getInstance().setState(ConnectionStateManager.ConnectionStatus.DISCONNECTED);
        if (notification != null) {
            notification.destroy();
            notification = null;
        }

        unbindService(coreConnection);

        Logger.info(TAG, "Destroy");
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        // Called when the system takes the VPN permission away; it tears the session down with
        // REVOKE.
        disconnect(StopReason.REVOKE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "StartCommand:" + (intent == null ? "null" : intent.getAction()));
        if (intent != null) {
            String action = intent.getAction();

            if ("com.cytabex.vpntube.core.VpnService.START".equals(action)) {
                startConnecting();
                // START_REDELIVER_INTENT has the system restart the service with this START intent
                // if it is killed.
                return START_REDELIVER_INTENT;
            } else if ("com.cytabex.vpntube.core.VpnService.STOP".equals(action)) {
                stopReason = getStopReason(intent);
                disconnect(stopReason);

                // For FREE_TRAFFIC_EXCEEDED the service stops at once instead of waiting for the
                // destroy timer.
                if (StopReason.FREE_TRAFFIC_EXCEEDED == stopReason) {
                    stopSelf();
                }

                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * coreService is set once the bind completes. A disconnect only logs and keeps the old
     * reference.
     */
    private final ServiceConnection coreConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            coreService = ((CoreService.CoreBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, "Traffic Counter Service has been disconnected");
        }
    };

}
