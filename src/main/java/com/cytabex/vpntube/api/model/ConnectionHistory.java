/*
 * Record of one VPN connect or disconnect, written by Gson as the body of the connection-history
 * upload. network and action are private with no accessors, so only the seven-argument constructor
 * sets them; Gson still writes them out.
 */
package com.cytabex.vpntube.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConnectionHistory implements Serializable {

    private static final long serialVersionUID = -6826436432435049954L;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("outerIp")
    public String outerIp;

    @SerializedName("vpnServerIp")
    public String vpnServerIp;

    @SerializedName("realIp")
    public String realIp;

    @SerializedName("vpnServerCountry")
    public String vpnServerCountry;

    @SerializedName("network")
    private String network;

    @SerializedName("action")
    private ConnectionAction action;

    public ConnectionHistory() {

    }

    public ConnectionHistory(String uuid, String outerIp, String vpnServerIp, String realIp, String vpnServerCountry, String network, ConnectionAction action) {
        this.uuid = uuid;
        this.outerIp = outerIp;
        this.vpnServerIp = vpnServerIp;
        this.vpnServerCountry = vpnServerCountry;
        this.network = network;
        this.action = action;
        this.realIp = realIp;

    }

    /**
     * Gson sends the constant name, CONNECT or DISCONNECT, as the action value.
     */
    public enum ConnectionAction {
        CONNECT, DISCONNECT
    }
}
