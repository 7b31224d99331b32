/*
 * Full-screen splash that starts CoreService and shows its progress from local
 * "ACTION_INIT_STATUS_CHANGED" broadcasts carrying an "INIT_STATUS" int. Status 4 opens
 * MainActivity 400 ms later and finishes the splash. When the connection is not DISCONNECTED or
 * VPNConnectWatchDog.timedOut is set, it goes straight to MainActivity instead. After creation it
 * hides the action bar and, 300 ms later, the system bars.
 */
package com.cytabex.vpntube;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.cytabex.vpntube.core.ConnectionStateManager;
import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.core.VPNConnectWatchDog;

public class SplashActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * These codes must match the INIT_STATUS values sent by the broadcaster. They are boxed
     * Integers and are compared with equals.
     */
    public static final Integer STATUS_CREATING_PROFILE = 0;
    public static final Integer STATUS_INITIALIZING = 1;
    public static final Integer STATUS_FETCHING_TRAFFIC = 2;
    public static final Integer STATUS_FETCHING_SERVERS = 3;
    public static final Integer STATUS_READY = 4;
    private final Handler handler = new Handler();
    /**
     * Hides the status and navigation bars.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            fullscreenView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    private View fullscreenView;
    private TextView statusText;
    /**
     * Hides the action bar, then the system UI.
     */
    private final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideActionBarThenSystemUi();
        }
    };

    private void hideActionBarThenSystemUi() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Schedule a runnable to remove the status and navigation bar after a delay
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    /**
     * Shows the initialization progress and opens the main screen once ready.
     */
    private BroadcastReceiver initStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which matches no branch, so the broadcast is ignored. Code
            // 3 is tested before 2, but each code matches exactly one branch.
            Integer status = intent.getIntExtra("INIT_STATUS", -1);

            if (status.equals(STATUS_CREATING_PROFILE)) { // 0
                statusText.setText(R.string.initCreatingProfile);
            } else if (status.equals(STATUS_INITIALIZING)) { // 1
                statusText.setText(R.string.initInitializing);
            } else if (status.equals(STATUS_FETCHING_SERVERS)) { // 3
                statusText.setText(R.string.initFetchListOfServers);
            } else if (status.equals(STATUS_FETCHING_TRAFFIC)) { // 2
                statusText.setText(R.string.initFetchAllowedTraffic);
            } else if (status.equals(STATUS_READY)) { // 4
                statusText.setText(R.string.status_ready);

                // The delay keeps the ready text on screen for 400 ms before MainActivity opens.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = MainActivity.createIntent(SplashActivity.this);
                        startActivity(intent);
                        finish();
                    }
                }, 400L);
            }


        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("SplashActivity", "Create");
        setContentView(R.layout.activity_splash);
        ConnectionStateManager.ConnectionStatus state = ConnectionStateManager.getInstance().getState();

        // The views are found and the receiver registered only on this path. Otherwise the splash
        // is skipped and the activity finishes at once.
        if (state == ConnectionStateManager.ConnectionStatus.DISCONNECTED && !VPNConnectWatchDog.timedOut) {
            fullscreenView = findViewById(R.id.fullscreen_content);
            statusText = findViewById(R.id.init_status);
            IntentFilter intentFilter = new IntentFilter("ACTION_INIT_STATUS_CHANGED");
            LocalBroadcastManager.getInstance(this).registerReceiver(initStatusReceiver, intentFilter);

            startService(CoreService.createIntent(this));
        } else {
            startActivity(MainActivity.createIntent(this));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("SplashActivity", "Destroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(initStatusReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the action bar and system UI once the activity has been created.
        handler.removeCallbacks(hideActionBarRunnable);
        handler.post(hideActionBarRunnable);
    }
}
