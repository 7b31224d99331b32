/*
 * Keeps one ongoing notification for a VPNService up to date with traffic speed and connection
 * state. The constructor records the current connection state, prepares a notification builder and
 * registers a local broadcast receiver for traffic-counter intents. Each broadcast turns the
 * intent into a speed line and a title of app name, selected server country and state text, then
 * posts the notification under the fixed id 177. Nothing is posted until the first broadcast
 * arrives. destroy cancels the notification and unregisters the receiver, which stops the updates.
 */
package com.cytabex.vpntube;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cytabex.vpntube.api.model.ServerInfo;
import com.cytabex.vpntube.core.ConnectionStateManager;
import com.cytabex.vpntube.core.VPNService;
import com.cytabex.vpntube.util.CommonUtils;

public class NotificationsManager {

    private final String tag = "NotificationsManager";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private VPNService vpnService;
    /**
     * State the current builder was built for; each update compares it with the live state so the
     * builder is rebuilt once per state change.
     */
    private ConnectionStateManager.ConnectionStatus shownState;
    /**
     * Runs on every traffic-counter broadcast and reposts the notification with fresh speed and
     * title text.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String speedText = vpnService.getTrafficCounter().getNotifier().getNetStateUpDownForNotification(intent);
            updateNotification(speedText, buildContentText());
        }
    };

    public NotificationsManager(VPNService vpnService) {
        this.notificationManager = (NotificationManager) vpnService.getSystemService(Context.NOTIFICATION_SERVICE);
        this.vpnService = vpnService;
        shownState = ConnectionStateManager.getInstance().getState();
        buildNotification();
        IntentFilter filter = new IntentFilter("com.cytabex.vpntube.core.TrafficCounter.IF_TRAFFIC_COUNTER");
        // Registration comes after buildNotification, so the builder already exists when the first
        // broadcast is handled; destroy undoes it.
        LocalBroadcastManager.getInstance(vpnService).registerReceiver(receiver, filter);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addStopAction(NotificationCompat.Builder builder) {
        Intent intent = new Intent(vpnService, MainActivity.class);
        intent.setAction("com.cytabex.vpntube.MainFragment.disconnectVPNDialogAction");
        // Request code 0 is also used by the content intent in buildNotification, but the intents
        // differ in action, so they yield separate PendingIntents.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(vpnService, 0, intent, 0);

        NotificationCompat.Action action = new NotificationCompat.Action(R.mipmap.ic_close_vpn, vpnService.getString(R.string.word_stop), resultPendingIntent);
        builder.addAction(action);
    }

    private void updateNotification(String speedText, String text) {
        if (shownState != ConnectionStateManager.getInstance().getState()) {
            shownState = ConnectionStateManager.getInstance().getState();
            // A fresh builder also resets setWhen to the current time; the texts are set right
            // after, so nothing shown is lost.
            buildNotification();
        }
        builder.setContentText(speedText);
        builder.setContentTitle(text);
        Notification notification = builder.build();
        // Posting under the same id replaces the existing notification instead of adding another;
        // destroy cancels this id.
        notificationManager.notify(177, notification);
    }

    private void buildNotification() {
        Intent notificationIntent = new Intent(vpnService, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
        PendingIntent intent = PendingIntent.getActivity(vpnService, 0, notificationIntent, 0);

        // Ongoing and not auto-cancelled so the user can't clear it; alerting once keeps the
        // frequent speed updates silent.
        builder = new NotificationCompat.Builder(vpnService)
                .setSmallIcon(R.drawable.ic_stat_connected)
                .setLargeIcon(BitmapFactory.decodeResource(vpnService.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(false).setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent);

        addStopAction(builder);
    }

    private String buildContentText() {
        ServerInfo info = AppPrefs.getSelectedServer(vpnService, false);
        // The country name is looked up by resource name, e.g. country code "de" gives the string
        // "country_de".
        String countryName = vpnService.getString(CommonUtils.getStringId(vpnService, "country_" + info.countryCode));
        String stateText = ConnectionStateManager.getInstance().getState().getStatusText(vpnService);
        return vpnService.getString(R.string.app_name) + ". " + countryName + " - " + stateText;
    }

    public void destroy() {
        if (notificationManager != null) {
            notificationManager.cancel(177);
        }
        LocalBroadcastManager.getInstance(vpnService).unregisterReceiver(receiver);
        Logger.debug(tag, "Destroying Notifications manager");
    }
}
