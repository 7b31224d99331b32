package com.cytabex.vpntube.core;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.cytabex.vpntube.App;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Once the free trial traffic is used up, a connection may last TIME_LIMIT_MILLIS. The time left
 * is broadcast once a second; it goes down only while a VPN is attached and the "stop_timer"
 * preference is off, and at zero the VPN is stopped with TIME_EXCEEDED.
 */
public class ConnectionHelper {
    public static final long TIME_LIMIT_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final long TICK_MILLIS = TimeUnit.SECONDS.toMillis(1);

    private CoreService coreService;
    private VPNService vpnService;
    private long remainingMillis = TIME_LIMIT_MILLIS;
    private boolean counting;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            boolean stopTimer = PreferenceManager.getDefaultSharedPreferences(coreService).getBoolean("stop_timer", false);
            if (counting && vpnService != null && !stopTimer) {
                remainingMillis = Math.max(0, remainingMillis - TICK_MILLIS);
                if (remainingMillis == 0) {
                    counting = false;
                    VPNService.requestStop(coreService, VPNService.StopReason.TIME_EXCEEDED);
                }
            }
            TimeBroadcaster.broadcast(coreService, remainingMillis);
            App.getMainHandler().postDelayed(this, TICK_MILLIS);
        }
    };

    private final Starter coreHandler = new Starter() {
        @Override
        public void start() {
            App.getMainHandler().removeCallbacks(tick);
            App.getMainHandler().post(tick);
        }
    };

    private final Starter controller = new Starter() {
        @Override
        public void start() {
            counting = true;
        }
    };

    ConnectionHelper(CoreService coreService) {
        attach(coreService);
    }

    public void attach(CoreService coreService) {
        this.coreService = coreService;
    }

    /**
     * Starts the countdown of a new connection.
     */
    void attachVpnService(VPNService vpnService) {
        this.vpnService = vpnService;
        reset();
        counting = true;
    }

    void detachVpnService() {
        vpnService = null;
        counting = false;
    }

    /**
     * Full time again.
     */
    public void reset() {
        remainingMillis = TIME_LIMIT_MILLIS;
    }

    /**
     * Its start() begins the once-a-second broadcast.
     */
    public Starter getCoreHandler() {
        return coreHandler;
    }

    /**
     * Its start() lets the countdown run again.
     */
    public Starter getController() {
        return controller;
    }

    public interface Starter {
        void start();
    }

    public static final class TimeBroadcaster {
        private static final String ACTION = "com.cytabex.vpntube.core.TimeCounter.IF_TIME_COUNTER";
        private static final String TIME_TEXT = "TIME_TEXT";
        private static final String TIME_NUMBER = "TIME_NUMBER";

        private static void broadcast(CoreService service, long remainingMillis) {
            long seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis);
            Intent intent = new Intent(ACTION);
            intent.putExtra(TIME_TEXT, String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
            intent.putExtra(TIME_NUMBER, seconds);
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
        }

        public static String getTimeText(Intent intent) {
            return intent.getStringExtra(TIME_TEXT);
        }

        /**
         * Long.MIN_VALUE when the broadcast carries no number.
         */
        public static long getTimeNumber(Intent intent) {
            return intent.getLongExtra(TIME_NUMBER, Long.MIN_VALUE);
        }
    }
}
