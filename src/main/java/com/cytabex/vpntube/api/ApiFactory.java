/*
 * Builds and holds the Retrofit API instance the app reaches the backend through. initialize must
 * run first. Under a lock it builds an OkHttp client with short timeouts, basic-auth answers to
 * challenges, an optional on-disk response cache and TLS from a bundled key store. Then it checks
 * a server cache version to wipe stale cached responses, and finally copies app settings into
 * prefs. Both network steps run on worker threads the caller joins, so initialize blocks until
 * they end, and getApi throws until the instance is set.
 */
package com.cytabex.vpntube.api;

import android.content.Context;
import android.preference.PreferenceManager;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.Route;

import com.cytabex.vpntube.AppPrefs;
import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.R;
import com.cytabex.vpntube.api.model.AppSettings;
import com.cytabex.vpntube.ssl.KeyStoreSocketFactory;
import com.cytabex.vpntube.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {

    private static final String TAG = CommonUtils.getLogTag(ApiFactory.class, "ApiFactory");
    private static final Object lock = new Object();
    private static API api;
    /**
     * Set by createSocketFactory and then read for the trust manager, so it holds the store loaded
     * by the latest initialize.
     */
    private static KeyStore keyStore;

    public static API getApi() {
        synchronized (lock) {
            if (api == null) {
                IllegalStateException exception = new IllegalStateException("Api is null");
                Logger.logThrowable(TAG, "Api is null", exception);
                throw exception;
            }
            return api;
        }
    }

    public static void initialize(final Context context) {
        synchronized (lock) {
            Logger.info(TAG, "Initializing Api Factory");

            OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

            okBuilder.readTimeout(7, TimeUnit.SECONDS);
            okBuilder.writeTimeout(7, TimeUnit.SECONDS);
            okBuilder.connectTimeout(7, TimeUnit.SECONDS);
            // Answers authentication challenges with basic credentials
            okBuilder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, okhttp3.Response response) throws IOException {
                    // OkHttp calls this when a response demands authentication; the request is
                    // retried with a basic Authorization header built from the two stored values.
                    String credential = Credentials.basic(CommonUtils.decodeXorBase64(CommonUtils.encodedAuthUser),
                            CommonUtils.decodeXorBase64(CommonUtils.encodedAuthPassword));
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            });

            // With do_not_use_cache set in the default prefs, the client has no cache, so the
            // max-stale headers in API have no effect.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("do_not_use_cache", false)) {
                File responseCacheFile = getResponseCacheFile(context);
                // 3145728 bytes is 3 × 1024 × 1024, a 3 MiB limit for the responses directory.
                okBuilder.cache(new Cache(responseCacheFile, 3145728L));
            }
            // Arguments are evaluated left to right, so createSocketFactory loads keyStore before
            // the trust manager reads it; swapping them would hand over an older or null store.
            OkHttpClient client = okBuilder.sslSocketFactory(createSocketFactory(context), new KeyStoreSocketFactory.CompositeTrustManager(keyStore)).build();

            String baseUrl = context.getString(R.string.pe_server);

            // Bring all together
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(new NullOnEmptyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(API.class);
        }

        // This runs after the lock is released: the worker calls getApi, which takes the same
        // lock, so joining inside the synchronized block would deadlock. join still makes the
        // caller wait for the worker.
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    clearCacheIfNeeded(context);
                }
            });
            thread.start();
            thread.join();
        } catch (InterruptedException ex) {
            Logger.logThrowable(TAG, "Error in thread of clearCacheIfNeed", ex);
        }

        // Runs after the cache check, so when the version changed, a cached app-settings response
        // that max-stale would reuse is already deleted.
        loadAppSettings(context);
    }

    private static File getResponseCacheFile(Context context) {
        return new File(context.getCacheDir(), "responses");
    }

    /**
     * Only non-null fields overwrite stored prefs. An unsuccessful response, an empty body or an
     * IOException leaves the prefs as they were.
     */
    private static void loadAppSettings(final Context context) {
        // Same worker-and-join pattern as the cache check; an interrupted join is only logged, and
        // the worker may still be writing prefs after initialize returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<AppSettings> response = ApiFactory.getApi().getAppSettings().execute();
                    if (response.isSuccessful() && response.body() != null) {
                        AppSettings appSettings = response.body();
                        if (appSettings.closeOnEmu != null) {
                            AppPrefs.setClmuFlag(context, appSettings.closeOnEmu);
                        }
                        if (appSettings.closeOnVerifyInstaller != null) {
                            AppPrefs.setCoetqFlag(context, appSettings.closeOnVerifyInstaller);
                        }
                        if (appSettings.showEulaAtStart != null) {
                            AppPrefs.setShowEulaOnStart(context, appSettings.showEulaAtStart);
                        }
                        if (appSettings.showAdOnStartApp != null) {
                            AppPrefs.setShowAdOnStartApp(context, appSettings.showAdOnStartApp);
                        }
                        if (appSettings.showAdOnStopVpn != null) {
                            AppPrefs.setShowAdOnStopVpn(context, appSettings.showAdOnStopVpn);
                        }
                        if (appSettings.minSupportedVersion != null) {
                            AppPrefs.setTimerTicks(context, appSettings.minSupportedVersion);
                        }
                    } else {
                        Logger.warn(TAG, "Unable get settings from server to initialise preferences");
                    }
                } catch (IOException ex) {
                    Logger.logThrowable(TAG, "Error of getting settings from server to initialise preferences", ex);
                }
            }
        });
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException ex) {
            Logger.logThrowable(TAG, "Error in thread of setcloseonemu", ex);
        }

    }

    /**
     * Clears cached responses when the server's cache version differs from the stored one, or on
     * each start while force_clear_cache is set. Example: stored "3", server sends "4": files are
     * deleted and "4" is stored, so the next start keeps the cache.
     */
    private static void clearCacheIfNeeded(Context context) {

        boolean forceClearCache = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_clear_cache", false);
        boolean doNotUseCache = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("do_not_use_cache", false);
        Logger.debug(TAG, "clearCacheIfNeed");
        if (!doNotUseCache) {
            try {
                Call<String> call = ApiFactory.getApi().getCacheVersion();
                Response<String> response = call.execute();
                if (response.isSuccessful()) {
                    String newVersion = response.body();
                    Logger.info(TAG, "#### Loaded Cache version from Server:" + newVersion);
                    String currentVersion = AppPrefs.getCacheVersion(context);
                    // An empty body arrives as null through NullOnEmptyConverterFactory; it never
                    // equals the stored version, so the cache is cleared, but null is not stored
                    // and the next empty answer clears it again.
                    if (!currentVersion.equals(newVersion) || forceClearCache) {
                        ApiFactory.clearServerCache(context);
                        if (newVersion != null) {
                            AppPrefs.setCacheVersion(context, newVersion);
                        }
                    }
                } else {
                    Logger.error(TAG, "Unable to get cache version; Response unsuccessful");
                }
            } catch (IOException e) {
                Logger.logThrowable(TAG, "Unable to get cache version", e);
            }
        }
    }

    /**
     * Loads the bundled key store from a raw resource with the stored type and password and wraps
     * it in KeyStoreSocketFactory's SSL context. Any exception is logged and null is returned.
     */
    private static SSLSocketFactory createSocketFactory(Context context) {
        SSLSocketFactory factory = null;
        try {
            keyStore = KeyStore.getInstance(CommonUtils.decodeXorBase64(CommonUtils.encodedKeyStoreType));
            keyStore.load(context.getResources().openRawResource(R.raw.s_client_connected), CommonUtils.decodeXorBase64(CommonUtils.encodedKeyStorePassword).toCharArray());
            factory = new KeyStoreSocketFactory(keyStore).getSslContext().getSocketFactory();

        } catch (Exception e) {
            Logger.logThrowable(TAG, "Exception while creating SSL socket factory: ", e);
        }
        return factory;
    }

    /**
     * Deletes the files of the responses directory directly rather than through OkHttp's Cache; a
     * file that will not delete is logged and skipped.
     */
    private static void clearServerCache(Context context) {
        File responseCacheFile = getResponseCacheFile(context);
        if (responseCacheFile.exists()) {
            for (File f : responseCacheFile.listFiles()) {
                if (!f.delete()) {
                    Logger.error(TAG, "Unable to remove cache file: " + f.getName());
                }
            }
        }
        Logger.debug(TAG, "Servers info cache invalidated");
    }

    // Yields null for empty response bodies instead of handing them to the next converter
    private static class NullOnEmptyConverterFactory extends Converter.Factory {
        /**
         * Wraps the next converter for the requested type. Only a known length of 0 gives null; an
         * unknown length (-1) still goes to the delegate.
         */
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, final Retrofit retrofit) {
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter() {
                public Object readBody(ResponseBody body) throws IOException {
                    return body.contentLength() == 0 ? null : delegate.convert(body);
                }

                @Override
                public Object convert(Object value) throws IOException {
                    return this.readBody((ResponseBody) value);
                }
            };
        }
    }
}
