/*
 * Stand-in for Google Mobile Ads' banner AdView (the ads SDK is not served here). No ad network:
 * it shows as a plain grey strip, and a load succeeds and tells the listener on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean paused;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        paused = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !paused) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Pauses the banner: a load still in flight is not reported.
     */
    public void pause() {
        paused = true;
    }
}
