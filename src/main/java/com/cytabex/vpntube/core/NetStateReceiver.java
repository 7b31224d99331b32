/*
 * Watches connectivity broadcasts and pauses or resumes the attached tunnel after a delay. The
 * first broadcast after creation only refreshes the baseline. Later broadcasts compare the active
 * network with the last state and the last connected network. Losing the network schedules a pause
 * in 17 seconds. Reconnecting or moving to a different network cancels that pause and schedules,
 * in 3.5 seconds, either a resume or a network-change notice. Both delayed tasks run on App's main
 * handler and use the commandHandler and vpnService set by attach and cleared by detach.
 * NetNotifier reports online or offline through a local broadcast.
 */
package com.cytabex.vpntube.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cytabex.vpntube.App;
import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.util.CommonUtils;

import java.util.concurrent.TimeUnit;

public class NetStateReceiver extends BroadcastReceiver {
    /**
     * Grace period before pausing: if a connection returns within 17 seconds,
     * handleConnectivityChange removes the pending pause.
     */
    private static final long NETWORK_LOST_DELAY = TimeUnit.SECONDS.toMillis(17);

    /**
     * Stays false until the first CONNECTIVITY_ACTION arrives. That broadcast only reloads the
     * baseline and never schedules a task.
     */
    private boolean connectivityChecked = false;

    private static final String TAG = "NetStateReceiver";

    /**
     * Replaced only when the new state is CONNECTED, so it holds the last network that was
     * connected, while lastState follows every change.
     */
    private NetworkInfo lastNetworkInfo;
    private NetworkInfo.State lastState;

    private ManagementCommander commandHandler;
    private VPNService vpnService;

    private NetNotifier notifier;

    /**
     * Pauses the tunnel only when a command handler is attached, but always reports offline.
     */
    private Runnable lostNetworkTask = new Runnable() {
        @Override
        public void run() {
            if (null != commandHandler) {
                Logger.debug(TAG, "############# LOST NETWORK > Pausing VPN...");
                commandHandler.pause(VPNService.PauseReason.NO_NETWORK);
            }

            notifier.sendOnlineState(false);
        }
    };

    /**
     * Holds the resume that is still pending, so a newer change or a loss of network can cancel it
     * before it runs.
     */
    private Runnable resumeTask;
    private CoreService coreService;

    /**
     * Seeds the baseline from the currently active network; with no active network the state
     * starts as DISCONNECTED.
     */
    public NetStateReceiver(CoreService coreService) {
        this.coreService = coreService;
        notifier = new NetNotifier(this.coreService);
        lastNetworkInfo = CommonUtils.getActiveNetworkInfo(coreService);
        if (lastNetworkInfo != null) {
            lastState = lastNetworkInfo.getState();
        } else {
            lastState = NetworkInfo.State.DISCONNECTED;
        }
    }

    private void handleConnectivityChange(final Context context) {
        NetworkInfo networkInfo = CommonUtils.getActiveNetworkInfo(context);
        logNetworkInfo(networkInfo);

        if (null != networkInfo) {
            final NetworkInfo.State state = networkInfo.getState();
            final boolean isSameNet = CommonUtils.isSameNetwork(networkInfo, lastNetworkInfo, false);

            // Acts only on a move into CONNECTED or a switch to a different network. CONNECTED to
            // CONNECTED on the same network does nothing, while Wi-Fi to mobile triggers even if
            // both are connected.
            if (((NetworkInfo.State.CONNECTED == state) && (lastState != NetworkInfo.State.CONNECTED))
                    || !isSameNet) {
                App.getMainHandler().removeCallbacks(lostNetworkTask);

                // Any earlier pending resume is dropped, so only the latest change runs.
                if (resumeTask != null) {
                    App.getMainHandler().removeCallbacks(resumeTask);
                    resumeTask = null;
                }

                resumeTask = new Runnable() {
                    @Override
                    public void run() {
                        if (vpnService != null) {
                            // A tunnel paused for lack of network is resumed. Otherwise the tunnel
                            // is told about the network change, with the isSameNet value captured
                            // when the task was created, and CONNECTED is broadcast again.
                            if (VPNService.PauseReason.NO_NETWORK == vpnService.pauseReason) {
                                if (null != commandHandler) {
                                    Logger.debug(TAG, "Resume VPN will be invoked");
                                    commandHandler.resume();
                                }
                            } else {
                                if (null != commandHandler) {
                                    Logger.debug(TAG, "############# Network change invoking...; isSameNetwork:" + isSameNet);
                                    commandHandler.onNetworkChange(isSameNet);
                                    VPNService.broadcastState(context, ConnectionStateManager.ConnectionStatus.CONNECTED, null);
                                }
                            }
                        }

                        // Online is reported even when no service is attached.
                        notifier.sendOnlineState(true);
                    }
                };

                // 3000 ms plus 500 ms gives a 3.5-second delay before the resume or network-change
                // notice.
                App.getMainHandler().postDelayed(resumeTask, TimeUnit.SECONDS.toMillis(3) + TimeUnit.MILLISECONDS.toMillis(500));
            }

            lastState = state;

            if (lastState == NetworkInfo.State.CONNECTED) {
                lastNetworkInfo = networkInfo;
            }
        } else {
            // With no active network, the pause timer is removed and posted again, so at most one
            // is pending. Any pending resume is cancelled so that it cannot undo the coming pause.
            lastState = NetworkInfo.State.DISCONNECTED;
            App.getMainHandler().removeCallbacks(lostNetworkTask);
            App.getMainHandler().postDelayed(lostNetworkTask, NETWORK_LOST_DELAY);

            if (resumeTask != null) {
                App.getMainHandler().removeCallbacks(resumeTask);
                resumeTask = null;
            }
        }
    }

