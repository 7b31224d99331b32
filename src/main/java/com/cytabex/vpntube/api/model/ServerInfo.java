/*
 * One VPN server entry from the server list, compared by id alone.
 */
package com.cytabex.vpntube.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServerInfo implements Serializable {

    private static final long serialVersionUID = 2225192769809881743L;

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("id")
    public Integer id;

    @SerializedName("host")
    public String host;

    @SerializedName("countryCode")
    public String countryCode;

    /**
     * Equality and hash use only id, so entries with equal ids match whatever their host or
     * enabled flag. Two null ids are equal and both hash to 0, so sets and maps keep one entry per
     * id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerInfo that = (ServerInfo) o;
        return !(id != null ? !id.equals(that.id) : that.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
                "enabled=" + enabled +
                ", id=" + id +
                ", host='" + host + '\'' +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }
}
