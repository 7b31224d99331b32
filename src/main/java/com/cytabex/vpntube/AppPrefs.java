/*
 * Keeps app settings in the "APP_PREFS" shared preferences file through static getters and
 * setters, each value under its own fixed key constant. Every setter writes with apply(), so later
 * reads in the same process see the new value at once while the disk write runs in the background.
 * The selected server is stored as Gson JSON. When none is stored, getSelectedServer fetches the
 * server list through the API on a worker thread, picks one with pickDefaultServer and saves it.
 * Absent keys read as the default passed to each getter.
 */
package com.cytabex.vpntube;

import android.content.Context;
import android.widget.Toast;

import com.cytabex.vpntube.api.API;
import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.ServerInfo;
import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.util.NetUtils;

import java.io.IOException;
import java.util.List;

public class AppPrefs extends PrefsBase {

    /**
     * Key strings are used exactly as written, so changing one makes values saved under the old
     * key unreachable.
     */
    private static final String TRTREC945RUY = "TRTREC945RUY";
    private static final String SHOW_AD_ON_START_APP = "TRQ1EGN09854";

    /**
     * SHOW_AD_ON_STOP_VPN only extends the start-app key string, so it is still a separate key and
     * the two ad flags are stored independently.
     */
    private static final String SHOW_AD_ON_STOP_VPN = "TRQ1EGN09854RTCQSTP";

    private static final String SI7POWEVSPT = "SI7POWEVSPT";

    private static final String CURRENT_SERVER_IP = "CURRENT_SERVER_IP";

    private static final String CLMUONE = "CLMUONE";

    private static final String COETQPEE5189BF = "COETQPEE5189BF";

    private static final String NEXT_RATE_PROMPT_TIME = "TTSRUD";

    private static final String CACHE_VERSION = "CACHE_VERSION";

    private static final String SELECTED_SERVER_ID = "SELECTED_SERVER_ID";

    private static final String SHOW_EULA_ON_START = "SHOW_EULA_ON_START";


    public static boolean isShowAdOnStartApp(Context context) {
        return getPrefs(context, "APP_PREFS").getBoolean(SHOW_AD_ON_START_APP, false);
    }

    public static boolean isShowAdOnStopVpn(Context context) {
        return getPrefs(context, "APP_PREFS").getBoolean(SHOW_AD_ON_STOP_VPN, false);
    }

    public static void setShowAdOnStartApp(Context context, boolean flag) {
        getPrefs(context, "APP_PREFS").edit().putBoolean(SHOW_AD_ON_START_APP, flag).apply();
    }

    public static void setShowAdOnStopVpn(Context context, boolean flag) {
        getPrefs(context, "APP_PREFS").edit().putBoolean(SHOW_AD_ON_STOP_VPN, flag).apply();
    }

    public static void setSetupDone(Context context, boolean done) {
        getPrefs(context, "APP_PREFS").edit().putBoolean(TRTREC945RUY, done).apply();
    }

    public static boolean isSetupDone(Context context) {
        return getPrefs(context, "APP_PREFS").getBoolean(TRTREC945RUY, false);
    }

    /**
     * The tick count is stored as an int and reads as 0 until setTimerTicks is first called.
     */
    public static void setTimerTicks(Context context, int timerTicks) {
        getPrefs(context, "APP_PREFS").edit().putInt(SI7POWEVSPT, timerTicks).apply();
    }

    public static int getTimerTicks(Context context) {
        return getPrefs(context, "APP_PREFS").getInt(SI7POWEVSPT, 0);
    }

    public static void setCurrentServerIp(Context context, String serverIp) {
        getPrefs(context, "APP_PREFS").edit().putString(CURRENT_SERVER_IP, serverIp).apply();
    }

    /**
     * The stored string is passed to NetUtils.resolveHostAddresses and only the first entry of the
     * returned array is given back, so a host with several addresses yields one.
     */
    public static String getCurrentServerIp(Context context) {
        return NetUtils.resolveHostAddresses(getPrefs(context, "APP_PREFS").getString(CURRENT_SERVER_IP, ""))[0];
    }

    public static void setClmuFlag(Context context, boolean flag) {
        getPrefs(context, "APP_PREFS").edit().putBoolean(CLMUONE, flag).apply();
    }

    public static boolean isClmuFlag(Context context) {
        return getPrefs(context, "APP_PREFS").getBoolean(CLMUONE, false);
    }

    public static void setCoetqFlag(Context context, boolean flag) {
        getPrefs(context, "APP_PREFS").edit().putBoolean(COETQPEE5189BF, flag).apply();
    }

