package com.example.myapplication;

import java.net.URI;
import java.security.MessageDigest;

/**
 * URLs of the door's admin page and the navigation filter of the in-app admin WebView.
 */
final class AdminWebNavigationPolicy {
    /** The door serves its admin page here. */
    static final String ADMIN_PAGE_PATH = "/admin";
    /** Query parameter that carries the one-time browser grant on the first load. */
    static final String GRANT_PARAMETER = "grant";

    private AdminWebNavigationPolicy() {
    }

    /**
     * The admin page URL carrying the one-time grant, e.g.
     * "https://192.168.1.20/admin?grant=0123…". The grant must be 32 hex digits.
     */
    static String initialUrl(String baseUrl, String browserGrant) {
        if (browserGrant == null || !browserGrant.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalArgumentException("ADMIN_WEB_BROWSER_GRANT_INVALID");
        }
        return resumedUrl(baseUrl) + "?" + GRANT_PARAMETER + "=" + browserGrant;
    }

    /** The admin page without the grant, once the WebView already holds its session. */
    static String resumedUrl(String baseUrl) {
        if (verifiedBase(baseUrl) == null) {
            throw new IllegalArgumentException(DoorEndpointRecoveryPolicy.INVALID_LOCAL_HTTPS_ENDPOINT);
        }
        String origin = baseUrl.endsWith("/")
                ? baseUrl.substring(0, baseUrl.length() - 1)
                : baseUrl;
        return origin + ADMIN_PAGE_PATH;
    }

    /**
     * Only https URLs with the base URL's host and port, and no user info, are allowed. An empty
     * base URL, as before the preflight verified one, allows nothing.
     */
    static boolean isAllowedNavigation(String baseUrl, String nextUrl) {
        URI base = verifiedBase(baseUrl);
        if (base == null || nextUrl == null || nextUrl.isEmpty()) {
            return false;
        }
        try {
            URI next = new URI(nextUrl);
            return "https".equalsIgnoreCase(next.getScheme())
                    && next.getRawUserInfo() == null
                    && base.getHost().equalsIgnoreCase(next.getHost())
                    && httpsPort(base) == httpsPort(next);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The same check as the pinned trust manager of DoorLocalHttpsClient: the hex SHA-256 of the
     * DER leaf must be one of the pins.
     */
    static boolean matchesPinnedLeaf(byte[] derCertificate, String[] pins) throws Exception {
        if (derCertificate == null) {
            return false;
        }
        return DoorTlsPinSet.contains(
                pins,
                DoorLocalCredentials.toHex(
                        MessageDigest.getInstance("SHA-256").digest(derCertificate))
        );
    }

    // A base URL is an https origin with a host and at most a "/" path, as the pinned endpoint
    // is stored; anything else gives null.
    private static URI verifiedBase(String baseUrl) {
        try {
            URI base = new URI(baseUrl == null ? "" : baseUrl);
            String path = base.getRawPath();
            if (!"https".equalsIgnoreCase(base.getScheme())
                    || base.getHost() == null || base.getHost().isEmpty()
                    || base.getRawUserInfo() != null
                    || base.getRawQuery() != null
                    || base.getRawFragment() != null
                    || (path != null && !path.isEmpty() && !"/".equals(path))) {
                return null;
            }
            return base;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int httpsPort(URI uri) {
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
