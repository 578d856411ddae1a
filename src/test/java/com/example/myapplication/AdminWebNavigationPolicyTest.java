/*
 * Checks the static rules behind the in-app admin WebView: how the first and the resumed page URLs
 * are built from a verified base origin and a grant, which navigations stay on that origin, and
 * when a TLS error may be passed. The first test feeds AdminWebNavigationPolicy good and bad URLs
 * and grants. The second builds a colon-separated SHA-256 pin of a made-up leaf, matches it
 * against a pin list, and then checks AdminWebTlsPolicy.shouldProceed over error kinds and its two
 * boolean flags.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.http.SslError;

import java.security.MessageDigest;
import org.junit.Test;

/** What the in-app admin WebView may load, and which TLS errors it may pass (J24, J25). */
public class AdminWebNavigationPolicyTest {
    /**
     * Origin with an explicit port; the blocked cases below vary its scheme, host and port one at
     * a time.
     */
    private static final String BASE = "https://10.213.0.2:8443";
    /**
     * 32 hex characters in mixed case; the bad grants below add a character, use a non-hex letter,
     * or end in '&'.
     */
    private static final String GRANT = "0123456789abcdef0123456789ABCDEF";

    @Test
    public void onlyTheVerifiedOriginIsReachableAndTheGrantMustBeWellFormed() {
        // A well-formed grant is appended unchanged as the grant query parameter of /admin.
        assertEquals(BASE + "/admin?grant=" + GRANT, AdminWebNavigationPolicy.initialUrl(BASE, GRANT));
        // Resuming from the origin root maps back to /admin, while another path (checked below)
        // throws.
        assertEquals(BASE + "/admin", AdminWebNavigationPolicy.resumedUrl(BASE + "/"));
        assertTrue(AdminWebNavigationPolicy.isAllowedNavigation(BASE, BASE + "/admin?grant=" + GRANT));
        // Scheme case does not matter, and any path on the same origin is allowed.
        assertTrue(AdminWebNavigationPolicy.isAllowedNavigation(BASE, "HTTPS://10.213.0.2:8443/api/x"));
        // The default port 443, written out, still matches a base URL that gives no port.
        assertTrue(AdminWebNavigationPolicy.isAllowedNavigation("https://10.213.0.2", "https://10.213.0.2:443/"));
        // Blocked: null and empty, plain http, a missing or different port, a host that only
        // shares a prefix, user-info placed before or around the host, non-https schemes, and a
        // path with a broken percent escape.
        for (String blocked : new String[]{null, "", "http://10.213.0.2:8443/admin",
                "https://10.213.0.2/admin", "https://10.213.0.20:8443/", "https://evil.example/",
                "https://10.213.0.2@evil.example:8443/", "https://x@10.213.0.2:8443/",
                "javascript:alert(1)", "file:///sdcard/a.html", "https://10.213.0.2:8443/%zz"}) {
            assertFalse(blocked, AdminWebNavigationPolicy.isAllowedNavigation(BASE, blocked));
        }
        // Before the preflight verified a base URL, nothing is allowed.
        assertFalse(AdminWebNavigationPolicy.isAllowedNavigation("", BASE + "/admin"));
        // The last grant drops one character and adds '&', so it keeps the length of 32 but is
        // still refused.
        for (String badGrant : new String[]{null, "", GRANT + "0", "0123456789abcdef0123456789abcdeg",
                GRANT.substring(1) + "&"}) {
            assertThrows(IllegalArgumentException.class,
                    () -> AdminWebNavigationPolicy.initialUrl(BASE, badGrant));
        }
        // An http base is refused even with a good grant.
        assertThrows(IllegalArgumentException.class,
                () -> AdminWebNavigationPolicy.initialUrl("http://10.213.0.2", GRANT));
        assertThrows(IllegalArgumentException.class,
                () -> AdminWebNavigationPolicy.resumedUrl("https://10.213.0.2/other"));
    }

    @Test
    public void tlsErrorsPassOnlyForThePinnedLeafOnAnAllowedUrl() throws Exception {
        byte[] leaf = {1, 2, 3};
        StringBuilder pin = new StringBuilder();
        // Pin format: each digest byte as two lowercase hex digits followed by a colon, so the
        // string ends with ':'.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(leaf)) {
            pin.append(String.format("%02x:", b));
        }
        // A pin that matches nothing comes first, so a match must come from checking past it.
        String[] pins = {"00".repeat(32), pin.toString()};
        assertTrue(AdminWebNavigationPolicy.matchesPinnedLeaf(leaf, pins));
        assertFalse(AdminWebNavigationPolicy.matchesPinnedLeaf(new byte[]{1, 2}, pins));
        // A null leaf returns false rather than throwing.
        assertFalse(AdminWebNavigationPolicy.matchesPinnedLeaf(null, pins));

        // Untrusted, host-mismatch and date errors pass with both flags true; either flag false,
        // or an SSL_INVALID error, refuses.
        assertTrue(AdminWebTlsPolicy.shouldProceed(SslError.SSL_UNTRUSTED, true, true));
        assertTrue(AdminWebTlsPolicy.shouldProceed(SslError.SSL_IDMISMATCH, true, true));
        assertTrue(AdminWebTlsPolicy.shouldProceed(SslError.SSL_DATE_INVALID, true, true));
        assertFalse(AdminWebTlsPolicy.shouldProceed(SslError.SSL_UNTRUSTED, false, true));
        assertFalse(AdminWebTlsPolicy.shouldProceed(SslError.SSL_UNTRUSTED, true, false));
        assertFalse(AdminWebTlsPolicy.shouldProceed(SslError.SSL_INVALID, true, true));
    }
}
