package com.example.myapplication;

import android.os.SystemClock;

import androidx.lifecycle.ViewModel;

/**
 * Holds the one-time browser grant of AdminWebActivity across configuration changes. Public with
 * a public no-arg constructor, so the default ViewModelProvider factory can create it.
 */
public final class AdminWebBrowserGrantState extends ViewModel {
    private boolean launchGrantAccepted;
    private String browserGrant = "";
    private long deadlineElapsedRealtime;
    private boolean deliveredToWebView;

    /**
     * Only the first call stores anything. The activity strips the extras after reading them, so a
     * re-created activity passes null and 0, which must not wipe the stored grant.
     */
    void acceptLaunchGrant(String grant, long deadlineElapsedRealtime) {
        if (launchGrantAccepted) {
            return;
        }
        launchGrantAccepted = true;
        browserGrant = grant == null ? "" : grant;
        this.deadlineElapsedRealtime = deadlineElapsedRealtime;
    }

    /** 32 hex digits and a deadline still ahead, the same rule as the pairing screen's grant. */
    boolean hasActiveGrant() {
        return browserGrant.matches("(?i)[0-9a-f]{32}")
                && deadlineElapsedRealtime > SystemClock.elapsedRealtime();
    }

    boolean canLoadBrowser() {
        return hasActiveGrant() || hasDeliveredToWebView();
    }

    String browserGrant() {
        return browserGrant;
    }

    boolean hasDeliveredToWebView() {
        return deliveredToWebView;
    }

    /**
     * The grant is dropped once handed to the WebView, so a retry loads the resumed URL and never
     * sends it again.
     */
    void markDeliveredToWebView() {
        deliveredToWebView = true;
        browserGrant = "";
        deadlineElapsedRealtime = 0L;
    }
}
