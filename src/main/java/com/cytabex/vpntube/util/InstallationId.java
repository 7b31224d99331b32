/*
 * Builds a device identifier, stores it in a serialized file in the app files directory and caches
 * it in memory, and offers startup checks of the runtime environment. init reads that file,
 * creating it first from the first usable source: a MAC address, Build.SERIAL, ANDROID_ID, or
 * concatenated build fields, each hashed with MD5. getRecord returns the cached value under the
 * same lock and throws until init has succeeded. verifyEnvironment runs the signature, debuggable,
 * installer and emulator checks in that order. A failing check sends an alert through Logger and
 * may schedule the process to be killed after five seconds.
 */
package com.cytabex.vpntube.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import com.cytabex.vpntube.AppPrefs;
import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.api.model.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

/**
 * This class allowed to get unique installation record
 */
public class InstallationId {

    private static final String TAG = CommonUtils.getLogTag(InstallationId.class, "Installation");
    /**
     * Set only inside init and read only in getRecord, both under lock.
     */
    private static DeviceInfo.DeviceIdentifier cahedRecord = null;
    private static final Object lock = new Object();
    /**
     * Compared in checkSignature with the Base64 text of each signer's SHA digest. Base64.DEFAULT
     * ends its output with a line break, so the comparison includes it.
     */
    static final String expectedSignature = new String(new byte[]{0x53, 0x69, 0x30, 0x6b, 0x6f, 0x36, 0x2b, 0x63, 0x38, 0x4d, 0x4c, 0x39, 0x36, 0x67, 0x46, 0x4e, 0x4c, 0x30, 0x5a, 0x66, 0x4b, 0x6d, 0x48, 0x75, 0x71, 0x67, 0x77, 0x3d, 0x0a});

    /**
     * 5 seconds, that is 5000 ms.
     */
    private static final long KILL_DELAY_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Turned into a String with the platform default charset and shown as a toast when
     * checkEmulator finds an emulator and the flag allows it.
     */
    private static final byte[] emulatorWarning = new byte[]{0x56, 0x50, 0x4e, 0x20, 0x54, 0x75, 0x62, 0x65, 0x3a, 0x20, 0x41, 0x6e, 0x64, 0x72, 0x6f, 0x69, 0x64, 0x20, 0x65, 0x6d, 0x75, 0x6c, 0x61, 0x74, 0x6f, 0x72, 0x73, 0x20, 0x61, 0x72, 0x65, 0x20, 0x6e, 0x6f, 0x74, 0x20, 0x61, 0x6c, 0x6c, 0x6f, 0x77, 0x65, 0x64, 0x2e, 0x20, 0x43, 0x6c, 0x6f, 0x73, 0x69, 0x6e, 0x67, 0x2e, 0x2e, 0x2e};


    /**
     * Returns the record about device; throws if the record was not initialised
     *
     * @return device identifier
     */
    public static DeviceInfo.DeviceIdentifier getRecord() {
        // Throws if init has not run yet, or if it ran but left the cache empty.
        synchronized (lock) {
            if (cahedRecord == null) {
                IllegalStateException isex = new IllegalStateException("UUID is not initialized");
                Logger.logThrowable(TAG, "UUID is not initialized", isex);
                throw isex;
            }
            return cahedRecord;
        }
    }


