/*
 * Asks the user whether to reconnect right now. Yes reports RESULT_OK to the target fragment
 * through onActivityResult, and No only closes the dialog. Whenever the fragment stops,
 * VPNConnectWatchDog.timedOut is reset to false.
 */
package com.cytabex.vpntube;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.cytabex.vpntube.core.VPNConnectWatchDog;

public class SomethingWentWrongDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static SomethingWentWrongDialogFragment newInstance() {
        return new SomethingWentWrongDialogFragment();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports back, and only when a target fragment was set.
        if (which == DialogInterface.BUTTON_POSITIVE)
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.app_name) + ". " + getString(R.string.somethingWentWrong))
                        .setMessage(R.string.tryToReconnectRightNow)
                        .setNegativeButton(android.R.string.no, this)
                        .setPositiveButton(android.R.string.yes, this)
                        .create();

        // A touch outside the dialog does not close it, so the user has to choose a button.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is cleared on every stop, whichever button was pressed. SplashActivity reads
        // this flag to decide whether to show the splash.
        VPNConnectWatchDog.timedOut = false;
    }
}
