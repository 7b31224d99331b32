package com.cytabex.vpntube.api.model;

import android.os.Build;

import com.google.a.a.c_2;

import java.io.Serializable;

/**
 * Sent by createDeviceInfo and updateDeviceInfo, and returned by mobileDeviceInfo.
 */
public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 6880410621111540611L;

    @c_2(a = "deviceUUID")
    public DeviceIdentifier deviceUUID;

    @c_2(a = "isTrialTrafficExceeded")
    public Boolean isTrialTrafficExceeded;

    @c_2(a = "remainingBytes")
    public Long remainingBytes;

    @c_2(a = "rewardedPoints")
    public Integer rewardedPoints;

    @c_2(a = "versionCode")
    public Integer versionCode;

    @c_2(a = "versionName")
    public String versionName;

    @c_2(a = "deviceInformation")
    public DeviceInformation deviceInformation;

    @c_2(a = "sendLogsToServer")
    public Boolean sendLogsToServer = false;

    @c_2(a = "realIp")
    public String realIp;

    public static class DeviceIdentifier implements Serializable {

        private static final long serialVersionUID = -8779137864804689465L;

        @c_2(a = "uuid")
        public String uuid;

        @c_2(a = "type")
        public IdentifierType type;

        @c_2(a = "locale")
        public String locale;

        /**
         * Gson sends an enum by its constant name, so renaming a constant changes the value the
         * server receives.
         */
        public enum IdentifierType {
            HWIFACE, BUILD_SERIAL, ANDROID_ID, RANDOMUUID
        }
    }

    public static class DeviceInformation implements Serializable{

        private static final long serialVersionUID = 5421783924923090423L;

        @c_2(a = "brand")
        public String brand;
        @c_2(a = "device")
        public String device;
        @c_2(a = "model")
        public String model;
        @c_2(a = "deviceId")
        public String deviceId;
        @c_2(a = "product")
        public String product;
        @c_2(a = "versionSdk")
        public Integer versionSdk;
        @c_2(a = "versionRelease")
        public String versionRelease;
        @c_2(a = "versionIncremental")
        public String versionIncremental;

        public DeviceInformation(String brand, String device, String model, String deviceId, String product, Integer versionSdk, String versionRelease, String versionIncremental){
            this.brand = brand;
            this.device = device;
            this.model = model;
            this.deviceId = deviceId;
            this.product = product;
            this.versionSdk = versionSdk;
            this.versionRelease = versionRelease;
            this.versionIncremental = versionIncremental;
        }
    }

    /**
     * Both constructors set the same version literals, so change them together.
     */
    public DeviceInfo(){
        this.versionCode = 26;
        this.versionName = "2.2.6";
    }

    /**
     * The Build values are captured when the object is constructed. deviceId receives Build.ID,
     * the build label, which devices on the same build share.
     */
    public DeviceInfo(DeviceIdentifier deviceUuid, String realIpValue){
        this.deviceUUID = deviceUuid;
        this.versionCode = 26;
        this.versionName = "2.2.6";
        this.realIp = realIpValue;
        this.deviceInformation = new DeviceInformation(
                Build.BRAND ,
                Build.DEVICE ,
                Build.MODEL,
                Build.ID,
                Build.PRODUCT,
                android.os.Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE,
                Build.VERSION.INCREMENTAL);
    }

}
