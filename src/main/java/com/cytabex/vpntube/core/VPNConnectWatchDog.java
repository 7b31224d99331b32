/*
 * Counts down 40 s in 1 s ticks while a VPN connection is being set up. From the tick at 20 s left
 * it calls the service's onWarning once, and when the countdown ends it sets the static timedOut
 * flag and asks the service to stop with the WATCH_DOG reason.
 */
package com.cytabex.vpntube.core;

import android.os.CountDownTimer;

import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.util.CommonUtils;

import java.util.concurrent.TimeUnit;

public class VPNConnectWatchDog extends CountDownTimer {
    private static final String logTag = CommonUtils.getLogTag(VPNConnectWatchDog.class, "VPNConnectWatchDog");

    private final VPNService service;
    private boolean reported;

    /**
     * Shared by all instances and cleared by each new watchdog, so it reflects the most recent
     * one.
     */
    public static boolean timedOut = false;

    VPNConnectWatchDog(VPNService service){
        super(TimeUnit.SECONDS.toMillis(40), 1000);
        this.service = service;
        timedOut = false;
    }

    private void reportSlowConnect() {
        if (!reported) {
            service.onWarning();
            reported = true;
        }
    }

    @Override
    public void onFinish() {
        timedOut = true;
        VPNService.requestStop(service, VPNService.StopReason.WATCH_DOG);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // toSeconds truncates, so 20,999 ms counts as 20 s and triggers the warning; the reported
        // flag keeps later ticks from calling onWarning again.
        if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) <= 20) reportSlowConnect();
        Logger.info(logTag, "TIME SPEND FOR CONNECTING > " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));
    }

    interface WatchDogListener {
        void onWarning();
    }
}
