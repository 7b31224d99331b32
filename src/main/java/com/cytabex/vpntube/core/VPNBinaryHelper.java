/*
 * Prepares the two files the native VPN process needs in the app cache directory: a rewritten
 * config written to android.conf, and an executable copied from the assets for the device's ABI.
 * writeConfigFile keeps the last config bytes and the TCP flag in static fields, so
 * writeLastUsedConfig can write the same file again later. getBinaryPath reuses an executable
 * already in the cache and extracts from the assets only when none is usable.
 */
package com.cytabex.vpntube.core;

import android.content.Context;
import android.os.Build;

import com.cytabex.vpntube.AppPrefs;
import com.cytabex.vpntube.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class VPNBinaryHelper {
    /**
     * Empty until writeConfigFile runs; writeLastUsedConfig does nothing while this holds no
     * bytes.
     */
    private static byte[] lastConfig = new byte[0];
    private static boolean useTcp = false;


    private static String getBinaryBaseName() {
        // API 16 and up uses the name with the pie_ prefix and older versions the nopie_ one; the
        // ABI is appended to form both the asset name and the cached file name.
        return Build.VERSION.SDK_INT >= 16? "pie_openvpn": "nopie_openvpn";
    }

    static void writeConfigFile(Context context, byte[] bytes, boolean useTcpIn) {
        BufferedReader configInput = null;
        FileOutputStream configOutput = null;
        // The bytes and the flag are saved before any file work, so a later replay uses them even
        // if this write fails.
        lastConfig = bytes;
        useTcp = useTcpIn;
        try {
            String mobileFiles = context.getCacheDir().getAbsolutePath();
            String newline = "\n";

            String cfg = getConfigFilePath(context);

            File config = new File(cfg);
            // The previous file is removed first; a failed delete goes unreported, and the new
            // stream overwrites the file anyway.
            if (config.exists()) {
                if (config.delete())
                    Logger.info("VPNBinaryHelper", "Config file successfully removed");
            }

            // Lines are decoded with the platform default charset and trimmed before they are
            // checked.
            configInput = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
            String line;

            StringBuilder sb = new StringBuilder(10000);

            while ((line = configInput.readLine() )!= null) {
                line = line.trim();

                // Only lines that start with # are dropped; all other lines, blank ones included,
                // are kept.
                if (line.startsWith("#"))
                    continue;

                // Point the management interface at a unix socket in the cache dir
                if (line.startsWith("management ")) {
                    line = String.format("management %s %s", mobileFiles + File.separator +
                            "managsocket", "unix");
                }

                // The second space-separated token is stored as the current server address; when
                // there are several remote lines, the last one wins.
                if (line.startsWith("remote ")) {
                    String hostPort[] = line.split(" ");
                    if (hostPort.length > 1) {
                        AppPrefs.setCurrentServerIp(context, hostPort[1]);
                    }
                }

                // Every udp substring on any line is replaced, so "proto udp" becomes "proto tcp".
                if (useTcp && line.contains("udp"))
                    line = line.replace("udp", "tcp");


                sb.append(line).append(newline);



            }
            configOutput = new FileOutputStream(config);
            // Any exception is logged and swallowed, so callers get no sign that a write failed.
            configOutput.write(sb.toString().getBytes());

        } catch (Exception e) {
            Logger.logThrowable("VPNBinaryHelper", "Error to write OVpn config file", e);
        } finally {
            if (configInput != null)
                try {
                    configInput.close();
                } catch (IOException e) {
                    Logger.logThrowable("VPNBinaryHelper", "Error to close reader", e);
                }

            if (configOutput != null)
                try {
                    configOutput.close();
                } catch (IOException e) {
                    Logger.logThrowable("VPNBinaryHelper", "Error to close output stream", e);
                }
        }


    }

    static void writeLastUsedConfig(Context context) {
        if (lastConfig.length > 0) {
            Logger.debug("VPNBinaryHelper", "Writing last used config");
            writeConfigFile(context, lastConfig, useTcp);
        }
        else Logger.debug("VPNBinaryHelper", "Last used config is empty; Do nothing");
    }

    static String getConfigFilePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "android.conf";
    }

    static String getBinaryPath(Context context)  {

        String binaryBaseName = getBinaryBaseName();
        String[] abiArray;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            abiArray = Build.SUPPORTED_ABIS;
        else {
            abiArray = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        // ABIs are tried in the device's order of preference; for example, if arm64-v8a has no
        // asset, the loop moves on to armeabi-v7a. The first ABI with an executable file or a
        // successful extraction wins, and if none has either, IllegalStateException is thrown.
        for (String abi : abiArray) {
            File executableFile = new File(context.getCacheDir(),binaryBaseName + "." + abi);
            if (executableFile.exists() && executableFile.canExecute()) {
                return executableFile.getAbsolutePath();

            }

            if (extractBinary(context, executableFile, abi))
                return executableFile.getAbsolutePath();
        }

        Logger.error("VPNBinaryHelper", "Can't retrieve VPN asm path");
        throw new IllegalStateException("Can't retrieve VPN asm path") ;
    }

    private static boolean extractBinary(Context context, File executableFile, String abi) {
        String assetName = getBinaryBaseName() + "." + abi;
        InputStream assetInputStream;
        try {
            assetInputStream = context.getAssets().open(assetName);
        } catch (IOException e) {
            Logger.logThrowable("VPNBinaryHelper","Failed getting asms for architecture " + abi, e);
            return false;
        }

        FileOutputStream output;
        try {
            output = new FileOutputStream(executableFile);
        } catch (FileNotFoundException e) {
            Logger.logThrowable("VPNBinaryHelper","Failed to write  asm library for architecture " + abi, e);
            try {
                assetInputStream.close();
            } catch (IOException ignored) {}
            return false;
        }

        boolean written = false;
        try  {
            byte[] buf = new byte[4096];

            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            for(int len = assetInputStream.read(buf); len > 0; len = assetInputStream.read(buf)){
                output.write(buf, 0, len);
            }
            written = true;
        } catch (IOException e) {
            Logger.logThrowable("VPNBinaryHelper","Failed to write asm library for architecture " + abi, e);
        }
        finally {
            try {
                if (assetInputStream != null) {
                    assetInputStream.close();
                }
            } catch (IOException ignored) {}
            try {
                output.flush();
                output.close();
            } catch (IOException ignored) {}
            // A partly written file stays not executable, so the next lookup extracts it again.
            if (written && !executableFile.setExecutable(true))  {
                Logger.error("VPNBinaryHelper","Failed to make OVPN executable");
                written = false;
            }
        }
        // True only when the copy finished and the file was made executable.
        return written;


    }

}
