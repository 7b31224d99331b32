/*
 * Builds ad requests and decides whether ads may show. Ads show when setup is done or the
 * "force_show_ads" preference is true.
 */
package com.cytabex.vpntube.ads;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.cytabex.vpntube.App;
import com.cytabex.vpntube.AppPrefs;

public class AdUtils {

    /**
     * Debug builds register fixed test devices on every request; other builds send a plain
     * request.
     */
    static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (App.isDebugEnabled()) {
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("41ABAF056A0155F6236B1EB4D5C268EE")
                    .addTestDevice("40779DE23EB195E7AF3B0AA35CA2A0BE")
                    .addTestDevice("848468B5F9D64179EC31519D158038EA");
        }
        return builder.build();
    }

    public static boolean shouldShowAds(Context context) {
        boolean debug = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_show_ads", false);
        return AppPrefs.isSetupDone(context) || debug;
    }

}
