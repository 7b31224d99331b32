/*
 * Decides on construction whether to ask the user to rate the app and, if so, shows a three-button
 * dialog. The next prompt time is kept in AppPrefs; shouldShow compares it with the current time
 * and the traffic left. Each button moves that time forward by a different number of days, at
 * 09:00 local time. "Yes" opens the store listing, falling back to the web page when no app
 * handles the market link.
 */
package com.cytabex.vpntube;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

public class RateDialog implements DialogInterface.OnClickListener {

    private final Activity activity;
    private final Long remainingTrafficBytes;
    private final Long MAX_REMAINING_MEGABYTES = 1000L;

    public RateDialog(Activity activity, Long remainingTrafficBytes) {
        this.activity = activity;
        this.remainingTrafficBytes = remainingTrafficBytes;
        if (shouldShow()) {
            show();
        }
    }

    /**
     * Only hour and minute are set, so seconds and milliseconds keep their current values; e.g. 5
     * days from 14:30:12 on day D gives D+5 at 09:00:12.
     */
    private void scheduleNextPrompt(int daysToFire) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, daysToFire);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        AppPrefs.setNextRatePromptTime(activity, calendar.getTimeInMillis());
    }

    /**
     * Returns true only once the stored time has passed and either setup is done or little traffic
     * remains.
     */
    private boolean shouldShow() {
        long now = System.currentTimeMillis();
        long promptTime = AppPrefs.getNextRatePromptTime(activity, now);
        // If the stored time equals the current millisecond, no dialog is shown and the prompt
        // moves to the next day at 09:00.
        if (now == promptTime) {
            scheduleNextPrompt(1);
        } else if (now > promptTime) {
            // The traffic check passes while remainingTrafficBytes / 1048576 <= 1000, i.e. below
            // 1,049,624,576 bytes.
            if (AppPrefs.isSetupDone(activity) || (remainingTrafficBytes / 1024 / 1024) <= MAX_REMAINING_MEGABYTES) {
                return true;
            }
        }
        return false;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.custom_dialog_title, null);
        TextView title = view.findViewById(R.id.dialogHeaderName);
        title.setText(R.string.rate_dialog_title);
        // Not cancellable, so the user must press one of the three buttons, and each of them
        // reschedules the prompt.
        new AlertDialog.Builder(activity).setCustomTitle(view).setMessage(R.string.rate_dialog_text).setCancelable(false)
                .setNeutralButton(R.string.later_button_label, this).setNegativeButton(R.string.never_button_label, this)
                .setPositiveButton(R.string.yes_button_label, this).create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String appPackageName = activity.getPackageName();
                try {
                    // The market scheme opens the store app; without a handler it throws
                    // ActivityNotFoundException and the web URL is used.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // Rating postpones the next prompt by 60 days, "never" by 30 and "later" by 5.
                scheduleNextPrompt(60);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                scheduleNextPrompt(30);
                dialog.dismiss();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                scheduleNextPrompt(5);
                dialog.dismiss();
                break;
        }
    }
}
