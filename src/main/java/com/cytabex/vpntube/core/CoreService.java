/*
 * Android service that prepares the app on a pool thread: it loads remote settings, turns the
 * megabyte limits into byte counts, creates the traffic counter and downloads each server's
 * config. It reports progress as local broadcasts of status codes. A run starts on a start command
 * while the service is not yet initialized, and also when the local online notification arrives
 * while no run is active. A second local broadcast tells listeners whether a run is in progress.
 * Bound clients reach the service through the binder and read the limits, the traffic counter and
 * a connection helper that is created on first use.
 */
package com.cytabex.vpntube.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.cytabex.vpntube.CrashHandler;
import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.R;
import com.cytabex.vpntube.SplashActivity;
import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.AppSettings;
import com.cytabex.vpntube.api.model.ServerInfo;
import com.cytabex.vpntube.api.model.DeviceInfo.DeviceIdentifier;
import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.util.InstallationId;
import com.cytabex.vpntube.util.NetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit2.Response;

public class CoreService extends Service {
    private static final String LOG_TAG = CommonUtils.getLogTag(CoreService.class, CoreService.class.getSimpleName());

    /**
     * Copied from the settings, where null becomes false, and also passed to the logger to switch
     * remote logging on or off.
     */
    boolean sendLogsToServer;
    /**
     * Stays null until settings load; the getters turn null into 0.
     */
    private Long freeTrafficBytes;
    private Long adsTrafficBytes;
    /**
     * Stays 0 if the settings request fails.
     */
    private long updateThresholdBytes;
    private ConnectionHelper connectionHelper;
    private TrafficCounter trafficCounter;
    private NetStateReceiver netStateReceiver;
    private CoreBinder binder = new CoreBinder();
    /**
     * Volatile because the pool thread writes it while onStartCommand and the receiver read it on
     * the main thread.
     */
    private volatile boolean initialized = false;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Guards only the online receiver; onStartCommand does not check it, so a start command during
     * a run queues another run.
     */
    private volatile boolean initInProgress = false;
    /**
     * Reset at the start of each run; any failed request in the run sets it.
     */
    private boolean initError = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The crash handler is process-wide, not limited to this service.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        netStateReceiver = new NetStateReceiver(this);
        // Registers for system connectivity changes; onDestroy unregisters it.
        setNetReceiverRegistered(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cytabex.vpntube.core.NetStateReceiver.IF_NET_NOTIFIER");
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, intentFilter);
        Logger.info(LOG_TAG, "Create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        setNetReceiverRegistered(false);
        Logger.info(LOG_TAG, "Destroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (initialized) {
            // Already initialized: the READY status is sent again, so a newly started screen can
            // go on without repeating the network calls.
            broadcastInitStatus(SplashActivity.STATUS_READY);
        } else {
            startInitialization();
        }
        // The system will not recreate the service after killing it; it runs again only on the
        // next start.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("all")
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                //Event when device is online/offline
                case "com.cytabex.vpntube.core.NetStateReceiver.IF_NET_NOTIFIER":
                    // Restarts only when idle and not yet initialized, and only for an online
                    // notification.
                    if (!initialized && !initInProgress)
                        if (NetStateReceiver.NetNotifier.isOnline(intent)) startInitialization();
                    break;
            }
        }
    };

    /**
     * AsyncTask.execute uses the shared serial executor, so queued runs execute one after another,
     * never at the same time.
     */
    private void startInitialization() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Announced before any work so listeners can show progress at once.
                    setInitInProgress(true);
                    initError = false;
                    broadcastInitStatus(SplashActivity.STATUS_CREATING_PROFILE);
                    broadcastInitStatus(SplashActivity.STATUS_INITIALIZING);
                    // The short sleeps keep each status visible; an interrupt in any of them lands
                    // in the outer catch.
                    TimeUnit.MILLISECONDS.sleep(400);
                    // The installation uuid is needed later for each server's config request.
                    DeviceIdentifier mobileId = InstallationId.getRecord();
                    try {
                        // Synchronous call on the pool thread; an HTTP error response also yields
                        // a null body.
                        AppSettings appSettings = ApiFactory.getApi().getAppSettings().execute().body();
                        if (appSettings == null) {
                            Logger.warn(LOG_TAG, "AppSettings BODY returned null. Exiting");
                            CommonUtils.showToast(CoreService.this, "AppSettings BODY returned null. Exiting...", Toast.LENGTH_SHORT);
                            throw new IllegalStateException("BODY return NULL");
                        }
                        if(appSettings.sendLogsToServer == null) {
                            appSettings.sendLogsToServer = false;//disable remote logs by default
                        }
                        // The null default above makes this unboxing safe.
                        sendLogsToServer = appSettings.sendLogsToServer;
                        Logger.setEnabled(sendLogsToServer);
                        if (appSettings.freeTrafficMegabytes == null) {
                            Logger.warn(LOG_TAG, "AppSettings freeTrafficBytes field is null. Set up default value 2000MB", true);
                            appSettings.freeTrafficMegabytes = TrafficCounter.updateIntervalMillis;
                        }
                        if (appSettings.adsTrafficMegabytes == null) {
                            Logger.warn(LOG_TAG, "AppSettings adsTrafficMegabytes field is null. Set up default value 500MB", true);
                            appSettings.adsTrafficMegabytes = 500L;
                        }
                        Logger.info(LOG_TAG, "Loaded AppSettings: " + appSettings);
                        // Unboxed into long arithmetic, so 500 MB gives 500 * 1024 * 1024 =
                        // 524,288,000 bytes without int overflow.
                        freeTrafficBytes = appSettings.freeTrafficMegabytes /*MB*/ * 1024 * 1024;
                        adsTrafficBytes = appSettings.adsTrafficMegabytes /*MB*/ * 1024 * 1024;
                        updateThresholdBytes = appSettings.updateTrafficInfoThresholdMegaBytes /*MB*/ * 1024L * 1024L;
                    } catch (IOException e) {
                        // The previous limits are kept (null on a first run) and the run goes on
                        // to the server list.
                        initError = true;
                        Logger.logThrowable(LOG_TAG, "Error getting mobile device info", e);
                        CommonUtils.showToast(CoreService.this, "Error getting mobile device info", Toast.LENGTH_SHORT);
                    }

                    broadcastInitStatus(SplashActivity.STATUS_FETCHING_TRAFFIC);
                    // Each run replaces the counter, so callers of getTrafficCounter get a new
                    // instance afterwards.
                    trafficCounter = new TrafficCounter(CoreService.this);
                    TimeUnit.MILLISECONDS.sleep(400);

                    broadcastInitStatus(SplashActivity.STATUS_FETCHING_SERVERS);
                    TimeUnit.MILLISECONDS.sleep(400);
                    Response<ArrayList<ServerInfo>> serverInfos = null;

                    try {
                        serverInfos = ApiFactory.getApi().servers().execute();
                    } catch (IOException e) {
                        initError = true;
                        // pool threads are reused, a thread may only prepare one looper
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        Logger.logThrowable(LOG_TAG, "Unable to get servers info", e);
                    }

                    // A failed request or an error response with no body skips the per-server
                    // loop.
                    if (serverInfos != null && serverInfos.body() != null) {
                        for (ServerInfo serverInfo : serverInfos.body()) {
                            try {
                                // One config request per listed server, keyed by this
                                // installation's uuid and the server's country code.
                                ResponseBody responseBody = ApiFactory.getApi().getVpnConf(mobileId.uuid, serverInfo.countryCode).execute().body();

                                if (responseBody != null) try {
                                    // The body is read fully and thrown away; only whether the
                                    // download succeeds counts, and the finally block releases the
                                    // connection even if reading fails.
                                    responseBody.bytes();
                                } finally {
                                    responseBody.close();
                                }
                            } catch (IOException e) {
                                // One failed server marks the whole run failed, but the loop still
                                // tries the rest.
                                initError = true;
                                Logger.logThrowable(LOG_TAG, "Unable to get server config file for country:" + serverInfo.countryCode + "; server:" + serverInfo.id, e);
                            }
                        }
                    }

                    // READY is broadcast after a failed run too; only the initialized flag tells
                    // the two apart.
                    initialized = !initError;
                    broadcastInitStatus(SplashActivity.STATUS_READY);
                } catch (InterruptedException e) {
                    initError = true;
                    initialized = false;
                    Log.e(LOG_TAG, "Initialization error", e);
                    CommonUtils.showToast(CoreService.this, "Initialization Error", Toast.LENGTH_SHORT);
                }

                // Cleared after the run, letting the online receiver start a new run if this one
                // failed.
                setInitInProgress(false);

                if (initialized) {
                    // After success, looks up the public IP and resolves two hosts ahead of later
                    // use.
                    NetUtils.getPublicIp();
                    NetUtils.resolveHostAddresses(getString(R.string.pe_server));
                    NetUtils.resolveHostAddresses("ipv4.icanhazip.com");
                }

            }
        });
    }

    /**
     * The in-progress action and its extra key share one string; the status-change pair below
     * carries SplashActivity status codes.
     */
    public static final String ACTION_CORE_SERVICE_INIT_STATUS = "com.cytabex.vpntube.core.CoreService.INIT_STATUS";
    public static final String EXTRA_CORE_SERVICE_INIT_STATUS = "com.cytabex.vpntube.core.CoreService.INIT_STATUS";
    public static final String ACTION_INIT_STATUS_CHANGED = "ACTION_INIT_STATUS_CHANGED";
    public static final String EXTRA_INIT_STATUS = "INIT_STATUS";

    private void broadcastInitStatus(Integer status) {
        Intent intent = new Intent(ACTION_INIT_STATUS_CHANGED);
        intent.putExtra(EXTRA_INIT_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setNetReceiverRegistered(boolean registered) {
        if (registered) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netStateReceiver, intentFilter);
            Logger.info(LOG_TAG, "NetState receiver has been registered");
        } else {
            // Guarded because unregistering a receiver that was never registered throws.
            if (netStateReceiver != null)
                unregisterReceiver(netStateReceiver);
            Logger.info(LOG_TAG, "NetState receiver has been unregistered");
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, CoreService.class);
    }

    /**
     * Reads the flag from an ACTION_CORE_SERVICE_INIT_STATUS broadcast; a missing extra reads as
     * not in progress.
     */
    public static boolean readInitInProgress(@NonNull Intent intent) {
        return intent.getBooleanExtra(EXTRA_CORE_SERVICE_INIT_STATUS, false);
    }

    private void setInitInProgress(boolean initInProgress) {
        this.initInProgress = initInProgress;
        Intent intent = new Intent(ACTION_CORE_SERVICE_INIT_STATUS);
        intent.putExtra(EXTRA_CORE_SERVICE_INIT_STATUS, initInProgress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public NetStateReceiver getNetStateReceiver() {
        return netStateReceiver;
    }

    public TrafficCounter getTrafficCounter() {
        // Null until the first run reaches the counter step.
        return trafficCounter;
    }

    public ConnectionHelper getConnectionHelper() {
        if (connectionHelper == null) connectionHelper = new ConnectionHelper(this);
        return connectionHelper;
    }

    public Long getFreeTrafficBytes() {
        // Returns 0 when settings never loaded, e.g. after a failed settings request.
        return freeTrafficBytes == null ? 0 : freeTrafficBytes;
    }

    public Long getAdsTrafficBytes() {
        return adsTrafficBytes == null ? 0 : adsTrafficBytes;
    }

    public long getUpdateThresholdBytes() {
        return updateThresholdBytes;
    }

    /**
     * Special implementation for operations by calling service methods directly
     */
    public class CoreBinder extends Binder {
        /**
         * Gives clients bound in the same process direct access to the service's methods.
         */
        public CoreService getService() {
            return CoreService.this;
        }
    }
}
