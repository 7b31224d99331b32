/*
 * Gson-bound settings from the app-settings endpoint; ApiFactory copies the non-null flags into
 * prefs. Gson fills fields after the no-arg constructor runs, so a missing key keeps the
 * initializer below, while an explicit JSON null sets the field to null.
 */
package com.cytabex.vpntube.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppSettings implements Serializable {

    private static final long serialVersionUID = 6825328834218033903L;

    /**
     * The three traffic amounts have no default and stay null when the server omits them.
     */
    @SerializedName("freeTrafficMegabytes")
    public Long freeTrafficMegabytes;

    @SerializedName("adsTrafficMegabytes")
    public Long adsTrafficMegabytes;

    @SerializedName("updateTrafficInfoThresholdMegaBytes")
    public Long updateTrafficInfoThresholdMegaBytes;

    @SerializedName("closeOnEmu")
    public Boolean closeOnEmu = false;

    @SerializedName("closeOnVerifyInstaller")
    public Boolean closeOnVerifyInstaller = false;

    @SerializedName("showEulaAtStart")
    public Boolean showEulaAtStart = false;

    @SerializedName("sendLogsToServer")
    public Boolean sendLogsToServer = false;

    @SerializedName("showAdOnStartApp")
    public Boolean showAdOnStartApp = false;

    @SerializedName("showAdOnStopVpn")
    public Boolean showAdOnStopVpn = false;

    /**
     * Stays 0 when the server omits the key.
     */
    @SerializedName("minSupportedVersion")
    public Integer minSupportedVersion = 0;

    @Override
    public String toString() {
        return "AppSettings{" +
                "freeTrafficMegabytes=" + freeTrafficMegabytes +
                ", adsTrafficMegabytes=" + adsTrafficMegabytes +
                ", updateTrafficInfoThresholdMegaBytes=" + updateTrafficInfoThresholdMegaBytes +
                ", closeOnEmu=" + closeOnEmu +
                ", closeOnVerifyInstaller=" + closeOnVerifyInstaller +
                ", showEulaAtStart=" + showEulaAtStart +
                ", sendLogsToServer=" + sendLogsToServer +
                ", showAdOnStartApp=" + showAdOnStartApp +
                ", showAdOnStopVpn=" + showAdOnStopVpn +
                '}';
    }
}
