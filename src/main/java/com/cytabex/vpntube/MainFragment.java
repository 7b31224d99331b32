/*
 * Drives the VPN main screen: a connect/stop button, a server chooser, up/down traffic texts, two
 * counter rings and an ad banner. onCreateView binds CoreService and the views. onStart registers
 * a local broadcast receiver that redraws the screen for each status action and then re-broadcasts
 * the current state, and onStop unregisters it. Clicks read the ConnectionStateManager singleton
 * to choose between starting and stopping, and may show an ad through adManager first. Starting
 * goes through prepareVpn and then onActivityResult with request code 125, which starts
 * VPNService. Dialog results with codes 12 and 13 also end up in onActivityResult.
 */
package com.cytabex.vpntube;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;
import com.cytabex.vpntube.ads.AdManager;
import com.cytabex.vpntube.ads.AdUtils;
import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.ServerInfo;
import com.cytabex.vpntube.core.ConnectionHelper;
import com.cytabex.vpntube.core.ConnectionStateManager;
import com.cytabex.vpntube.core.CoreService;
import com.cytabex.vpntube.core.TrafficCounter;
import com.cytabex.vpntube.core.VPNConnectWatchDog;
import com.cytabex.vpntube.core.VPNService;
import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.util.NetUtils;
import com.cytabex.vpntube.util.ResultCallback;
import com.cytabex.vpntube.view.CircleProgressBar;
import com.cytabex.vpntube.view.CircleProgressWithText;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Set by ButterKnife.bind in onCreateView, so these fields are null before that call.
     */
    protected ImageButton chooseServerButton;
    protected Button connectButton;
    protected TextView netStateUpText;
    protected TextView netStateDownText;
    protected TextView selectedCountryText;
    protected CircleProgressBar progressBar;
    protected CircleProgressWithText countDownProgress;
    protected CircleProgressWithText trafficCounterProgress;
    protected AdView adView;
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Created in onCreateView and nulled in onDestroy. The delayed start-up ad in onStart checks
     * it for null, so it does nothing once the fragment is destroyed.
     */
    private AdManager adManager;

    /**
     * Cancelling the update dialog, for example with the back key, finishes the whole activity
     * instead of just closing the dialog.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    };

    /**
     * The positive answer first tries the market: scheme for this package and falls back to the
     * web store page when no app handles that scheme. In both cases it then finishes the activity.
     */
    private DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                final String appPackageName = getActivity().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                getActivity().finish();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        }
    };


    /**
     * Used for both buttons of the cancel dialog, but only the positive answer stops the VPN, with
     * reason USER_REQUEST. The negative answer only lets the dialog close.
     */
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                VPNService.requestStop(getActivity(), VPNService.StopReason.USER_REQUEST);
            }
        }
    };

    /**
     * Active only between onStart and onStop, so the views change only while the fragment is
     * started. Each case string must match an action added to the filter in onStart, otherwise
     * that case never fires.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.cytabex.vpntube.core.CoreService.INIT_STATUS":
                    boolean initInProgress = CoreService.readInitInProgress(intent);
                    // While CoreService is still initialising, the screen shows the yellow
                    // network-unreachable spinner and closes any open network settings dialog.
                    if (initInProgress) {
                        dismissNetSettingsDialog();
                        showNetworkUnreachableState();
                        selectedCountryText.setText(getString(R.string.status_network_is_unreachable));
                    } else {
                        showDisconnectedState();
                        selectedCountryText.setText(getString(R.string.state_disconnected));
                    }
                    break;
                case "com.cytabex.vpntube.core.TrafficCounter.IF_TRAFFIC_COUNTER": {
                    String netStateUpString = TrafficCounter.TrafficBroadcaster.getNetStateUp(intent);
                    netStateUpText.setText(netStateUpString);

                    String netStateDownString = TrafficCounter.TrafficBroadcaster.getNetStateDown(intent);
                    netStateDownText.setText(netStateDownString);
                }
                break;
                case "com.cytabex.vpntube.core.TimeCounter.IF_TIME_COUNTER": {
                    String timeRemaining = ConnectionHelper.TimeBroadcaster.getTimeText(intent);
                    countDownProgress.setText(timeRemaining);
                    long timeNumber = ConnectionHelper.TimeBroadcaster.getTimeNumber(intent);
                    // Long.MIN_VALUE is treated as "no number". In that case the text still
                    // updates, but the ring keeps its previous progress.
                    if (Long.MIN_VALUE != timeNumber) {
                        // The value is narrowed to int to fit the ring, whose maximum onStart sets
                        // in seconds.
                        countDownProgress.setProgress((int) timeNumber);
                    }
                }
                break;
                case "com.cytabex.vpntube.core.TrafficCounter.IF_TRAFFIC_COUNTER_REMAINING_BYTES": {
                    Long remainingTrafficNumber = TrafficCounter.TrafficBroadcaster.getRemainingTrafficNumber(intent);
                    if (remainingTrafficNumber != Long.MIN_VALUE) {
                        trafficCounterProgress.setProgress(remainingTrafficNumber.intValue());
                        // A new RateDialog is constructed on every remaining-bytes broadcast that
                        // carries a number, and it receives the remaining count.
                        new RateDialog(getActivity(), remainingTrafficNumber);
                    }

                    String remainingTrafficString = TrafficCounter.TrafficBroadcaster.getRemainingTrafficText(intent);
                    trafficCounterProgress.setText(remainingTrafficString);
                }
                break;
                case "com.cytabex.vpntube.core.VpnService.IF_VPN_SERVICE":
                    ConnectionStateManager.ConnectionStatus state = VPNService.getConnectionState(intent);
                    switch (state) {
                        case CONNECTING:
                            Logger.debug("MainFragment", "### CONNECTING ###");
                            showConnectingState();
                            // While connecting, the button reads Cancel. A press then hits the
                            // isConnecting branch of onClick and stops the VPN.
                            connectButton.setText(getString(R.string.word_cancel));
                            selectedCountryText.setText(getString(R.string.state_connecting));
                            break;
                        case DISCONNECTING:
                            Logger.debug("MainFragment", "### DISCONNECTING ###");
                            showConnectingState();
                            selectedCountryText.setText(getString(R.string.state_disconnecting));
                            connectButton.setText(getString(R.string.word_stop));
                            break;
                        case CONNECTED:
                            Logger.debug("MainFragment", "### CONNECTED ###");
                            showDisconnectedState();
                            connectButton.setText(getString(R.string.word_stop));
                            updateSelectedCountry();
                            dismissNetSettingsDialog();
                            break;
                        case DISCONNECTED:
                            Logger.debug("MainFragment", "### DISCONNECTED ###");
                            VPNService.StopReason stopReason = VPNService.getStopReason(intent);
                            // A stop made to switch servers (CHANGE_COUNTRY, sent from
                            // onActivityResult code 13) leaves the spinner state as it is. Every
                            // other stop returns to the idle view with both counter rings.
                            if (!VPNService.StopReason.CHANGE_COUNTRY.equals(stopReason)) {
                                showDisconnectedState();
                            }

                            connectButton.setText(getString(R.string.word_start));
                            netStateDownText.setText("-------");
                            netStateUpText.setText("-------");
                            selectedCountryText.setText(getString(R.string.state_disconnected));
                            // The watchdog flag is static. showSomethingWentWrongDialog resets it,
                            // so each timeout produces one dialog.
                            if (VPNConnectWatchDog.timedOut) {
                                showSomethingWentWrongDialog();
                            }
                            break;
                        case NETWORK_IS_UNREACHABLE:
                            Logger.debug("MainFragment", "### NETWORK UNREACHABLE ###");
                            connectButton.setText(getString(R.string.word_stop));
                            showNetworkUnreachableState();
                            selectedCountryText.setText(getString(R.string.status_network_is_unreachable));
                            break;
                    }
                    break;
                default:
                    Logger.debug("MainFragment", "No such action found");
                    break;
            }
        }
    };

    /**
     * Bound in onCreateView and unbound in onDestroy. Its callbacks arrive on the main thread
     * after onCreateView has returned, so the bound views and adManager already exist when
     * onServiceConnected runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CoreService.CoreBinder binder = (CoreService.CoreBinder) service;
            CoreService coreService = binder.getService();

            TrafficCounter trafficCounter = coreService.getTrafficCounter();
            if (trafficCounter != null) {
                // Asks the counter to re-send its current values, which statusReceiver then shows
                // without waiting for the next change.
                trafficCounter.getNotifier().broadcastCurrent();
                trafficCounterProgress.setProgressMax(trafficCounter.getRemainingTraffic());
            }

            // The core handler is started only after setup is done, which is the same condition
            // onStart uses to listen for time broadcasts.
            if (AppPrefs.isSetupDone(coreService)) {
                coreService.getConnectionHelper().getCoreHandler().start();
            }
            adManager.setCoreService(coreService);
            Logger.debug("MainFragment", "Core Service has been connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("MainFragment", "Core Service has been disconnected");
        }
    };

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    private void setFlagImage(int imageId) {
        chooseServerButton.setImageResource(imageId);
    }

    private void stopVpn(VPNService.StopReason stopReason) {
        VPNService.requestStop(getActivity(), stopReason);
    }

    /**
     * Fetches the server list asynchronously. A successful response opens the chooser with request
     * code 13, which onActivityResult handles. A non-2xx response shows nothing; only a transport
     * failure shows a toast. Nothing is shown once the screen has left its activity.
     */
    private void loadServerList() {
        Call<ArrayList<ServerInfo>> call = ApiFactory.getApi().servers();
        call.enqueue(new Callback<ArrayList<ServerInfo>>() {
            @Override
            public void onResponse(Call<ArrayList<ServerInfo>> call, Response<ArrayList<ServerInfo>> response) {
                FragmentManager fragmentManager = getFragmentManager();
                if (response.isSuccessful() && fragmentManager != null) {
                    ArrayList<ServerInfo> serverInfo = response.body();
                    ChooseServerFragment dialogFragment = ChooseServerFragment.newInstance(serverInfo);
                    dialogFragment.setTargetFragment(MainFragment.this, 13);
                    dialogFragment.show(fragmentManager, "CHOOSE_SERVER_DIALOG");
                }
            }

            @Override
            public void onFailure(Call<ArrayList<ServerInfo>> call, Throwable t) {
                String message = "Can't load list of servers. Please try again later.";
                Logger.logThrowable("MainFragment", message, t);
                if (getActivity() != null)
                    CommonUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * VpnService.prepare returns an intent only when the user still has to grant VPN permission.
     * When it returns null, the OK result is fed straight into onActivityResult, so both paths
     * start the service through the same 125 branch.
     */
    private void prepareVpn() {
        Intent intent = VpnService.prepare(getActivity());
        if (null != intent) {
            startActivityForResult(intent, 125);
        } else {
            onActivityResult(125, Activity.RESULT_OK, null);
        }
    }

    private void updateSelectedCountry() {
        ServerInfo selectedServer = AppPrefs.getSelectedServer(getContext(), true);
        // Resource names are built from the country code: for a code "de", this looks up the
        // mipmap "ic_flag_de" and the string "country_de".
        setFlagImage(CommonUtils.getMipmapId(getActivity(), "ic_flag_" + selectedServer.countryCode));
        selectedCountryText.setText(getString(CommonUtils.getStringId(getActivity(), "country_" + selectedServer.countryCode)));
    }

    /**
     * The dialog's target code 12 routes an OK result into onActivityResult, where it starts
     * VPNService again just as a granted permission does.
     */
    private void showSomethingWentWrongDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        SomethingWentWrongDialogFragment dialogFragment = SomethingWentWrongDialogFragment.newInstance();
        dialogFragment.setTargetFragment(MainFragment.this, 12);
        dialogFragment.show(fragmentManager, "SOMETHING_WRONG_DIALOG");
        VPNConnectWatchDog.timedOut = false;
    }

    private void dismissNetSettingsDialog() {
        Fragment dialogFragment = getFragmentManager().findFragmentByTag("NetSettingsDialog");
        // The tag matches the one used in showNetSettingsDialog. The type check guards against
        // another fragment holding the same tag, and instanceof also rules out null.
        if (null != dialogFragment && dialogFragment instanceof GoToNetSettingsDialogFragment) {
            ((GoToNetSettingsDialogFragment) dialogFragment).dismiss();
        }
    }

    private void showNetSettingsDialog() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            GoToNetSettingsDialogFragment dialogFragment = new GoToNetSettingsDialogFragment();
            dialogFragment.setTargetFragment(MainFragment.this, 15);
            dialogFragment.show(fragmentManager, "NetSettingsDialog");
        }
    }

    /**
     * onStart calls this once the tick count passes its limit. The dialog has only an Update
     * button, ignores touches outside it, and finishes the activity when cancelled.
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.suggest_update_app_to_new_version_message));
        builder.setPositiveButton(R.string.word_update, updateClickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * onResume shows this when the activity was opened with the disconnect-dialog action.
     */
    public void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.app_name) + ". " + getString(R.string.title_cancel));
        builder.setMessage(R.string.cancel_connection_query);
        builder.setNegativeButton(android.R.string.no, cancelClickListener);
        builder.setPositiveButton(android.R.string.yes, cancelClickListener);
        builder.show();
    }

    /**
     * showConnectingState and showNetworkUnreachableState differ only in the spinner drawable.
     * Both hide the two counter rings, while showDisconnectedState does the reverse.
     */
    public void showConnectingState() {
        progressBar.start();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progressbar_drawable));
        trafficCounterProgress.setVisibility(View.INVISIBLE);
        countDownProgress.setVisibility(View.INVISIBLE);
    }

    public void showNetworkUnreachableState() {
        progressBar.start();
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.yelow_custom_progressbar_drawable));
        trafficCounterProgress.setVisibility(View.INVISIBLE);
        countDownProgress.setVisibility(View.INVISIBLE);
    }

    public void showDisconnectedState() {
        progressBar.stop();
        progressBar.setVisibility(View.INVISIBLE);
        trafficCounterProgress.setVisibility(View.VISIBLE);
        countDownProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Built before the branches because the OK branch for codes 12 and 125 and the cancelled
        // branch for 125 all use it.
        Intent intent = VPNService.newIntent(getActivity());
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 13:
                    // A server was picked. The flag and name update right away, and any state
                    // other than disconnected is stopped with CHANGE_COUNTRY so the stop handling
                    // keeps the spinner.
                    updateSelectedCountry();

                    if (!ConnectionStateManager.getInstance().isDisconnected()) {
                        stopVpn(VPNService.StopReason.CHANGE_COUNTRY);
                    }
                    break;

                case 12:
                // Code 12 (retry dialog) and code 125 (VPN permission granted) both start
                // VPNService with the START action.
                case 125:
                    intent.setAction("com.cytabex.vpntube.core.VpnService.START");
                    getActivity().startService(intent);
                    break;

                default:
                    Logger.warn("MainFragment", "The request code was not found: " + requestCode);
            }
        } else if (Activity.RESULT_CANCELED == resultCode) {
            switch (requestCode) {
                case 125:
                    // The user refused VPN permission, so the service that was prepared for
                    // starting is stopped.
                    getActivity().stopService(intent);
                    break;

                default:
                    Logger.warn("MainFragment", "The request code was not found: " + requestCode);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the empty listener interface, otherwise attaching fails
        // at once.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connectVpnBtn:
                ConnectionStateManager connectionStateManager = ConnectionStateManager.getInstance();
                // While disconnected, a press optionally shows an ad and then asks for VPN
                // permission. While connecting, connected or with the network unreachable, it
                // stops the VPN, showing an ad first only if the stop-ad preference is on. A state
                // that matches neither branch leaves the press without effect.
                if (connectionStateManager.isDisconnected()) {
                    if (AdUtils.shouldShowAds(getActivity())) {
                        adManager.showAdThen(new Runnable() {
                            @Override
                            public void run() {
                                prepareVpn();
                            }
                        }, false);
                    } else {
                        prepareVpn();
                    }
                } else if (connectionStateManager.isConnecting()
                        || connectionStateManager.isConnected()
                        || connectionStateManager.getState() == ConnectionStateManager.ConnectionStatus.NETWORK_IS_UNREACHABLE) {
                    if (AppPrefs.isShowAdOnStopVpn(getActivity()) && AdUtils.shouldShowAds(getActivity())) {
                        adManager.showAdThen(new Runnable() {
                            @Override
                            public void run() {
                                stopVpn(VPNService.StopReason.USER_REQUEST);
                            }
                        }, true);
                    } else {
                        stopVpn(VPNService.StopReason.USER_REQUEST);
                    }
                }
                break;

            case R.id.chooseServerImgBtn:
                // An ad precedes the server list only while connected. In any other state the list
                // loads directly.
                if (ConnectionStateManager.getInstance().isConnected()) {
                    if (AdUtils.shouldShowAds(getActivity())) {
                        adManager.showAdThen(new Runnable() {
                            @Override
                            public void run() {
                                loadServerList();
                            }
                        }, false);
                    } else {
                        loadServerList();
                    }
                } else {
                    loadServerList();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adManager.resume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // BIND_AUTO_CREATE creates CoreService if it is not running, and the connection callback
        // follows asynchronously.
        getActivity().bindService(CoreService.createIntent(getActivity()), serviceConnection, Context.BIND_AUTO_CREATE);

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // Must come before the listeners and the AdManager below, because they read the bound
        // fields.
        ButterKnife.bind(this, view);

        connectButton.setOnClickListener(this);
        chooseServerButton.setOnClickListener(this);

        adManager = new AdManager(getActivity(), adView);

        // Tapping the traffic ring opens a reward ad, but only when ads are enabled at view
        // creation.
        if (AdUtils.shouldShowAds(getActivity())) {
            trafficCounterProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adManager.showRewardAd();
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        adManager.release();
        super.onDestroy();

        showDisconnectedState();

        // The binding is always dropped, but CoreService is stopped only while disconnected, so an
        // active VPN keeps its service after the screen is destroyed.
        getActivity().unbindService(serviceConnection);

        if (ConnectionStateManager.getInstance().isDisconnected()) {
            getActivity().stopService(CoreService.createIntent(getActivity()));
        }

        adView = null;
        adManager.release();
        adManager = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        adManager.onAdHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        adManager.onAdReady();

        String cancelIntentAction = "com.cytabex.vpntube.MainFragment.disconnectVPNDialogAction";
        if (cancelIntentAction.equals(getActivity().getIntent().getAction())) {
            showCancelDialog();
        }

        // Clearing the action makes the cancel dialog one-shot, so later resumes with the same
        // activity intent don't show it again.
        getActivity().getIntent().setAction(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        int ticks = AppPrefs.getTimerTicks(getActivity());
        // Once the stored timer tick count exceeds 26, the update dialog appears on every start.
        if (ticks > 26) {
            showUpdateDialog();
        }
        adManager.start();

        if (AdUtils.shouldShowAds(getActivity())
                && ConnectionStateManager.getInstance().isDisconnected()
                && AppPrefs.isShowAdOnStartApp(getActivity())) {
            // The start-up ad waits one second on a main-thread Handler. It only runs while
            // disconnected and with the server's start-up ad setting on, and not once the screen
            // is destroyed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adManager == null) return;
                    adManager.showAdThen(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("MainFragment", "Interstitial ad on start has been shown");
                        }
                    }, true);

                }
            }, 1000);
        }

        if (AppPrefs.isShowEulaOnStart(getActivity())) {
            EulaDialog eulaDialog = new EulaDialog(getActivity());
            eulaDialog.show(false);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cytabex.vpntube.core.CoreService.INIT_STATUS");
        intentFilter.addAction("com.cytabex.vpntube.core.TrafficCounter.IF_TRAFFIC_COUNTER");
        intentFilter.addAction("com.cytabex.vpntube.core.TrafficCounter.IF_TRAFFIC_COUNTER_REMAINING_BYTES");
        intentFilter.addAction("com.cytabex.vpntube.core.VpnService.IF_VPN_SERVICE");

        // Without setup, time-counter broadcasts are not received and the countdown ring keeps the
        // full value set below.
        if (AppPrefs.isSetupDone(getContext())) {
            intentFilter.addAction("com.cytabex.vpntube.core.TimeCounter.IF_TIME_COUNTER");
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, intentFilter);

        // The countdown ring counts seconds: for example, a limit of 3,600,000 ms gives a maximum
        // of 3600, and the ring starts full.
        int progressMax = (int) TimeUnit.MILLISECONDS.toSeconds(ConnectionHelper.TIME_LIMIT_MILLIS);

        countDownProgress.setProgressMax(progressMax);
        countDownProgress.setProgress(progressMax);

        // Runs after the receiver is registered so that the re-sent state reaches it and brings
        // the button and texts in line with the current connection.
        VPNService.broadcastState(getActivity(), ConnectionStateManager.getInstance().getState(), null);

        updateSelectedCountry();
        NetUtils.checkInternetAccessAsync(getActivity(), new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean hasInternetConnection) {
                // The && binds tighter than the ||, so the dialog opens when the check gives no
                // answer, or when there is no internet and the VPN is not connected. With no
                // internet while connected, no dialog opens.
                if (hasInternetConnection == null || !hasInternetConnection && !ConnectionStateManager.getInstance().isConnected()) {
                    showNetSettingsDialog();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        adManager.pause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver);

        // VPNService is stopped on leaving the screen only when the state is exactly DISCONNECTED.
        // Connecting, connected and unreachable states keep it running.
        if (ConnectionStateManager.getInstance().getState() == ConnectionStateManager.ConnectionStatus.DISCONNECTED) {
            getActivity().stopService(VPNService.newIntent(getActivity()));
        }
    }

    /**
     * Has no members. Only onAttach uses it, to require the host activity to implement it.
     */
    public interface OnFragmentInteractionListener {

    }
}
