package com.cytabex.vpntube.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.Uri;

import com.cytabex.vpntube.App;
import com.cytabex.vpntube.Logger;
import com.cytabex.vpntube.R;
import com.cytabex.vpntube.core.CidrRoute;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Host look-ups, the public IP and the device's network interfaces.
 */
public class NetUtils {

    private static final String TAG = "NetUtils";
    private static final int TIMEOUT_MS = 5000;
    /**
     * Look-ups made while online keep serving once the tunnel is up.
     */
    private static final Map<String, String[]> resolvedHosts = new HashMap<>();
    private static volatile String publicIp;

    /**
     * Accepts a host name or a URL. Returns an empty array when the host cannot be resolved and
     * was never resolved before.
     */
    public static String[] resolveHostAddresses(String hostOrUrl) {
        String host = hostOrUrl.contains("://") ? Uri.parse(hostOrUrl).getHost() : hostOrUrl;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            String[] result = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                result[i] = addresses[i].getHostAddress();
            }
            synchronized (resolvedHosts) {
                resolvedHosts.put(host, result);
            }
            return result;
        } catch (Exception e) {
            Logger.warn(TAG, "Unable to resolve " + host + ": " + e);
            synchronized (resolvedHosts) {
                String[] known = resolvedHosts.get(host);
                return known != null ? known : new String[0];
            }
        }
    }

    /**
     * Blocking. Asks ipv4.icanhazip.com once and keeps the answer; null while it is unknown.
     */
    public static String getPublicIp() {
        if (publicIp == null) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://ipv4.icanhazip.com/").openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                try {
                    String line = reader.readLine();
                    if (line != null && StringUtils.isValidIpv4(line.trim())) {
                        publicIp = line.trim();
                    }
                } finally {
                    reader.close();
                    connection.disconnect();
                }
            } catch (Exception e) {
                Logger.warn(TAG, "Unable to get public IP: " + e);
            }
        }
        return publicIp;
    }

    /**
     * Checks on a background thread that a network is connected and the API server answers a
     * connection; the result comes back on the main thread.
     */
    public static void checkInternetAccessAsync(final Context context, final ResultCallback<Boolean> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkInfo info = CommonUtils.getActiveNetworkInfo(context);
                boolean access = false;
                if (info != null && info.isConnected()) {
                    Uri server = Uri.parse(context.getString(R.string.pe_server));
                    int port = server.getPort() != -1 ? server.getPort() : "https".equals(server.getScheme()) ? 443 : 80;
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(server.getHost(), port), TIMEOUT_MS);
                        access = true;
                    } catch (Exception e) {
                        Logger.warn(TAG, "No internet access: " + e);
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                final boolean result = access;
                App.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * The active network as text, e.g. "WIFI" or "MOBILE LTE", or "NONE".
     */
    public static String getConnectionInfo(Context context) {
        NetworkInfo info = CommonUtils.getActiveNetworkInfo(context);
        if (info == null) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        return StringUtils.isBlank(subtype) ? info.getTypeName() : info.getTypeName() + " " + subtype;
    }

    /**
     * The IPv4 network of the active interface, normalised, or null.
     */
    public static CidrRoute getLocalIpv4Config() {
        NetworkInterface networkInterface = findActiveInterface();
        if (networkInterface == null) {
            return null;
        }
        InterfaceAddress address = ipv4Address(networkInterface);
        CidrRoute route = new CidrRoute(address.getAddress().getHostAddress(), address.getNetworkPrefixLength());
        route.normalize();
        return route;
    }

    private static InterfaceAddress ipv4Address(NetworkInterface networkInterface) {
        for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                return address;
            }
        }
        return null;
    }

    public static NetworkInterface findWifiInterface() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.getName().startsWith("wlan") && networkInterface.isUp()) {
                    return networkInterface;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Unable to list interfaces: " + e);
        }
        return null;
    }

    /**
     * The first interface that is up, not loopback and has an IPv4 address.
     */
    public static NetworkInterface findActiveInterface() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback() && ipv4Address(networkInterface) != null) {
                    return networkInterface;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Unable to list interfaces: " + e);
        }
        return null;
    }

    /**
     * The first interface with a six-byte hardware address.
     */
    public static NetworkInterface findMacInterface() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null && mac.length == 6) {
                    return networkInterface;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "Unable to list interfaces: " + e);
        }
        return null;
    }

    public static String getBluetoothAddress(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null ? null : adapter.getAddress();
        } catch (Exception e) {
            Logger.warn(TAG, "Unable to read the Bluetooth address: " + e);
            return null;
        }
    }
}
