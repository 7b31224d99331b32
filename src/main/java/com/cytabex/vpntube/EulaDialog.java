/*
 * Shows the end-user license agreement in a dialog that cannot be cancelled, once per app version
 * code. The result is remembered in the default shared preferences under "app_eula_" plus the
 * version code. show(false) skips the dialog when that key is true, while show(true) always shows
 * it. Accepting stores true and dismisses the dialog. Declining stores false, asks VPNService to
 * stop when the connection is not disconnected, then moves the task to the back and finishes the
 * activity.
 */
package com.cytabex.vpntube;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cytabex.vpntube.core.ConnectionStateManager;
import com.cytabex.vpntube.core.VPNService;

public class EulaDialog {
    private Activity activity;
    /**
     * Combined with the version code to form the key; for example, version code 42 gives
     * "app_eula_42", which has no stored value until that version's dialog is answered.
     */
    private String eulaPrefix = "app_eula_";

    public EulaDialog(Activity a) {
        activity = a;
    }

    /**
     * Returns package info for the app's own package, or null when the package manager throws
     * NameNotFoundException.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo versionInfo = null;
        try {
            versionInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionInfo;
    }

    public void show(boolean always) {
        final PackageInfo versionInfo = getPackageInfo();

        // the key changes every time the version code is incremented
        final String key = eulaPrefix + versionInfo.versionCode;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean hasBeenShown = prefs.getBoolean(key, false);
        if (!hasBeenShown || always) {

            // Show the Eula
            String developerName = activity.getString(R.string.developer_name);
            String appName = activity.getString(R.string.eula_app_name);
            // R.string.eula is a format string that gets the developer name and app name filled in
            // before it is parsed as HTML.
            final String eulaHtml = activity.getString(R.string.eula, developerName, appName);
            final Spanned eulaText;
            // From Android N the overload with mode flags is used, because older releases only
            // offer the one-argument fromHtml.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                eulaText = Html.fromHtml(eulaHtml, Html.FROM_HTML_MODE_LEGACY);
            }else{
                eulaText = Html.fromHtml(eulaHtml);
            }

            // Lock the activity to portrait orientation
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            String headerTitle = activity.getString(R.string.app_name) + " v" + versionInfo.versionName;
            // Inflated with no parent because the view becomes the dialog's custom title. It shows
            // the terms-of-use text, then the app name with "v" and the versionName.
            View title = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_title, null);
            TextView headerName = title.findViewById(R.id.dialogHeaderName);
            headerName.setText(activity.getString(R.string.eula_terms_of_use) + "\n" + headerTitle);

            // setCancelable(false) stops the back key from dismissing the dialog, so it closes
            // only through one of the two buttons.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity)
                    .setCustomTitle(title)
                    .setMessage(eulaText)
                    .setCancelable(false);
            builder.setPositiveButton(R.string.accept_agreement, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Mark this version as read.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(key, true);
                    editor.apply();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.decline_agreement, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Close the activity as they have declined the EULA
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored as false, so show(false) shows the dialog again on the next start.
                    editor.putBoolean(key, false);
                    editor.apply();
                    // A stop is requested only when the state is not disconnected, so an idle VPN
                    // gets no stop request before the activity finishes.
                    if (!ConnectionStateManager.getInstance().isDisconnected()) {
                        VPNService.requestStop(activity, VPNService.StopReason.USER_REQUEST);
                    }
                    activity.moveTaskToBack(true);
                    activity.finish();
                }

            });
            builder.create()
                    .show();
        }
    }
}
