// Host stand-in completing Robolectric, not app code: Robolectric has no shadow of
// android.net.VpnService.Builder, whose String overloads fail on the JVM and whose establish()
// gives null. This one records the tunnel's settings and gives a plain descriptor for the tun.
package com.cytabex.vpntube.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Addresses and routes are kept as "address/prefix". establish() returns null while the app is
 * not prepared (VpnService.prepare gives an intent), as the system does; otherwise a descriptor
 * over a temporary file, and its settings become the last established ones.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile List<String> lastAddresses = List.of();
    private static volatile List<String> lastRoutes = List.of();
    private static volatile List<String> lastDnsServers = List.of();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();

    public static List<String> lastAddresses() {
        return lastAddresses;
    }

    public static List<String> lastRoutes() {
        return lastRoutes;
    }

    public static List<String> lastDnsServers() {
        return lastDnsServers;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(numeric(address) + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(numeric(address) + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(numeric(address));
        return builder;
    }

    /** Like Android's parseNumericAddress: a literal address only, never a name lookup. */
    private static String numeric(String address) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Bad address: " + address);
        }
        try {
            return InetAddress.getByName(address).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address: " + address, e);
        }
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        lastAddresses = List.copyOf(addresses);
        lastRoutes = List.copyOf(routes);
        lastDnsServers = List.copyOf(dnsServers);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
