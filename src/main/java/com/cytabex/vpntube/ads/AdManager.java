/*
 * Runs a banner and an interstitial ad for one Activity and lets callers run an action after an
 * interstitial. showAdThen shows a loaded interstitial and parks the action in pendingAction,
 * which runs when the ad closes. When no ad is loaded, it either runs the action at once (on
 * start) or counts failed calls, retrying the load twice and running the action on the third call.
 * The interstitial reloads after every close. start sets up the banner listener and starts both
 * loads; pause, resume and release follow the host's lifecycle. setCoreService must come before
 * the toast and reward paths, which use the service. Ads are created and loaded only while
 * AdUtils.shouldShowAds allows.
 */
package com.cytabex.vpntube.ads;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.cytabex.vpntube.App;
import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.R;
import com.cytabex.vpntube.core.ConnectionStateManager;
import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.util.CommonUtils;

public class AdManager extends AdManagerBase {

    private Activity activity;
    private AdView banner;
    private InterstitialAd interstitial;
    /**
     * Action waiting for the shown interstitial to close; runPendingAction runs it once and clears
     * it.
     */
    private Runnable pendingAction;
    /**
     * Consecutive showAdThen calls (not on start) that found no loaded ad; reset on close and on
     * the third failure.
     */
    private int failedAttempts = 0;
    /**
     * Set when the on-start show failed, so the next load shows the ad late if onAdReady was
     * reported.
     */
    private boolean interstitialShowing = false;
    /**
     * Set by onAdReady and cleared by onAdHidden; gates the delayed show in onAdLoaded.
     */
    private boolean interstitialReady = false;
    private CoreService coreService;

    public AdManager(Activity activity, AdView banner) {
        this.activity = activity;
        this.banner = banner;
        if (this.activity == null) {
            throw new IllegalStateException("Activity for ad manager could not be null");
        }
        if (this.banner == null) {
            throw new IllegalStateException("AdView for ad manager could not be null");
        }
        loadInterstitial();
    }

    private void setBannerHidden(boolean hidden) {
        if (banner != null) {
            if (hidden) {
                banner.setVisibility(View.GONE);
            } else {
                banner.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadInterstitial() {
        if (AdUtils.shouldShowAds(activity)) {
            // A new InterstitialAd replaces any previous one along with the ad it held; loading is
            // left to requestInterstitial.
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId(activity.getString(R.string.interstitial_ad_unit_id));
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (interstitialReady && interstitialShowing) {
                        interstitial.show();
                    }
                    // Cleared after any load, so the late on-start show is tried once only.
                    interstitialShowing = false;
                }

                @Override
                public void onAdClosed() {
                    interstitialShowing = false;
                    failedAttempts = 0;
                    // Reloading first gives the next showAdThen a chance to find an ad ready; then
                    // the waiting action runs.
                    requestInterstitial();
                    runPendingAction();
                }
            });
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private void refreshTraffic() {
        coreService.getTrafficCounter().refreshTraffic();
    }

    private void loadBanner() {
        if (AdUtils.shouldShowAds(activity) && banner != null) {
            // Delayed 500 ms on the main handler; the inner null check covers release clearing the
            // banner before it fires.
            App.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (banner != null) {
                        banner.loadAd(AdUtils.buildAdRequest());
                    }
                }
            }, 500);
        }
    }

    private void requestInterstitial() {
        if (AdUtils.shouldShowAds(activity)) {
            // Loads only when no ad is loading or loaded.
            if (interstitial != null && !interstitial.isLoading() && !interstitial.isLoaded()) {
                interstitial.loadAd(AdUtils.buildAdRequest());
            }
            Logger.debug("AdManager", "Interstitial ad requested");
        }
    }

    private void markShowingOnStart() {
        interstitialShowing = true;
    }

    @Override
    public void onAdReady() {
        interstitialReady = true;
    }

    public void setCoreService(CoreService coreService) {
        this.coreService = coreService;
        if (coreService == null) {
            throw new IllegalStateException("CoreService for ad manager could not be null");
        }
    }

    public void showAdThen(Runnable runAfter, boolean onStart) {
        if (interstitial == null) {
            // Recreates the ad object when it is missing, for example after release.
            loadInterstitial();
        }
        if (onStart) {
            if (interstitial.isLoaded()) {
                interstitial.show();
                pendingAction = runAfter;
            } else {
                // The action does not wait; markShowingOnStart lets onAdLoaded show the ad once
                // one arrives.
                runAfter.run();
                markShowingOnStart();
                Logger.warn("AdManager", "Show an Ad on start was not successful", true);
            }
        } else {
            if (interstitial.isLoaded()) {
                interstitial.show();
                pendingAction = runAfter;
            } else {
                // Second failure: a new ad object is created and loaded, and the user is told
                // again.
                if (failedAttempts == 1) {
                    failedAttempts++;
                    loadInterstitial();
                    requestInterstitial();
                    CommonUtils.showToast(coreService, activity.getString(R.string.not_succeed_show_ad_and_start_vpn), Toast.LENGTH_SHORT);
                } else if (failedAttempts >= 2) {
                    failedAttempts = 0;
                    pendingAction = runAfter;
                    runPendingAction();
                } else {
                    failedAttempts++;
                    requestInterstitial();
                    CommonUtils.showToast(coreService, activity.getString(R.string.not_succeed_show_ad_and_start_vpn), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    public void onAdHidden() {
        interstitialReady = false;
    }

    @Override
    public void start() {
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Logger.debug("AdManager", "Banner ad loaded");
                // The banner is shown only if ads are still allowed when it finishes loading.
                setBannerHidden(!AdUtils.shouldShowAds(activity));
            }
        });
        loadBanner();
        requestInterstitial();
    }

    @Override
    public void pause() {
        if (banner != null) {
            setBannerHidden(true);
            banner.pause();
        }
    }

    @Override
    public void release() {
        // Drops references; the delayed banner load checks banner for null before using it.
        interstitial = null;
        banner = null;
        coreService = null;
    }

    @Override
    public void resume() {
        if (AdUtils.shouldShowAds(activity)) {
            // Hidden until the new ad loads; the listener set in start makes it visible again.
            setBannerHidden(true);
            banner.loadAd(AdUtils.buildAdRequest());
        }
    }

    public void showRewardAd() {
        // Only while connected. After the ad, the quota is refilled through refreshTraffic and the
        // connection's time is restarted through the helper.
        if (coreService != null && AdUtils.shouldShowAds(coreService) && ConnectionStateManager.getInstance().isConnected()) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    refreshTraffic();
                    coreService.getConnectionHelper().reset();
                    coreService.getConnectionHelper().attach(coreService);
                    coreService.getConnectionHelper().getController().start();
                }
            };
            // Uses the non-start path, so without a loaded ad the refill runs only on the third
            // call.
            showAdThen(action, false);
        }
    }

}
