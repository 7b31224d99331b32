/*
 * Tracks VPN traffic for one service. updateByteCounters takes cumulative in and out byte counts,
 * derives the amount used since the previous update, subtracts it from the server-provided
 * remaining allowance and stops the VPN once that allowance reaches zero. The constructor makes
 * blocking network calls to load or create the device record. Later background updates push the
 * remaining bytes back and apply whatever record the server returns. The nested broadcaster
 * formats the counts and the allowance into strings and sends them as local broadcast intents, and
 * a short idle timer posts zero speeds when updates stop arriving.
 */
package com.cytabex.vpntube.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.cytabex.vpntube.App;
import com.cytabex.vpntube.AppPrefs;
import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.R;
import com.cytabex.vpntube.api.API;
import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.DeviceInfo;
import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.util.InstallationId;
import com.cytabex.vpntube.util.NetUtils;
import com.cytabex.vpntube.util.StringUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TrafficCounter {
    private static final String logTag = CommonUtils.getLogTag(TrafficCounter.class, "TrafficCounter");
    /**
     * Slots are total bytes in, total bytes out, bytes in since the previous update and bytes out
     * since the previous update; the broadcaster reads slot 0 as download and slot 1 as upload.
     */
    private long[] byteCounts = {0, 0, 0, 0};
    /**
     * Bytes counted since the last push to the server; once this reaches the service's update
     * threshold, the remaining allowance is sent and the count restarts at zero.
     */
    private long bytesSinceSync;

    /**
     * Each delta is divided by this interval in whole seconds, so with 2000 ms a delta of 3000
     * bytes is shown as 1500 bytes per second.
     */
    static final Long updateIntervalMillis = 2000L;
    private CountDownTimer idleTimer;
    /**
     * Server-side device record; its remainingBytes is the live allowance that updateByteCounters
     * decrements, and it stays null if the constructor's fetch and create both fail.
     */
    private DeviceInfo deviceInfo;
    private CoreService service;

    private TrafficBroadcaster notifier;

    /**
     * Construction blocks for as long as the network requests take, and it throws
     * IllegalStateException when a new record cannot be created.
     */
    TrafficCounter(CoreService service) {
        this.service = service;
        initDeviceInfo();
    }

    /**
     * Keeps a reference back to its counter so that each intent is built from the latest counts,
     * the device record and the service context.
     */
    public static final class TrafficBroadcaster {
        private final TrafficCounter counter;

        private TrafficBroadcaster(TrafficCounter counter) {
            this.counter = counter;
        }

        /**
         * Action of the intent that carries the speed and total strings; receivers registered with
         * LocalBroadcastManager filter on it.
         */
        private static final String TRAFFIC_NOTIFICATION_INTERFACE = "com.cytabex.vpntube.core.TrafficCounter.IF_TRAFFIC_COUNTER";
        public static String getNetStateUp(Intent intent) {
            return intent.getStringExtra(NET_STATE_UP);
        }
        public static String getNetStateDown(Intent intent) {
            return intent.getStringExtra(NET_STATE_DOWN);
        }
        public final String getNetStateUpDownForNotification(Intent intent) {
            return intent.getStringExtra(NET_STATE_UP_DOWN_FOR_NOTIFICATION);
        }

        public static final String NET_STATE_UP = "NET_STATE_UP";
        public static final String NET_STATE_DOWN = "NET_STATE_DOWN";
        public static final String NET_STATE_UP_DOWN_FOR_NOTIFICATION = "NET_STATE_UP_DOWN_FOR_NOTIFICATION";

        private void broadcastTrafficStats(long[] bytes) {
            Intent intent = new Intent(TRAFFIC_NOTIFICATION_INTERFACE);

            String upString, downString, netUpDownForNotification = null;
            // While disconnected, the speed strings are placeholders and the notification template
            // is filled with zeros, whatever the counts hold.
            if (ConnectionStateManager.getInstance().isDisconnected()) {
                upString = downString = "-------";
                netUpDownForNotification = String.format(counter.service.getString(R.string.statusline_bytecount),
                                "0", "0", "0", "0");
            } else {
                long totalUp = bytes[1];
                long totalDown = bytes[0];
                long diffUp = bytes[3];
                long diffDown = bytes[2];

                // Speeds are per second over the update interval
                upString = String.format("%2$s/s %1$s", formatBytes(totalUp, false),
                        formatBytes(diffUp / (updateIntervalMillis / 1000), true));
                // Speed comes first, then the total: a 2 s delta of 3000 bytes with 1536 bytes in
                // total gives "12.0 kbit/s 1.5 KB", with the decimal mark of the default locale.
                downString = String.format("%2$s/s %1$s", formatBytes(totalDown, false),
                        formatBytes(diffDown / (updateIntervalMillis / 1000), true));
                // The notification template receives download total, download speed, upload total
                // and upload speed, in that order.
                netUpDownForNotification = String.format(counter.service.getString(R.string.statusline_bytecount),
                        formatBytes(totalDown, false), formatBytes(diffDown / (updateIntervalMillis / 1000), true),
                        formatBytes(totalUp, false), formatBytes(diffUp / (updateIntervalMillis / 1000), true));
            }


            intent.putExtra(NET_STATE_UP, upString);
            intent.putExtra(NET_STATE_DOWN, downString);
            intent.putExtra(NET_STATE_UP_DOWN_FOR_NOTIFICATION, netUpDownForNotification);

            LocalBroadcastManager.getInstance(counter.service)
                    .sendBroadcast(intent);
        }

        private static final String TRAFFIC_NOTIFICATION_INTERFACE_REMAINING = "com.cytabex.vpntube.core.TrafficCounter.IF_TRAFFIC_COUNTER_REMAINING_BYTES";

        public static String getRemainingTrafficText(Intent intent) {
            return intent.getStringExtra(REMAINING_TRAFFIC_TEXT);
        }

        public static Long getRemainingTrafficNumber(Intent intent) {
            // Long.MIN_VALUE is returned when the intent lacks this extra, so a receiver can tell
            // a missing value from a real zero.
            return intent.getLongExtra(REMAINING_TRAFFIC_NUMBER, Long.MIN_VALUE);
        }

        public static final String REMAINING_TRAFFIC_TEXT = "REMAINING_TRAFFIC_TEXT";
        public static final String REMAINING_TRAFFIC_NUMBER = "REMAINING_TRAFFIC_NUMBER";

        private void broadcastRemainingBytes() {
            String megaBytesString = counter.service.getString(R.string.mega_bytes);
            String remainingMegaBytesFormattedText = "0 " + megaBytesString;
            Long remainingBytesNumber = 0L;
            // A missing record, or a zero or negative balance, is reported as the number 0 with
            // the text "0" followed by the mega_bytes string.
            if (counter.deviceInfo != null && counter.deviceInfo.remainingBytes > 0L) {
                remainingBytesNumber = counter.deviceInfo.remainingBytes;
                // Integer division to kibibytes comes first, then division by 1024.0, so 5,767,168
                // bytes becomes 5632 and then "5.5"; Locale.ENGLISH keeps a dot as the decimal
                // mark.
                remainingMegaBytesFormattedText = String.format(Locale.ENGLISH,"%.1f %s",
                        remainingBytesNumber / 1024 / 1024.0, megaBytesString);
            }

            Intent intent = new Intent(TRAFFIC_NOTIFICATION_INTERFACE_REMAINING);
            intent.putExtra(REMAINING_TRAFFIC_TEXT, remainingMegaBytesFormattedText);
            intent.putExtra(REMAINING_TRAFFIC_NUMBER, remainingBytesNumber);
            LocalBroadcastManager.getInstance(counter.service)
                    .sendBroadcast(intent);
        }

        /**
         * Sends the remaining-allowance intent first, then the stats intent built from the current
         * byteCounts array.
         */
        public void broadcastCurrent() {
            broadcastRemainingBytes();
            broadcastTrafficStats(counter.byteCounts);
        }
    }

    private void scheduleStatusUpdate(Context c) {
        // The timer is created inside a main-thread post because CountDownTimer delivers its
        // callbacks through a Handler bound to the thread that creates it.
        App.getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                // Each update with traffic restarts the 3 s countdown, so onFinish fires only
                // after 3 s without such an update.
                cancelIdleTimer();
                idleTimer = new CountDownTimer(
                        TimeUnit.SECONDS.toMillis(3),
                        1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // byteCounts is read when the timer fires, so the totals are the latest
                        // ones while both speeds are forced to zero.
                        getNotifier().broadcastTrafficStats(new long[]{byteCounts[0], byteCounts[1], 0, 0});

                    }
                };
                idleTimer.start();
            }
        });
    }

    /**
     * isTrialTrafficExceeded is stored as the setup-done preference; a null value leaves the
     * preference as it was.
     */
    private void applyDeviceInfo(Context context, DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        if (deviceInfo.isTrialTrafficExceeded != null) {
            AppPrefs.setSetupDone(context, deviceInfo.isTrialTrafficExceeded);
        }

        // Once setup is done and while disconnected, the server's remaining count is replaced by
        // the service's ads traffic bytes.
        if (AppPrefs.isSetupDone(context) && ConnectionStateManager.getInstance().isDisconnected()) {
            this.deviceInfo.remainingBytes = service.getAdsTrafficBytes();
        }

        // The server's logging flag takes effect only when the service itself has not enabled
        // sending logs.
        if (!service.sendLogsToServer) Logger.setEnabled(deviceInfo.sendLogsToServer);
    }

    /**
     * Speeds are converted to bits and scaled by 1000 with a lowercase k; sizes stay in bytes and
     * are scaled by 1024 with K.
     */
    private static String formatBytes(long bytes, boolean speed) {
        if (speed)
            bytes = bytes * 8;

        int unit = speed ? 1000 : 1024;
        if (bytes < unit) return bytes + (speed ? " bit" : " B");
        // The exponent picks the prefix: for 1536 bytes, log(1536)/log(1024) is about 1.06, so exp
        // is 1, the prefix is K and the text is "1.5 KB". Values below the unit stay whole, as in
        // "500 B" or "800 bit".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (speed ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return speed ?
                String.format(Locale.getDefault(),"%.1f %sbit", bytes / Math.pow(unit, exp), pre) :
                String.format(Locale.getDefault(),"%.1f %sB", bytes / Math.pow(unit, exp), pre);

    }

    /**
     * Returns the first configured locale on API 24 and up, otherwise the configuration's single
     * locale, and can return null.
     */
    private Locale getLocale() {

        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = service.getResources().getConfiguration().getLocales().get(0);
        } else {
            if (service.getResources().getConfiguration().locale != null)
                locale = service.getResources().getConfiguration().locale;
        }
        return  locale;
    }

    private void initDeviceInfo() {
        // The broadcaster is created before any network call, so getNotifier returns it even when
        // loading the record fails.
        notifier = new TrafficBroadcaster(this);

        API api = ApiFactory.getApi();
        try {
            // Retrofit gives a null body for a non-2xx response as well as for an empty one, so
            // any failed lookup leads to creating a new record.
            DeviceInfo deviceInfo = api.mobileDeviceInfo(InstallationId.getRecord().uuid).execute().body();
            if (deviceInfo == null) {

                DeviceInfo.DeviceIdentifier deviceIdentifier = InstallationId.getRecord();
                // Throws before any request is made when the installation record or its uuid is
                // missing.
                checkDeviceDetails(deviceIdentifier);
                if (getLocale() != null) deviceIdentifier.locale = getLocale().toString();
                String publicIp = NetUtils.getPublicIp();
                // The new record carries the installation identifier, its locale when one is
                // known, and the public IP.
                Response<DeviceInfo> response = api.createDeviceInfo(new DeviceInfo(deviceIdentifier, publicIp)).execute();
                if (response.isSuccessful()) {
                    deviceInfo = response.body();
                    if (deviceInfo == null) {
                        Logger.error(logTag, "Unable to create mobile device info");
                        // A successful create with no body shows a toast, waits 3 s, and then lets
                        // IllegalStateException leave the constructor.
                        CommonUtils.showToast(service, "Looks like internet is not available or too slow. Please, try again later.", Toast.LENGTH_LONG, 3L);
                        try {
                            TimeUnit.SECONDS.sleep(3);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        throw new IllegalStateException("Unable to create mobile device info");
                    }
                    Logger.info(logTag, String.format("Mobile device info with id %s successfully created.", deviceIdentifier.uuid ));
                    applyDeviceInfo(service, deviceInfo);
                    getNotifier().broadcastCurrent();
                }
                else {
                    // A failed create, like an IOException below, is only logged, which leaves
                    // deviceInfo null.
                    Logger.error(logTag, "Failure of create mobile device info");
                }
            }
            else {
                Logger.info(logTag, String.format("Mobile device info with id %s successfully got."
                        , InstallationId.getRecord().uuid));
                applyDeviceInfo(service, deviceInfo);
                getNotifier().broadcastCurrent();
            }
        } catch (IOException e) {
            Logger.logThrowable(logTag, "Can't get mobile device info on init ", e);
        }



    }

    private void checkDeviceDetails(DeviceInfo.DeviceIdentifier deviceIdentifier) {

        // A present identifier with a non-blank uuid passes; otherwise the log says which part is
        // missing, the thread sleeps 3 s and IllegalStateException is thrown.
        if (deviceIdentifier != null &&  !StringUtils.isBlank(deviceIdentifier.uuid)) return;

        String description = deviceIdentifier == null ? "The DeviceUUID is null" : "The uuid is blank";
        Logger.error(logTag, String.format(Locale.ENGLISH, "Could not create Mobile device info; %s", description));

        try {
            TimeUnit.SECONDS.sleep(3);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        throw new IllegalStateException("Unable to create mobile device info; DeviceUUID or uuid is not initialized");
    }

    /**
     * Checks the user's traffic limit
     * @return true if the traffic limit has exceeded
     */
    private boolean checkTrafficLimit() {
        Logger.debug(logTag, "MBytes rest:" + deviceInfo.remainingBytes / 1024 / 1024 + "; Is trial traffic exceeded: "
                + AppPrefs.isSetupDone(service));

        // The check runs before the next deltas are subtracted, so the balance can drop below zero
        // in one update and is caught on the following one. For example, 1000 bytes left minus
        // 3000 used gives -2000, and the next call clamps it to 0, pushes that to the server and
        // asks the VPN to stop.
        if (deviceInfo.remainingBytes <= 0) {
            Logger.info(logTag, "Allowed traffic has exceeded. VPN disconnected.");
            deviceInfo.remainingBytes = 0L;
            bytesSinceSync = 0;
            sendTrafficToServer();
            VPNService.requestStop(service, VPNService.StopReason.FREE_TRAFFIC_EXCEEDED);
            return true;
        }
        return false;
    }

    private void cancelIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    public int getRemainingTraffic() {
        // Uses the ads allowance once setup is done and the free allowance otherwise, narrowed to
        // int.
        return AppPrefs.isSetupDone(service) ? service.getAdsTrafficBytes().intValue() : service.getFreeTrafficBytes().intValue();
    }

    /**
     * Both arguments are cumulative counts, not per-call amounts; the deltas come from comparing
     * them with the stored totals.
     */
    void updateByteCounters(long bytesin, long bytesout) {
        if(checkTrafficLimit()) return;
        long newIn = bytesin;
        long newOut = bytesout;

        long lastIn = byteCounts[0];
        long lastOut = byteCounts[1];
        // Deltas are clamped at zero, so a counter that goes backwards adds no traffic: a last
        // value of 10,000 in and a new value of 14,000 give 4000, while a new value of 2,000 gives
        // 0.
        byteCounts[2] = Math.max(0, newIn - lastIn);
        byteCounts[3] = Math.max(0, newOut - lastOut);
        byteCounts = new long[]{newIn, newOut, byteCounts[2], byteCounts[3]};
        deviceInfo.remainingBytes -= byteCounts[2] + byteCounts[3];
        bytesSinceSync += byteCounts[2] + byteCounts[3];

        // Only the balance is sent to the server, not the bytes used, and the sync count restarts
        // afterwards.
        if (bytesSinceSync >= service.getUpdateThresholdBytes()) {
            sendTrafficToServer();
            bytesSinceSync = 0;
        }

        // An update with no traffic cancels the idle timer; any traffic restarts it.
        if (byteCounts[2] == 0 && byteCounts[3] == 0) {
            cancelIdleTimer();
        } else {
            scheduleStatusUpdate(service);
        }

        // broadcastCurrent then sends the remaining-allowance intent followed by this stats intent
        // once more.
        getNotifier().broadcastTrafficStats(byteCounts);

        getNotifier().broadcastCurrent();
    }

    /**
     * Asynchronous. Only the uuid and remaining bytes are sent, and a successful response with a
     * body replaces local device info through applyDeviceInfo. Does nothing while deviceInfo is
     * null, and failures are only logged.
     */
    void sendTrafficToServer() {
        Logger.info(logTag, "Sending traffic statistic to server");
        if (deviceInfo != null) {
            DeviceInfo dInfo = new DeviceInfo();
            dInfo.deviceUUID = InstallationId.getRecord();
            dInfo.remainingBytes = deviceInfo.remainingBytes;
            ApiFactory.getApi().updateDeviceInfo(dInfo).enqueue(new Callback<DeviceInfo>() {
                @Override
                public void onResponse(Call<DeviceInfo> call, Response<DeviceInfo> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        DeviceInfo deviceInfo = response.body();
                        // A successful reply replaces the whole local record, so its
                        // remainingBytes becomes the balance that later updates decrement.
                        applyDeviceInfo(service, deviceInfo);
                        Logger.debug(logTag,
                                "Traffic info successfully updated. Bytes Rest:" + response.body().remainingBytes);
                    }
                }

                @Override
                public void onFailure(Call<DeviceInfo> call, Throwable t) {
                    Logger.logThrowable(logTag, "Error update traffic info on server side: " + t.getMessage(), t);
                }
            });
        }
    }

    void resetCounters() {
        // Totals are zeroed in place, so the next update treats its whole cumulative count as new
        // traffic: 5000 bytes in after a reset subtracts 5000 from the balance.
        byteCounts[0] = 0;
        byteCounts[1] = 0;
        byteCounts[2] = 0;
        byteCounts[3] = 0;
    }

    public TrafficBroadcaster getNotifier() {
        return notifier;
    }

    public void refreshTraffic() {
        // Resets the balance to the ads allowance, broadcasts it, and pushes it to the server.
        deviceInfo.remainingBytes = service.getAdsTrafficBytes();
        getNotifier().broadcastTrafficStats(byteCounts);

        getNotifier().broadcastCurrent();

        sendTrafficToServer();
    }
}
