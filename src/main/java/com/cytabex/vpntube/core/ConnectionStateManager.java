/*
 * Holds the app-wide VPN connection status as a lazily created singleton. It also remembers the
 * status set just before the current one, so callers can tell which state a transition came from.
 * Each status carries a string resource that supplies its display text.
 */
package com.cytabex.vpntube.core;

import android.content.Context;

import com.cytabex.vpntube.R;

public class ConnectionStateManager {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static ConnectionStateManager INSTANCE;

    private ConnectionStatus state, previousState;

    private ConnectionStateManager() {
        state = ConnectionStatus.DISCONNECTED;
        previousState = ConnectionStatus.DISCONNECTED;
    }

    public static ConnectionStateManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ConnectionStateManager();
        }
        return INSTANCE;
    }

    public void setState(final ConnectionStatus newState) {
        synchronized (this) {
            // Both fields change under the same lock, so previousState holds the value state had
            // right before this call. Setting the same status twice in a row makes both fields
            // equal.
            previousState = state;
            state = newState;
        }
    }

    public ConnectionStatus getState() {
        return state;
    }

    boolean isPreviousState(final ConnectionStatus checkState) {
        return previousState == checkState;
    }

    public boolean isConnected() {
        return getState() == ConnectionStatus.CONNECTED;
    }

    public boolean isConnecting() {
        return getState() == ConnectionStatus.CONNECTING;
    }

    public boolean isDisconnected() {
        return getState() == ConnectionStatus.DISCONNECTED;
    }

    public enum ConnectionStatus {
        DISCONNECTED(R.string.status_disconnected),
        DISCONNECTING(R.string.status_disconnected),
        CONNECTING(R.string.status_connecting),
        CONNECTED(R.string.status_connected),
        NETWORK_IS_UNREACHABLE(R.string.status_network_is_unreachable),
        /**
         * Several statuses share one message: DISCONNECTING shows the disconnected text, and
         * RETRIEVING_INTERSTITIAL_AD shows the connecting text.
         */
        RETRIEVING_INTERSTITIAL_AD(R.string.status_connecting);

        private final int messageResId;

        ConnectionStatus(int messageResId) {
            this.messageResId = messageResId;
        }

        /**
         * Resolves the stored resource id against the caller's context, so the text follows that
         * context's locale.
         */
        public String getStatusText(final Context context) {
            return context.getString(messageResId);
        }
    }
}
