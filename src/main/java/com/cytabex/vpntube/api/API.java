/*
 * Declares the Retrofit endpoints of the backend. They cover a streamed VPN config per client and
 * country, the server list, app settings and their cache version, device records, and uploads of
 * connection history and log items. ApiFactory builds the implementation, so every call gets its
 * timeouts, auth, TLS and response cache there.
 */
package com.cytabex.vpntube.api;

import okhttp3.ResponseBody;

import com.cytabex.vpntube.api.model.AppSettings;
import com.cytabex.vpntube.api.model.ConnectionHistory;
import com.cytabex.vpntube.api.model.DeviceInfo;
import com.cytabex.vpntube.api.model.LogItem;
import com.cytabex.vpntube.api.model.ServerInfo;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface API {

    /**
     * The body is not buffered, so the caller reads the stream from the ResponseBody and must
     * close it.
     */
    @Streaming
    @GET("vpn-config/{clientUUID}/{countryCode}")
    Call<ResponseBody> getVpnConf(
            @Path("clientUUID") String clientUUID,
            @Path("countryCode") String countryCode
    );

    /**
     * max-stale lets the response cache answer with a stored list even after it expired, up to the
     * given age, without asking the server.
     */
    @GET("servers")
    @Headers("Cache-Control: public, max-stale=2419200") // 4 weeks
    Call<ArrayList<ServerInfo>> servers();

    @GET("app-settings/cache-version")
    Call<String> getCacheVersion();

    @GET("app-settings")
    @Headers("Cache-Control: public, max-stale=2419200") // 4 weeks
    Call<AppSettings> getAppSettings();

    @POST("mobile-device")
    Call<DeviceInfo> createDeviceInfo(@Body DeviceInfo info);

    @GET("mobile-device/{deviceUUID}")
    Call<DeviceInfo> mobileDeviceInfo(@Path("deviceUUID") String deviceUUID);

    @PUT("mobile-device/update-rest-bytes/")
    Call<DeviceInfo> updateDeviceInfo(@Body DeviceInfo info);

    @POST("connection-history/")
    Call<ConnectionHistory> saveConnection(@Body ConnectionHistory connection);

    @POST("log-item/")
    Call<ConnectionHistory> saveLogItem(@Body LogItem logItem);
}
