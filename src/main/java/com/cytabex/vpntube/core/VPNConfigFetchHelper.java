/*
 * Downloads the VPN config for a server, keyed by the installation uuid and the server's country
 * code, using blocking Retrofit calls. fetchVpnConfig wraps the single request in a retry loop and
 * turns a final failure into a toast and an exception.
 */
package com.cytabex.vpntube.core;

import android.content.Context;
import android.widget.Toast;

import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.api.API;
import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.api.model.ServerInfo;
import com.cytabex.vpntube.util.CommonUtils;
import com.cytabex.vpntube.util.InstallationId;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit2.Response;

class VPNConfigFetchHelper {


    private static byte[] requestVpnConfig(ServerInfo serverInfo) throws IOException {
        byte [] bytes = null;
        API api = ApiFactory.getApi();

        // Blocking call; a non-2xx response has a null body, so such a response returns null just
        // like an empty reply.
        Response<ResponseBody> response = api.getVpnConf(InstallationId.getRecord().uuid, serverInfo.countryCode).execute();
        ResponseBody body = response.body();
        if (body != null) {
            try {
                bytes = body.bytes();
            } finally {
                // The body is closed even when reading it fails.
                body.close();
            }
        }
        return bytes;
    }

    /**
     * Blocking, with up to 10 attempts. Only a null body waits 1 s, while an IOException or
     * NullPointerException retries at once. When attempts run out or the wait is interrupted, it
     * shows a toast and throws IllegalStateException.
     */
    static byte[] fetchVpnConfig(Context context, ServerInfo serverInfo) {
        int attemptCount = 10;
        // The post-decrement runs the loop ten times, and inside the loop the counter goes from 9
        // down to 0, which is the number the logs print.
        while(attemptCount-- > 0) {
            try {
                byte[] bytes = requestVpnConfig(serverInfo);
                if (bytes == null) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e) {
                        // Interrupted: the flag is kept and no further attempt is made.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    Logger.debug("VPNConfigFetchHelper", "Attempting to get VPN config; Attempts left: " + attemptCount);
                }
                else {
                    return  bytes;
                }

            }
            catch ( IOException | NullPointerException e) {
               Logger.logThrowable("VPNConfigFetchHelper", "Error getting vpn conf; Next attempt: "+ attemptCount, e);
            }
        }

        CommonUtils.showToast(context, "Server returns null when trying to get VPN config", Toast.LENGTH_SHORT, 3L);
        IllegalStateException e = new IllegalStateException("Server returns null when trying to get VPN config");
        Logger.logThrowable("VPNConfigFetchHelper", "", e);
        throw e ;
    }
}
