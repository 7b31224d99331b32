/*
 * Device record sent to and returned by the mobile-device endpoints: an identifier, remaining
 * traffic, version data and hardware details. Both constructors stamp version code 26 and name
 * "2.2.6". The two-argument one also reads hardware details from android.os.Build of the running
 * device, while Gson uses the no-arg one for server replies.
 */
package com.cytabex.vpntube.api.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

    private static final long serialVersionUID = 6880410621111540611L;

    /**
     * Despite the name, this holds a DeviceIdentifier, serialized as a nested JSON object with
     * uuid, type and locale.
     */
    @SerializedName("deviceUUID")
    public DeviceIdentifier deviceUUID;

    @SerializedName("isTrialTrafficExceeded")
    public Boolean isTrialTrafficExceeded;

    @SerializedName("remainingBytes")
    public Long remainingBytes;

    @SerializedName("rewardedPoints")
    public Integer rewardedPoints;

    @SerializedName("versionCode")
    public Integer versionCode;

    @SerializedName("versionName")
    public String versionName;

    @SerializedName("deviceInformation")
    public DeviceInformation deviceInformation;

    @SerializedName("sendLogsToServer")
    public Boolean sendLogsToServer = false;

    @SerializedName("realIp")
    public String realIp;

    public static class DeviceIdentifier implements Serializable {

        private static final long serialVersionUID = -8779137864804689465L;

        @SerializedName("uuid")
        public String uuid;

        @SerializedName("type")
        public IdentifierType type;

        @SerializedName("locale")
        public String locale;

        /**
         * Tells the server which source the uuid came from; Gson sends the constant name.
         */
        public enum IdentifierType {
            HWIFACE, BUILD_SERIAL, ANDROID_ID, RANDOMUUID
        }
    }

    public static class DeviceInformation implements Serializable{

        private static final long serialVersionUID = 5421783924923090423L;

        @SerializedName("brand")
        public String brand;
        @SerializedName("device")
        public String device;
        @SerializedName("model")
        public String model;
        @SerializedName("deviceId")
        public String deviceId;
        @SerializedName("product")
        public String product;
        @SerializedName("versionSdk")
        public Integer versionSdk;
        @SerializedName("versionRelease")
        public String versionRelease;
        @SerializedName("versionIncremental")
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
     * Gson runs this before filling fields, so a reply without versionCode or versionName keeps 26
     * and "2.2.6".
     */
    public DeviceInfo(){
        this.versionCode = 26;
        this.versionName = "2.2.6";
    }

    public DeviceInfo(DeviceIdentifier deviceUuid, String realIpValue){
        this.deviceUUID = deviceUuid;
        this.versionCode = 26;
        this.versionName = "2.2.6";
        this.realIp = realIpValue;
        // Build.ID is passed as deviceId, and the SDK level comes from the int
        // Build.VERSION.SDK_INT boxed into Integer.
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