    private void logNetworkInfo(NetworkInfo networkInfo) {
        Logger.debug(TAG, " \r\n");
        Logger.debug(TAG, "***************************************************");
        Logger.debug(TAG, "Network state changed");
        if (null != networkInfo) {
            Logger.debug(TAG, networkInfo.toString());

            Logger.debug(TAG, "State:" + networkInfo.getState());
            Logger.debug(TAG, "SubtypeName:" + networkInfo.getSubtypeName());
            Logger.debug(TAG, "ExtraInfo:" + networkInfo.getExtraInfo());
            Logger.debug(TAG, "Type:" + networkInfo.getType() + "; typeName:" + networkInfo.getTypeName());
            Logger.debug(TAG, "isConnectedOrConnecting:" + networkInfo.isConnectedOrConnecting());
            Logger.debug(TAG, "Is prev network equal to current: " + CommonUtils.isSameNetwork(networkInfo, lastNetworkInfo, true));
            Logger.debug(TAG, "NET INFO LONG:" + networkInfo);
            Logger.debug(TAG, "WIFI active:" + CommonUtils.isWifiConnected(coreService));
            Logger.debug(TAG, "MOBILE active:" + CommonUtils.isMobileConnected(coreService));
        } else {
            Logger.debug(TAG, "NetworkInfo is NULL");
        }
        Logger.debug(TAG, "***************************************************");
    }

    /**
     * After this, both delayed tasks skip their tunnel calls and only send the online state.
     */
    public void detach() {
        commandHandler = null;
        vpnService = null;
        Logger.debug(TAG, "Cleaning OvpnCommandsHandler and VpnService from NetStateReceiver");
    }

    public void attach(ManagementCommander commandHandler, VPNService vpnService) {
        this.commandHandler = commandHandler;
        this.vpnService = vpnService;
        Logger.debug(TAG, "OvpnCommandsHandler and VpnService were set to NetStateReceiver");
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (!connectivityChecked) {
                lastNetworkInfo = CommonUtils.getActiveNetworkInfo(coreService);
                if (lastNetworkInfo != null) {
                    lastState = lastNetworkInfo.getState();
                } else {
                    lastState = NetworkInfo.State.DISCONNECTED;
                }
                connectivityChecked = true;
            } else {
                handleConnectivityChange(context);
            }
        }
    }


    /**
     * Uses LocalBroadcastManager, so only receivers in this app's process see the state. isOnline
     * reads the same extra and returns false when it is absent.
     */
    public static final class NetNotifier {

        private CoreService coreService;

        public NetNotifier(CoreService coreService) {
            this.coreService = coreService;
        }

        private void sendOnlineState(boolean online) {
            Intent intent = new Intent("com.cytabex.vpntube.core.NetStateReceiver.IF_NET_NOTIFIER");
            intent.putExtra("com.cytabex.vpntube.core.NetStateReceiver.IF_NET_NOTIFIER.NET_STATE_IS_ONLINE", online);
            android.support.v4.content.LocalBroadcastManager.getInstance(coreService).sendBroadcast(intent);
        }

        public static boolean isOnline(Intent intent) {
            return intent.getBooleanExtra("com.cytabex.vpntube.core.NetStateReceiver.IF_NET_NOTIFIER.NET_STATE_IS_ONLINE", false);
        }
    }

}
