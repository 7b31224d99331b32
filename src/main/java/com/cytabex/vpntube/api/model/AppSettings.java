package com.cytabex.vpntube.api.model;

import java.io.Serializable;

/**
 * Only the six fields that ApiFactory.loadAppSettings reads reach stored prefs. The traffic fields
 * and sendLogsToServer are not read there.
 */
public class AppSettings implements Serializable {

    /**
     * Changing this breaks reading instances serialized before the change.
     */
    private static final long serialVersionUID = 6825328834218033903L;

    @com.google.a.a.c_2(a = "freeTrafficMegabytes")
    public Long freeTrafficMegabytes;

    @com.google.a.a.c_2(a = "adsTrafficMegabytes")
    public Long adsTrafficMegabytes;

    @com.google.a.a.c_2(a = "updateTrafficInfoThresholdMegaBytes")
    public Long updateTrafficInfoThresholdMegaBytes;

    /**
     * These start as false, not null. loadAppSettings skips only null, so a field left at its
     * default is still written to prefs as false.
     */
    @com.google.a.a.c_2(a = "closeOnEmu")
    public Boolean closeOnEmu = false;

    @com.google.a.a.c_2(a = "closeOnVerifyInstaller")
    public Boolean closeOnVerifyInstaller = false;

    @com.google.a.a.c_2(a = "showEulaAtStart")
    public Boolean showEulaAtStart = false;

    @com.google.a.a.c_2(a = "sendLogsToServer")
    public Boolean sendLogsToServer = false;

    @com.google.a.a.c_2(a = "showAdOnStartApp")
    public Boolean showAdOnStartApp = false;

    @com.google.a.a.c_2(a = "showAdOnStopVpn")
    public Boolean showAdOnStopVpn = false;

    @com.google.a.a.c_2(a = "minSupportedVersion")
    public Integer minSupportedVersion = 0;

    /**
     * minSupportedVersion is left out of this text.
     */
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
