package com.example.myapplication;

import android.net.http.SslError;

/**
 * Decides whether the admin WebView may continue past a TLS error. Like the native pinned
 * client, it trusts the pinned leaf and ignores hostname and validity dates.
 */
final class AdminWebTlsPolicy {
    private AdminWebTlsPolicy() {
    }

    /**
     * Only the date, hostname and untrusted-issuer errors a self-signed door certificate raises
     * can be passed, and only for an allowed URL whose leaf matches a pin. SSL_INVALID is never
     * passed.
     */
    static boolean shouldProceed(int sslPrimaryError, boolean navigationAllowed, boolean leafMatchesPin) {
        return sslPrimaryError >= SslError.SSL_NOTYETVALID
                && sslPrimaryError <= SslError.SSL_DATE_INVALID
                && navigationAllowed
                && leafMatchesPin;
    }
}
