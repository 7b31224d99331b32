package com.cytabex.vpntube;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.cytabex.vpntube.api.ApiFactory;
import com.cytabex.vpntube.util.InstallationId;

public class App extends Application {

    private static Handler mainHandler;
    private static boolean debugEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        debugEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Logger.init(this);
        InstallationId.init(this);
        // Blocks until the server's settings are in the preferences (see its doc).
        ApiFactory.initialize(this);
        // A debug build never runs the check: checkDebuggable would end it.
        if (!debugEnabled) {
            InstallationId.verifyEnvironment(this);
        }
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
