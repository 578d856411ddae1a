/*
 * Checks a resolved DNS-SD record and keeps it only if it passes: a private or scoped link-local
 * unicast address on port 443, a bounded service name and an optional door id. create is the only
 * way to build an instance; it rejects bad input with IllegalArgumentException and turns
 * IPv4-mapped IPv6 addresses into plain IPv4. The static helpers isLocalUnicast, addressPriority
 * and addressKey classify addresses using the same byte tests, and httpsBaseUrl turns the stored
 * address into an https URL.
 */
package com.example.myapplication;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Locale;

/** Immutable resolved LAN service record; every field is untrusted network data. */
final class DoorLanPairingCandidate {
    static final int HTTPS_PORT = 443;

    private final String serviceName;
    private final String doorId;
    private final InetAddress address;
    private final int port;

    private DoorLanPairingCandidate(String serviceName, String doorId, InetAddress address, int port) {
        this.serviceName = serviceName; this.doorId = doorId;
        this.address = address; this.port = port;
    }

    static DoorLanPairingCandidate create(String serviceName, String doorId,
                                          InetAddress address, int port) {
        // The port must be exactly 443; any other advertised port is rejected.
        if (address == null || !isLocalUnicast(address) || port != HTTPS_PORT) {
            throw new IllegalArgumentException("LAN_PAIRING_CANDIDATE_INVALID");
        }
        String safeServiceName = text(serviceName, 96);
        // A null or blank door id becomes an empty string, while a non-blank one must pass the
        // same character rules with a 64-character cap; the service name has no such exemption, so
        // a blank name throws.
        String safeDoorId = doorId == null || doorId.trim().isEmpty() ? "" : text(doorId, 64);
        return new DoorLanPairingCandidate(safeServiceName, safeDoorId,
                canonicalAddress(address), port);
    }

    static boolean isLocalUnicast(InetAddress address) {
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress() ||
                address.isMulticastAddress()) return false;
        if (address instanceof Inet4Address) return isPrivateIpv4(address.getAddress());
        if (!(address instanceof Inet6Address)) return false;
        if (isIpv4MappedIpv6(address)) return isPrivateIpv4(mappedIpv4(address));
        return isUniqueLocalIpv6(address) || address.isSiteLocalAddress() ||
                (address.isLinkLocalAddress() && ((Inet6Address) address).getScopeId() > 0);
    }

    /**
     * Returns 0 for IPv4 or mapped IPv4, 1 for unique-local or site-local IPv6, and 2 for anything
     * else, including link-local IPv6 and null.
     */
    static int addressPriority(InetAddress address) {
        if (address instanceof Inet4Address || isIpv4MappedIpv6(address)) return 0;
        if (isUniqueLocalIpv6(address) || (address != null && address.isSiteLocalAddress())) return 1;
        return 2;
    }

    static String addressKey(InetAddress address) {
        if (isIpv4MappedIpv6(address)) {
            byte[] ipv4 = mappedIpv4(address);
            return String.format(Locale.ROOT, "v4:%d.%d.%d.%d", ipv4[0] & 0xff, ipv4[1] & 0xff,
                    ipv4[2] & 0xff, ipv4[3] & 0xff);
        }
        if (address instanceof Inet4Address) return "v4:" + address.getHostAddress();
        // A null address gives the key "v6:".
        return "v6:" + (address == null ? "" : address.getHostAddress().toLowerCase(Locale.ROOT));
    }

    String serviceName() { return serviceName; }
    String doorId() { return doorId; }
    InetAddress address() { return address; }
    int port() { return port; }

    String httpsBaseUrl() {
        String host = address.getHostAddress();
        if (host.indexOf(':') >= 0) host = "[" + host.replace("%", "%25") + "]";
        return "https://" + host + ":" + port;
    }

    private static String text(String value, int maximumLength) {
        String result = value == null ? "" : value.trim();
        if (result.isEmpty() || result.length() > maximumLength ||
                !result.matches("[\\p{L}\\p{N} ._@-]+")) {
            throw new IllegalArgumentException("LAN_PAIRING_CANDIDATE_INVALID");
        }
        return result;
    }

    private static boolean isPrivateIpv4(byte[] address) {
        if (address == null || address.length != 4) return false;
        int first = address[0] & 0xff, second = address[1] & 0xff;
        return first == 10 || (first == 172 && second >= 16 && second <= 31) ||
                (first == 192 && second == 168);
    }

    private static boolean isUniqueLocalIpv6(InetAddress address) {
        if (address == null) return false;
        byte[] bytes = address.getAddress();
        // fc00::/7, meaning the first byte is 0xfc or 0xfd.
        return bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
    }

    private static boolean isIpv4MappedIpv6(InetAddress address) {
        if (!(address instanceof Inet6Address)) return false;
        byte[] bytes = address.getAddress();
        if (bytes.length != 16) return false;
        for (int index = 0; index < 10; index++) if (bytes[index] != 0) return false;
        // The first 80 bits must be zero and the next 16 bits must be ffff.
        return bytes[10] == (byte) 0xff && bytes[11] == (byte) 0xff;
    }

    private static byte[] mappedIpv4(InetAddress address) {
        byte[] bytes = address == null ? new byte[0] : address.getAddress();
        return bytes.length == 16 ? Arrays.copyOfRange(bytes, 12, 16) : new byte[0];
    }

    private static InetAddress canonicalAddress(InetAddress address) {
        if (!isIpv4MappedIpv6(address)) return address;
        // getByAddress with four bytes returns an Inet4Address, so the stored address and its key
        // use the IPv4 form.
        try { return InetAddress.getByAddress(mappedIpv4(address)); }
        catch (Exception exception) { throw new IllegalArgumentException("LAN_PAIRING_CANDIDATE_INVALID"); }
    }
}