    /**
     * Read device identifier from file
     *
     * @param record - id file
     * @return device identifier
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private static DeviceInfo.DeviceIdentifier readRecord(final File record) throws IOException, ClassNotFoundException {
        ObjectInputStream input = new ObjectInputStream(new FileInputStream(record));
        try {
            // If the file holds some other type, the cast throws ClassCastException, which init
            // wraps in a RuntimeException.
            DeviceInfo.DeviceIdentifier res = (DeviceInfo.DeviceIdentifier) input.readObject();
            return res;
        } finally {
            input.close();
        }
    }

    /**
     * Generates MD5 hex hash of string
     *
     * @param str - input string
     * @return md5 hex hash
     */
    private static String md5Hex(final String str) {
        byte[] digest = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(str.getBytes());
            digest = m.digest();
        } catch (NoSuchAlgorithmException e) {
            Logger.logThrowable(TAG, "Can't get MD5 hash of UUID:" + e.getMessage(), e);
            // If MD5 is unavailable, the input is returned unhashed.
            return str;
        }
        StringBuilder sb = new StringBuilder();
        for (final byte b : digest) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so every
            // byte yields exactly two digits. For example, 0x0a becomes 0x10a, then "10a", then
            // "0a"; -1 masks to 0xff, becomes 0x1ff, then "ff". The result has 32 characters.
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    private static String toHexColonString(byte[] bytes)
    {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < bytes.length; i++)
        {
            // Negative bytes are sign-extended, so (byte)0xab gives "ffffffab" and the last-two
            // rule keeps "ab". A single digit is padded, so 5 gives "05". Six bytes give the
            // 17-character form aa:bb:cc:dd:ee:ff.
            String byteStr = Integer.toHexString(bytes[i]);
            if (byteStr.length() == 1)
                byteStr = "0" + byteStr;
            if (byteStr.length() > 2)
                byteStr = byteStr.substring(byteStr.length() - 2, byteStr.length());
            buf.append(byteStr);
            if (i < bytes.length - 1)
                buf.append(":");
        }
        return buf.toString();
    }

    private static void killAppAfterDelay(final long delayMs)
    {
        // The kill runs on a separate thread after the delay, so the caller returns at once.
        // System.exit(10) follows killProcess.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.MILLISECONDS.sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Process.killProcess(Process.myPid());
                System.exit(10);
            }
        }).start();
    }

    /**
     * Initialise installation id object with unique identification record for device
     */
    public static void init(Context context) {
        synchronized (lock) {
            // Once the cache is set, later calls skip the file entirely.
            if (cahedRecord == null) {
                File installation = new File(context.getFilesDir(), "INSTALLATION");
                try {
                    if (!installation.exists()) {
                        // The file is written only when it is missing and is always read back, so
                        // the cache comes from the file in both cases.
                        writeRecord(context, installation);
                    }
                    cahedRecord = readRecord(installation);
                }
                catch (InvalidClassException e) {
                    boolean deleted = installation.delete();
                    if (!deleted) {
                        Logger.info(TAG, "Unable to delete installation file");
                    }
                }
                catch (Exception e) {
                    // Any other failure, such as an IO error or a failed cast, is rethrown
                    // unchecked and leaves the cache null.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Build new device UUID record and save it into file
     *
     * @param record  - id file
     * @throws IOException
     */
    private static void writeRecord(Context context, final File record) throws IOException {
        DeviceInfo.DeviceIdentifier cr = buildRecord(context);
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(record));
        out.writeObject(cr);
        out.close();
    }


    private static String getSystemProperty(final String name) throws Exception
    {
        // Reads the get(String) method of a platform class through reflection. Any lookup or call
        // failure reaches the caller as an Exception.
        Class systemPropertyClazz = Class.forName("android.os.SystemProperties");
        return (String) systemPropertyClazz.getMethod("get", new Class[]{String.class}).
                invoke(systemPropertyClazz, new Object[]{name});
    }

    /**
     * Always returns 1 whatever the checks find, because their results are discarded. A failed
     * check acts only through its alert and its possible scheduled kill.
     */
    public static int verifyEnvironment(final Context context){
        //verify app signature
        checkSignature(context);
        //verify is application debuggable
        checkDebuggable(context);
        // verify the installer package of the application
        verifyInstaller(context);
        //check for emulator
        checkEmulator(context);
        return 1;
    }


    private static DeviceInfo.DeviceIdentifier buildRecord(Context context) {
        DeviceInfo.DeviceIdentifier res = new DeviceInfo.DeviceIdentifier();
        // Sources are tried in order and the first one found wins; each kind is recorded in type.
        String resStr = readMacAddress(context);
        if (resStr != null) {
            res.type = DeviceInfo.DeviceIdentifier.IdentifierType.HWIFACE;
            res.uuid = md5Hex(resStr);
            return res;
        }
        resStr = Build.SERIAL;
        // Build.SERIAL is checked only for null, so an empty serial is still accepted and hashed.
        if (resStr != null) {
            res.type = DeviceInfo.DeviceIdentifier.IdentifierType.BUILD_SERIAL;
            res.uuid = md5Hex(resStr);
            return res;
        }
        resStr = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID must be non-null and non-empty to count.
        if (resStr != null && resStr.length() > 0) {
            res.type = DeviceInfo.DeviceIdentifier.IdentifierType.ANDROID_ID;
            res.uuid = md5Hex(resStr);
            return res;
        }
        // As a last resort, six build fields are joined into one string. These fields are fixed
        // for a device, so the same device gets the same hash even though the type is RANDOMUUID.
        resStr = Build.HARDWARE
                + Build.BRAND
                + Build.MANUFACTURER
                + Build.BOARD
                + Build.SERIAL
                + Build.ID;
        res.type = DeviceInfo.DeviceIdentifier.IdentifierType.RANDOMUUID;
        res.uuid = md5Hex(resStr);
        return res;
    }

    private static String readMacAddress(Context context) {
        // Tries the Wi-Fi interface first, then the active one. The Bluetooth address is tried
        // only when neither is found, and it is returned as is, without hex formatting.
        // findMacInterface is the last option.
        NetworkInterface e = NetUtils.findWifiInterface();
        if (e == null) {
            e = NetUtils.findActiveInterface();
        }
        if (e == null) {
            String macAddress = NetUtils.getBluetoothAddress(context);
            if (StringUtils.isNotEmpty(macAddress)) {
                return macAddress;
            }
        }
        if (e == null) {
            e = NetUtils.findMacInterface();
        }
        if (e != null) {
            try {
                byte[] adress = e.getHardwareAddress();
                // Only six-byte hardware addresses are accepted; anything else yields null, and
                // buildRecord moves on to the serial.
                if (adress != null && adress.length == 6) {
                    return toHexColonString(adress);
                }
            } catch (SocketException ex) {
                Logger.logThrowable(TAG, "Error getting UUID: " + ex.getMessage(), ex);

            }
        }
        return null;
    }

    /**
     * Verifies the installer package of the application.
     */
    private static int verifyInstaller(Context context) {
        PackageManager vending = context.getPackageManager();
        String vendingName = null;
        // Check for traces of package installation
        final String pkgName = context.getPackageName();
        if (vending != null) {
            vendingName = vending.getInstallerPackageName(pkgName);
            // Passes only when the installer name starts with the prefix built from the byte
            // array. A null installer name fails.
            if ((vendingName != null) && (vendingName.startsWith(new String(new byte[]{0x63, 0x6f, 0x6d, 0x2e, 0x61, 0x6e, 0x64, 0x72, 0x6f, 0x69, 0x64, 0x2e, 0x76, 0x65, 0x6e, 0x64, 0x69, 0x6e, 0x67})))) {
                return 1;
            }
        }
        StringBuilder sb = new StringBuilder(String.format("verifyInstaller:v%s (%s)\n", 26, "2.2.6"));
        sb.append("PackageManager:");
        sb.append(vending == null ? "null" : vending.toString());
        sb.append("; Installer:");
        sb.append(vendingName == null ? "null" : vendingName);
        sb.append("; PackageName:");
        sb.append(pkgName == null ? "null" : pkgName);
        //send info about not verified app
        Logger.alert(TAG, sb.toString());
        // The kill is scheduled only when this preference flag is set; otherwise the check just
        // sends the alert.
        if (AppPrefs.isCoetqFlag(context))
        {
            killAppAfterDelay(KILL_DELAY_MS);
        }
        return 0;
    }


    /**
     * Checks whether the application is debuggable.
     */
    private static int checkDebuggable(Context context) {
        int res = 1;
        // Check if we are launched in debuggable mode
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Logger.alert(TAG, String.format("checkDebuggable:v%s (%s)", 26, "2.2.6"));
            killAppAfterDelay(KILL_DELAY_MS);
            res = 0;
        }
        return res;
    }

    /**
     * Check signature of applications
     */
    private static int checkSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Passes when any signer's digest matches. A failed package lookup or an unavailable
            // digest falls through to the failure path below.
            for (Signature signature : packageInfo.signatures) {
                // The standard algorithm name "SHA" selects SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                if (expectedSignature.equals(currentSignature)) {
                    return 1;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Logger.alert(TAG, String.format("checkSignature:v%s(%s)", 26, "2.2.6"));
        // On a mismatch, the kill is scheduled unconditionally.
        killAppAfterDelay(KILL_DELAY_MS);
        return 0;
    }

    /**
     * Checks whether the application runs on an emulator
     */
    private static int checkEmulator(Context context) {
        int res = 1;
        try {
            String buildHardware = getSystemProperty("ro.hardware");
            // Known emulator hardware names
            int isHardwareEmulated = 0;
            // Any one of the three signs below is enough to mark the device as an emulator.
            if (buildHardware.contains("goldfish") || buildHardware.contains("ranchu")) {
                isHardwareEmulated = 1;
            }
            // Qemu must not run on the device
            String prop = getSystemProperty("ro.kernel.qemu");
            int isQemuEmulated = 0;
            // ro.kernel.qemu counts only when it is non-empty and not "0".
            if (StringUtils.isNotEmpty(prop) && !prop.equals("0")) {
                isQemuEmulated = 1;
            }
            // Model name must not contain the word SDK
            String model = getSystemProperty("ro.product.model");
            int isSDKEmulator = 0;
            // Matches only all-lowercase or all-uppercase "sdk", so a model containing "Sdk"
            // passes.
            if (model.contains("sdk") || model.contains("SDK")) {
                isSDKEmulator = 1;
            }
            if ( isQemuEmulated != 0 ||
                 isHardwareEmulated != 0 ||
                 isSDKEmulator != 0) {
                StringBuilder sb = new StringBuilder(String.format("checkEmulator:v%s (%s)\n", 26, "2.2.6"));
                sb.append("ro.hardware:");
                sb.append(buildHardware);
                sb.append("; ro.kernel.qemu:");
                sb.append(getSystemProperty("ro.kernel.qemu"));
                sb.append("; model:");
                sb.append(model);
                Logger.alert(TAG, sb.toString());
                // The toast and the kill depend on this flag, but res becomes 0 either way.
                if (AppPrefs.isClmuFlag(context)) {
                    CommonUtils.showToast(context, new String(emulatorWarning), Toast.LENGTH_LONG);
                    killAppAfterDelay(KILL_DELAY_MS);
                }
                res = 0;
            }
        } catch (Exception ex) {
            // An exception thrown before res is cleared leaves the result at 1, so the device is
            // treated as not an emulator.
            Logger.logThrowable(TAG, "Error on check if app run on emulator", ex);
        }
        return res;
    }


}
