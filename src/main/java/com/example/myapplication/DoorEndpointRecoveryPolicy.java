package com.example.myapplication;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;

final class DoorEndpointRecoveryPolicy {
    static final String INVALID_LOCAL_HTTPS_ENDPOINT = "INVALID_LOCAL_HTTPS_ENDPOINT";

    static String normalizePrivateHttpsBaseUrl(String value) {
        return normalizeSanitizedPrivateHttpsBaseUrl(sanitizeEndpoint(value));
    }

    private static String normalizeSanitizedPrivateHttpsBaseUrl(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getRawPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                    host == null ||
                    uri.getRawUserInfo() != null ||
                    uri.getRawQuery() != null ||
                    uri.getRawFragment() != null ||
                    (path != null && !path.isEmpty() && !"/".equals(path)) ||
                    (port != -1 && (port < 1 || port > 65535)) ||
                    !isPrivateLanAddress(host)) {
                throw new IllegalArgumentException(INVALID_LOCAL_HTTPS_ENDPOINT);
            }
            String normalizedHost = normalizeHost(host);
            return "https://" + normalizedHost + (port == -1 ? "" : ":" + port);
        } catch (Exception exception) {
            // Also catches the IllegalArgumentException thrown above and URI syntax errors, so
            // callers see one code for every rejection.
            throw new IllegalArgumentException(INVALID_LOCAL_HTTPS_ENDPOINT);
        }
    }

    // Strips invisible characters and full-width punctuation often left by copy and paste.
    private static String sanitizeEndpoint(String value) {
        String sanitized = value == null ? "" : value.trim()
                .replace("\u200B", "")
                .replace("\u200C", "")
                .replace("\u200D", "")
                .replace("\u2060", "")
                .replace("\uFEFF", "")
                .replace('：', ':')
                .replace('／', '/');
        if (sanitized.startsWith("<") && sanitized.endsWith(">") && sanitized.length() > 2) {
            sanitized = sanitized.substring(1, sanitized.length() - 1).trim();
        }
        return sanitized;
    }

    static boolean isPrivateLanAddress(String host) {
        if (host == null || host.isEmpty()) return false;
        String address = host;
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1);
        }
        // A colon marks IPv6. Anything else, including hostnames, goes to the IPv4 check, which
        // accepts only dotted numbers.
        if (address.indexOf(':') >= 0) {
            return isPrivateIpv6(address);
        }
        return isPrivateIpv4(address);
    }

    private static String normalizeHost(String host) {
        String address = host;
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1);
        }
        // IPv4 hosts are returned unchanged; IPv6 hosts are always rebracketed.
        if (address.indexOf(':') < 0) return address;
        // Percent-encode a bare scope separator so the URL stays valid.
        return "[" + address.replaceAll("%(?!25)", "%25") + "]";
    }

    private static boolean isPrivateIpv4(String host) {
        // The -1 limit keeps trailing empty parts, so "10.0.0.1." has five parts and is rejected.
        String[] octets = host.split("\\.", -1);
        if (octets.length != 4) return false;
        int[] parsed = new int[4];
        for (int index = 0; index < octets.length; index++) {
            try {
                // Empty octets and leading zeros such as "010" are rejected, so one address has
                // only one accepted spelling.
                if (octets[index].isEmpty() ||
                        (octets[index].length() > 1 && octets[index].charAt(0) == '0')) {
                    return false;
                }
                parsed[index] = Integer.parseInt(octets[index]);
            } catch (NumberFormatException exception) {
                return false;
            }
            if (parsed[index] < 0 || parsed[index] > 255) return false;
        }
        return parsed[0] == 10 ||
                (parsed[0] == 172 && parsed[1] >= 16 && parsed[1] <= 31) ||
                (parsed[0] == 192 && parsed[1] == 168);
    }

    private static boolean isPrivateIpv6(String host) {
        String addressPart = host;
        int scopeOffset = host.indexOf('%');
        if (scopeOffset >= 0) {
            // A percent-encoded scope separator is removed before the check; the scope must then
            // be 1–32 letters, digits, underscores, dots or hyphens.
            String scope = host.substring(scopeOffset + 1).replace("%25", "");
            if (!scope.matches("[A-Za-z0-9_.-]{1,32}")) return false;
            addressPart = host.substring(0, scopeOffset);
        }
        try {
            InetAddress address = InetAddress.getByName(addressPart);
            // Accepts unique-local fc00::/7, site-local fec0::/10 and link-local fe80::/10; text
            // that fails to parse as an address gives false.
            return address instanceof Inet6Address &&
                    (isUniqueLocalIpv6(address) || address.isSiteLocalAddress() ||
                            address.isLinkLocalAddress());
        } catch (Exception exception) {
            return false;
        }
    }

    // fc00::/7
    private static boolean isUniqueLocalIpv6(InetAddress address) {
        // Example: fd12::1 has first byte 0xFD, and 0xFD & 0xFE is 0xFC, so it counts as
        // unique-local.
        byte[] bytes = address.getAddress();
        return bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC;
    }

    private DoorEndpointRecoveryPolicy() {
    }
}