    public static boolean isCoetqFlag(Context context) {
        return getPrefs(context, "APP_PREFS").getBoolean(COETQPEE5189BF, false);
    }

    /**
     * The caller's value is returned when no prompt time has been stored yet.
     */
    public static long getNextRatePromptTime(Context context, long defaultTime) {
        return getPrefs(context, "APP_PREFS").getLong(NEXT_RATE_PROMPT_TIME, defaultTime);
    }

    public static void setNextRatePromptTime(Context context, long time) {
        getPrefs(context, "APP_PREFS").edit().putLong(NEXT_RATE_PROMPT_TIME, time).apply();
    }


    /**
     * The cache version is kept as a string and reads as "0" before any setCacheVersion call.
     */
    public static String getCacheVersion(Context context) {
        return getPrefs(context, "APP_PREFS").getString(CACHE_VERSION, "0");
    }

    public static void setCacheVersion(Context context, String cacheVersion) {
        getPrefs(context, "APP_PREFS").edit().putString(CACHE_VERSION, cacheVersion).apply();
    }

    /**
     * A null server is ignored, which leaves any earlier saved selection in place. Otherwise the
     * whole ServerInfo, not just an id, is serialized to JSON under SELECTED_SERVER_ID.
     */
    public static void saveSelectedServer(Context context, final ServerInfo server) {
        if (server != null) {
            String json = gson.toJson(server);
            getPrefs(context, "APP_PREFS").edit()
                    .putString(SELECTED_SERVER_ID, json)
                    .apply();
        }
    }


    public static void setShowEulaOnStart(Context context, boolean val) {
        getPrefs(context, "APP_PREFS").edit()
                .putBoolean(SHOW_EULA_ON_START, val)
                .apply();
    }

    public static boolean isShowEulaOnStart(Context context) {
        return getPrefs(context, "APP_PREFS").getBoolean(SHOW_EULA_ON_START, false);
    }

    /**
     * Get currently selected server
     *
     * @return server info
     */
    public static ServerInfo getSelectedServer(final Context context, boolean refresh) {
        // A null value means no server has been saved yet, which selects the network branch below.
        // Any stored JSON takes the cached branch instead.
        String selectedServerJson = getPrefs(context, "APP_PREFS").getString(SELECTED_SERVER_ID, null);
        ServerInfo result;
        if (selectedServerJson == null) {
            final API api = ApiFactory.getApi();
            // The one-element array lets the anonymous Runnable hand its result back to this
            // method, because captured locals must be effectively final.
            final ServerInfo[] server = {null};
            // execute() performs a blocking network request and runs on a new thread here. join()
            // below still makes the caller wait, so the method returns its result synchronously.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<ServerInfo> serverInfoList = api.servers().execute().body();
                        // A null body shows a toast but still falls through to pickDefaultServer,
                        // which returns null for a null list.
                        if (serverInfoList == null) {
                            CommonUtils.showToast(context, "Network is not available, try again later.", Toast.LENGTH_SHORT);
                        }
                        server[0] = pickDefaultServer(context, serverInfoList);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            try {
                // join() makes server[0] final before it is read. If the wait is interrupted, the
                // code goes on with whatever value server[0] holds at that moment, possibly null.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Once a server is saved, later calls take the cached branch and do no network fetch.
            saveSelectedServer(context, server[0]);
            result = server[0];
        } else {
            final ServerInfo[] server = {gson.fromJson(selectedServerJson, ServerInfo.class)};
            // With refresh set, the cached server goes to CommonUtils.selectServer on a worker
            // thread and its return value replaces it. That refreshed value is returned but not
            // saved here.
            if (refresh) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        server[0] = CommonUtils.selectServer(context, server[0]);
                    }
                });
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            result = server[0];
        }

        return result;
    }

    /**
     * Returns the first server whose country code matches defaultCountryCode, else the first in
     * the list, or null for a null or empty list.
     */
    private static ServerInfo pickDefaultServer(Context context, List<ServerInfo> serverList) {
        if (serverList != null && !serverList.isEmpty()) {
            // The equals call is made on the resource string, so a null countryCode simply fails
            // to match. For example, a list [de, us, fr] with default "us" returns the us entry,
            // and with default "jp" it returns the de entry.
            String defaultCountryCode = context.getString(R.string.defaultCountryCode);
            for (ServerInfo serverInfo : serverList) {
                if (defaultCountryCode.equals(serverInfo.countryCode)) {
                    return serverInfo;
                }
            }
            return serverList.get(0);
        }
        return null;
    }
}
