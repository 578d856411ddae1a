/*
 * Shows an admin web page in a WebView only after a background preflight, run on the Wi-Fi network
 * the page is tied to, has confirmed that the pinned door endpoint passes a health check. If
 * policy allows, the preflight first retries the endpoint or recovers it. A browser grant from the
 * launch intent is moved into a ViewModel and checked before each preflight and before loading. A
 * page network lease plus a Wi-Fi loss callback bind the page to one network. Two counters drop
 * stale work: preflightGeneration for background results and pageNetworkLeaseGeneration for late
 * network callbacks.
 */
package com.example.myapplication;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.example.myapplication.databinding.ActivityAdminWebBinding;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public final class AdminWebActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the launch grant and its deadline. onCreate reads both and then
     * removes them from the launch intent; a missing deadline is read as 0.
     */
    static final String EXTRA_BROWSER_GRANT =
            "com.example.myapplication.ADMIN_WEB_BROWSER_GRANT";
    static final String EXTRA_BROWSER_GRANT_DEADLINE_ELAPSED_REALTIME =
            "com.example.myapplication.ADMIN_WEB_BROWSER_GRANT_DEADLINE_ELAPSED_REALTIME";

    private ActivityAdminWebBinding binding;
    private AdminWebBrowserGrantState browserGrantState;
    private WebView webView;
    private String baseUrl = "";
    /**
     * Stays empty until a preflight succeeds, so matchesPinnedLeaf has no pins to compare against
     * before then; after that it holds a clone of the verified pins.
     */
    private String[] certificatePins = new String[0];
    /**
     * Set only when a successful preflight loads the URL. postPreflightSuccess ignores any later
     * success while it is set, and onStop uses it to decide whether to restart the preflight.
     */
    private boolean webPageLoaded;
    /**
     * Written only on the UI thread (start, cancel) and read by the preflight thread, hence
     * volatile; each start or cancel bumps it so a running thread sees itself as stale.
     */
    private volatile long preflightGeneration;
    /**
     * Guards the handoff of preflightNetworkRead between the preflight thread that installs or
     * clears it and the UI thread that cancels it.
     */
    private final Object preflightLock = new Object();
    private volatile DoorLocalHttpsClient.NetworkReadOperation preflightNetworkRead;
    private AutoDoorUnlockService.ScanOnlyNetworkLease pageNetworkLease;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback wifiNetworkCallback;
    private Network observedWifiNetwork;
    /**
     * Bumped on every acquire and release, and captured by the Wi-Fi callback, so an onLost from
     * an earlier lease is ignored.
     */
    private long pageNetworkLeaseGeneration;
    /**
     * Records that onStop interrupted a preflight, so onStart can run it again.
     */
    private boolean restartPreflightOnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a saved pinned endpoint there is nothing to verify or load, so the screen closes
        // at once.
        if (!DoorLocalCredentials.hasPinnedEndpoint(this)) {
            finish();
            return;
        }
        String launchBrowserGrant = getIntent().getStringExtra(EXTRA_BROWSER_GRANT);
        long launchBrowserGrantDeadline = getIntent().getLongExtra(
                EXTRA_BROWSER_GRANT_DEADLINE_ELAPSED_REALTIME,
                0L
        );
        // The grant is kept only in browserGrantState from here on, not in the intent.
        getIntent().removeExtra(EXTRA_BROWSER_GRANT);
        getIntent().removeExtra(EXTRA_BROWSER_GRANT_DEADLINE_ELAPSED_REALTIME);

        browserGrantState = new ViewModelProvider(this).get(AdminWebBrowserGrantState.class);
        browserGrantState.acceptLaunchGrant(launchBrowserGrant, launchBrowserGrantDeadline);
        // Checked after the launch grant is accepted, so a missing or already expired grant closes
        // the screen before any view is inflated.
        if (!canLoadBrowser()) {
            finish();
            return;
        }

        binding = ActivityAdminWebBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.btnAdminWebBack.setOnClickListener(v -> finish());
        binding.btnAdminWebRetry.setOnClickListener(v -> startPinnedEndpointPreflight());
        webView = binding.adminWebView;
        configureWebView(webView);
        webView.setWebViewClient(new PinnedAdminWebClient());
        // Returning false refuses every request to open a new window, matching
        // setSupportMultipleWindows(false) in configureWebView.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean isDialog,
                    boolean isUserGesture,
                    Message resultMsg
            ) {
                return false;
            }
        });
        // The lease must come first: it sets observedWifiNetwork, and isCurrentPreflight fails
        // while that is null. The later acquire inside startPinnedEndpointPreflight is then a
        // no-op.
        acquirePageNetworkLease();
        startPinnedEndpointPreflight();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is a no-op right after onCreate. After onStop it reacquires the lease, and restarts
        // a preflight that onStop cancelled before it finished.
        acquirePageNetworkLease();
        if (restartPreflightOnStart) {
            restartPreflightOnStart = false;
            startPinnedEndpointPreflight();
        }
    }

    @Override
    protected void onStop() {
        // True only while a preflight was still pending: the page is not loaded and the Retry
        // button is hidden. After a shown failure, Retry is visible and nothing restarts; after a
        // load, webPageLoaded is true.
        restartPreflightOnStart = binding != null
                && !webPageLoaded
                && binding.btnAdminWebRetry.getVisibility() != View.VISIBLE;
        // Cancel before release so the preflight thread's next currency check fails as soon as
        // either the generation or the network changes.
        cancelPinnedEndpointPreflight();
        releasePageNetworkLease();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cancelPinnedEndpointPreflight();
        releasePageNetworkLease();
        // The WebView is destroyed and nulled so later UI callbacks that check webView for null
        // skip it.
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private void acquirePageNetworkLease() {
        // Idempotent: a held lease or a closing activity makes this a no-op, which is why
        // onCreate, onStart and each preflight start can all call it.
        if (pageNetworkLease != null || isFinishing() || isDestroyed()) {
            return;
        }
        try {
            DoorLocalHttpsClient.WifiSession wifi = DoorLocalHttpsClient.openWifiSession(this);
            // The new generation is captured by the Wi-Fi callback registered below, tying that
            // callback to this lease only.
            long generation = ++pageNetworkLeaseGeneration;
            observedWifiNetwork = wifi.network();
            pageNetworkLease = AutoDoorUnlockService.acquireOperationScanOnlyNetworkLease(
                    this,
                    "admin_web",
                    generation
            );
            observePageWifiNetwork(generation, observedWifiNetwork);
        } catch (Exception ignored) {
            // The pinned-network preflight will surface the actionable local Wi-Fi failure.
        }
    }

    private void observePageWifiNetwork(long generation, Network expectedNetwork) {
        // Kept in a field so releasePageNetworkLease can unregister the callback.
        connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager == null || expectedNetwork == null) {
            return;
        }
        wifiNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network lost) {
                // The request matches every Wi-Fi network, so losses of other networks are
                // filtered out here.
                if (!expectedNetwork.equals(lost)) {
                    return;
                }
                // onLost runs on a connectivity thread; the UI and lease fields are only touched
                // on the UI thread.
                runOnUiThread(() -> onPageWifiLost(generation));
            }
        };
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            connectivityManager.registerNetworkCallback(request, wifiNetworkCallback);
        } catch (RuntimeException ignored) {
            // A null callback tells releasePageNetworkLease there is nothing to unregister.
            wifiNetworkCallback = null;
        }
    }

    private void onPageWifiLost(long generation) {
        // A release since registration has bumped the generation, so a loss posted just before
        // unregistering does nothing.
        if (generation != pageNetworkLeaseGeneration || isFinishing() || isDestroyed()) {
            return;
        }
        cancelPinnedEndpointPreflight();
        // If the grant can no longer load the browser, the screen closes instead of offering
        // Retry.
        if (!canLoadBrowser()) {
            expireBrowserGrant();
            releasePageNetworkLease();
            return;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(View.INVISIBLE);
        }
        showRetryableFailure("LOCAL_WIFI_REQUIRED", canLoadBrowser());
        // Releasing the lease here lets Retry acquire a fresh lease on whichever Wi-Fi network is
        // present then.
        releasePageNetworkLease();
    }

    private void releasePageNetworkLease() {
        // Incremented before anything else so any onPageWifiLost already queued for this lease
        // becomes stale.
        pageNetworkLeaseGeneration++;
        if (connectivityManager != null && wifiNetworkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
            } catch (RuntimeException ignored) {
                // The callback may already be unregistered.
            }
        }
        wifiNetworkCallback = null;
        observedWifiNetwork = null;
        if (pageNetworkLease != null) {
            pageNetworkLease.close();
            pageNetworkLease = null;
        }
    }

    /**
     * True only for a grant not yet used; canLoadBrowser is the wider check used to decide whether
     * the screen may stay open.
     */
    private boolean hasActiveBrowserGrant() {
        return browserGrantState != null && browserGrantState.hasActiveGrant();
    }

    private boolean canLoadBrowser() {
        return browserGrantState != null && browserGrantState.canLoadBrowser();
    }

    /**
     * Starts a new preflight on a background thread; must run on the UI thread, which owns the
     * generation counter and the views.
     */
    private void startPinnedEndpointPreflight() {
        cancelPinnedEndpointPreflight();
        if (!canLoadBrowser()) {
            expireBrowserGrant();
            return;
        }
        acquirePageNetworkLease();
        // cancelPinnedEndpointPreflight has already bumped the counter, so, for example, 4 becomes
        // 5 on cancel and this run gets 6.
        long generation = ++preflightGeneration;
        webPageLoaded = false;
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
        binding.btnAdminWebRetry.setVisibility(View.GONE);
        binding.textAdminWebContainerStatus.setText("正在验证固定证书连接");
        new Thread(() -> runPinnedEndpointPreflight(generation), "admin-web-pin-verify").start();
    }

    /**
     * The generation bump makes the old thread fail its next currency check; cancelling the stored
     * read unblocks it if it is waiting on the network.
     */
    private void cancelPinnedEndpointPreflight() {
        preflightGeneration++;
        DoorLocalHttpsClient.NetworkReadOperation operation;
        // Swapping under the lock closes a race with installPreflightRead: either this sees the
        // installed read and cancels it, or the installer sees the bumped generation under the
        // same lock and cancels its own read.
        synchronized (preflightLock) {
            operation = preflightNetworkRead;
            preflightNetworkRead = null;
        }
        if (operation != null) {
            operation.cancel();
        }
    }

    private boolean isCurrentPreflight(
            long generation,
            DoorLocalHttpsClient.WifiSession wifi
    ) {
        // The preflight is current only if no newer start or cancel has happened, the activity is
        // alive, and its Wi-Fi session is the network the page lease is observing.
        return generation == preflightGeneration
                && !isFinishing()
                && !isDestroyed()
                && wifi != null
                && observedWifiNetwork != null
                && observedWifiNetwork.equals(wifi.network());
    }

    /**
     * Publishes the preflight's network read so a cancel from the UI thread can reach it; a
     * preflight that is already stale cancels the read and throws instead.
     */
    private void installPreflightRead(
            long generation,
            DoorLocalHttpsClient.WifiSession wifi,
            DoorLocalHttpsClient.NetworkReadOperation operation
    ) {
        synchronized (preflightLock) {
            if (!isCurrentPreflight(generation, wifi)) {
                operation.cancel();
                throw new IllegalStateException("DOOR_ENDPOINT_RECOVERY_CANCELLED");
            }
            preflightNetworkRead = operation;
        }
    }

    /**
     * Clears the field only if it still holds this read, so a finishing old thread never wipes out
     * a newer preflight's operation.
     */
    private void clearPreflightRead(DoorLocalHttpsClient.NetworkReadOperation operation) {
        synchronized (preflightLock) {
            if (preflightNetworkRead == operation) {
                preflightNetworkRead = null;
            }
        }
    }

    /**
     * Runs on the admin-web-pin-verify thread. Every path ends in exactly one of success, expired
     * grant or failure, each posted to the UI thread and dropped there if stale.
     */
    private void runPinnedEndpointPreflight(long generation) {
        DoorLocalHttpsClient.NetworkReadOperation operation = null;
        try {
            DoorLocalHttpsClient.WifiSession wifi = DoorLocalHttpsClient.openWifiSession(this);
            requireCurrentPreflight(generation, wifi);
            // The coordinator lease is released by try-with-resources; its predicate lets the
            // coordinator stop waiting once this preflight is no longer current.
            try (DoorLocalHttpsTransactionCoordinator.Lease ignored =
                         DoorLocalHttpsTransactionCoordinator.acquire(
                                 getApplicationContext(),
                                 DoorLocalHttpsTransactionCoordinator.Owner.ADMIN_WEB_PREFLIGHT,
                                 AdminWebTransactionPolicy.timeoutMs(
                                         AdminWebTransactionPolicy.Trigger.BROWSER_PREFLIGHT
                                 ),
                                 () -> !isCurrentPreflight(generation, wifi))) {
                // Passes false for acquireScanLease, relying on the page network lease taken in
                // acquirePageNetworkLease.
                operation = DoorLocalHttpsClient.beginNetworkReadOperationWithHeldScanLease(
                        wifi,
                        "admin_web_preflight",
                        generation,
                        AdminWebTransactionPolicy.timeoutMs(
                                AdminWebTransactionPolicy.Trigger.BROWSER_PREFLIGHT
                        ),
                        /* acquireScanLease= */ false
                );
                DoorLocalHttpsClient.NetworkReadOperation activeOperation = operation;
                installPreflightRead(generation, wifi, activeOperation);
                verifyOrRecoverPinnedEndpoint(generation, wifi);
                // Rechecked after recovery, which can take long enough for a cancel or a network
                // change to happen.
                requireCurrentPreflight(generation, wifi);
                // Credentials are read only after verification, because recovery may have saved a
                // new base URL and pins.
                String verifiedBaseUrl = DoorLocalCredentials.httpsBaseUrl(this);
                String[] verifiedPins = DoorLocalCredentials.httpsCertificateSha256Pins(this);
                String verifiedUrl;
                // An unused grant builds the initial URL from the grant; once a grant has reached
                // the WebView, a later preflight reloads the resumed URL; with neither, the screen
                // expires.
                if (hasActiveBrowserGrant()) {
                    verifiedUrl = AdminWebNavigationPolicy.initialUrl(
                            verifiedBaseUrl,
                            browserGrantState.browserGrant()
                    );
                } else if (browserGrantState.hasDeliveredToWebView()) {
                    verifiedUrl = AdminWebNavigationPolicy.resumedUrl(verifiedBaseUrl);
                } else {
                    postExpiredBrowserGrant(generation);
                    return;
                }
                postPreflightSuccess(
                        generation,
                        wifi,
                        verifiedBaseUrl,
                        verifiedPins,
                        verifiedUrl
                );
            }
        } catch (Exception exception) {
            // Cancellations also land here; postPreflightFailure drops them when the generation
            // has moved on.
            postPreflightFailure(generation, exception);
        } finally {
            // Cleared before closing so a concurrent cancel never touches a closed operation
            // through the field.
            if (operation != null) {
                clearPreflightRead(operation);
                operation.close();
            }
        }
    }

    /**
     * Verifies the saved endpoint, and if the failure is retryable, waits 250 ms and tries once
     * more. A failure that policy does not mark recoverable is rethrown. Otherwise it runs
     * authenticated recovery and verifies the newly saved scope. For example, a timeout followed
     * by a health mismatch retries once, then recovers.
     */
    private void verifyOrRecoverPinnedEndpoint(
            long generation,
            DoorLocalHttpsClient.WifiSession wifi
    ) throws Exception {
        // One snapshot serves the first check, the retry and recovery, so all three refer to the
        // same saved endpoint.
        DoorLocalCredentials.EndpointScope initialScope =
                DoorLocalCredentials.endpointScope(this);
        try {
            verifySavedPinnedEndpoint(wifi, initialScope);
            return;
        } catch (Exception savedEndpointException) {
            Throwable savedEndpointFailure = savedEndpointException;
            if (AdminWebPreflightPolicy.shouldRetrySavedEndpoint(savedEndpointFailure)) {
                postPreflightProgress(generation, "正在重试门禁连接");
                waitForTransportRetry(generation, wifi);
                try {
                    verifySavedPinnedEndpoint(wifi, initialScope);
                    return;
                } catch (Exception retryException) {
                    savedEndpointFailure = retryException;
                }
            }
            if (!AdminWebPreflightPolicy.shouldRecoverEndpoint(savedEndpointFailure)) {
                // Non-recoverable failures leave through here; recoverable ones fall through to
                // recovery below.
                throwAsException(savedEndpointFailure);
            }
        }
        postPreflightProgress(generation, "正在安全查找门禁");
        DoorAuthenticatedEndpointRecovery.recoverExplicit(
                this,
                wifi,
                initialScope,
                () -> !isCurrentPreflight(generation, wifi),
                new DoorAuthenticatedEndpointRecovery.Progress() {
                    @Override
                    public void onRecovering() {
                        postPreflightProgress(generation, "正在安全查找门禁");
                    }

                    @Override
                    public void onReauthorizing() {
                        postPreflightProgress(generation, "正在验证恢复的门禁");
                    }
                }
        );
        // Recovery may have replaced the saved scope, so it is read again for the final check.
        requireCurrentPreflight(generation, wifi);
        verifySavedPinnedEndpoint(wifi, DoorLocalCredentials.endpointScope(this));
    }

    /**
     * Rethrows Exceptions unchanged; any other Throwable is wrapped so callers that catch
     * Exception still see it, under the LOCAL_HTTPS_FAILED code.
     */
    private static void throwAsException(Throwable failure) throws Exception {
        if (failure instanceof Exception) {
            throw (Exception) failure;
        }
        throw new IllegalStateException("LOCAL_HTTPS_FAILED", failure);
    }

    private void verifySavedPinnedEndpoint(
            DoorLocalHttpsClient.WifiSession wifi,
            DoorLocalCredentials.EndpointScope scope
    ) throws Exception {
        JSONObject health = DoorLocalHttpsClient.pinnedDoorHealth(
                wifi,
                scope.baseUrl(),
                scope.certificatePins(),
                3500,
                5000
        );
        // A reply that parses but is not the expected health shape is treated as a failure, which
        // recovery policy can then act on.
        if (!DoorPinnedEndpointRecoveryPolicy.isExpectedHealth(health)) {
            throw new IllegalStateException("DOOR_ENDPOINT_HEALTH_INVALID");
        }
    }

    private void waitForTransportRetry(
            long generation,
            DoorLocalHttpsClient.WifiSession wifi
    ) throws Exception {
        try {
            // Waits briefly before the single retry of the saved endpoint.
            Thread.sleep(250L);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored and the interrupt is reported as a cancellation.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("DOOR_ENDPOINT_RECOVERY_CANCELLED");
        }
        requireCurrentPreflight(generation, wifi);
    }

    private void requireCurrentPreflight(
            long generation,
            DoorLocalHttpsClient.WifiSession wifi
    ) {
        if (!isCurrentPreflight(generation, wifi)) {
            throw new IllegalStateException("DOOR_ENDPOINT_RECOVERY_CANCELLED");
        }
        // The session's availability is checked only after the preflight is known to be current.
        wifi.requireAvailable();
    }

    private void postPreflightProgress(long generation, String status) {
        runOnUiThread(() -> {
            // Progress text checks only the generation, not the network; a network mismatch shows
            // up later as a failure.
            if (generation == preflightGeneration && !isFinishing() && !isDestroyed()) {
                binding.textAdminWebContainerStatus.setText(status);
            }
        });
    }

    private void postPreflightSuccess(
            long generation,
            DoorLocalHttpsClient.WifiSession wifi,
            String verifiedBaseUrl,
            String[] verifiedPins,
            String verifiedUrl
    ) {
        runOnUiThread(() -> {
            // Checked again on the UI thread, since a cancel or network change may have happened
            // after the background thread posted this.
            if (!isCurrentPreflight(generation, wifi) || webPageLoaded) {
                return;
            }
            if (!canLoadBrowser()) {
                expireBrowserGrant();
                return;
            }
            baseUrl = verifiedBaseUrl;
            // Cloned so the client keeps its own copy of the pins that were verified.
            certificatePins = verifiedPins == null ? new String[0] : verifiedPins.clone();
            // Recorded before loading so later preflights without an active grant use the resumed
            // URL.
            browserGrantState.markDeliveredToWebView();
            webPageLoaded = true;
            binding.textAdminWebContainerStatus.setText("固定证书已验证");
            binding.btnAdminWebRetry.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(verifiedUrl);
        });
    }

    private void postExpiredBrowserGrant(long generation) {
        runOnUiThread(() -> {
            if (generation == preflightGeneration && !isFinishing() && !isDestroyed()) {
                expireBrowserGrant();
            }
        });
    }

    /**
     * Shows the expiry message, hides Retry and closes the screen; binding may be null if this
     * runs before inflation.
     */
    private void expireBrowserGrant() {
        if (binding != null) {
            binding.textAdminWebContainerStatus.setText("管理网页授权已过期，请返回重新签发");
            binding.btnAdminWebRetry.setVisibility(View.GONE);
        }
        Toast.makeText(this, "管理网页授权已过期，请重新签发", Toast.LENGTH_LONG).show();
        finish();
    }

    private void postPreflightFailure(long generation, Exception exception) {
        runOnUiThread(() -> {
            if (generation == preflightGeneration && !isFinishing() && !isDestroyed()) {
                if (!canLoadBrowser()) {
                    expireBrowserGrant();
                    return;
                }
                String code = DoorLocalNetworkPolicy.failureCode(exception);
                // The generation is still current, so a cancellation here means the Wi-Fi network
                // no longer matches the page lease rather than a newer preflight.
                if ("DOOR_ENDPOINT_RECOVERY_CANCELLED".equals(code)) {
                    // After mapping the code, the lease is released so a Retry can acquire a lease
                    // on the current Wi-Fi network.
                    code = "LOCAL_WIFI_REQUIRED";
                }
                showRetryableFailure(code, true);
                releasePageNetworkLease();
            }
        });
    }

    /**
     * Hides the page and shows the policy message; Retry appears only if the caller asks for it
     * and the grant can still load the browser.
     */
    private void showRetryableFailure(String code, boolean showRetry) {
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
        if (binding == null) {
            return;
        }
        String message = AdminWebPreflightPolicy.userMessage(code);
        binding.textAdminWebContainerStatus.setText(message);
        binding.btnAdminWebRetry.setVisibility(
                showRetry && canLoadBrowser() ? View.VISIBLE : View.GONE
        );
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void configureWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
    }

    /**
     * Checks each navigation, subresource request and TLS error against the verified base URL and
     * pins held by the activity.
     */
    private final class PinnedAdminWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the load, so a request with no URL is blocked.
            return request == null
                    || request.getUrl() == null
                    || !allowNavigation(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !allowNavigation(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(
                WebView view,
                WebResourceRequest request
        ) {
            // Returning null lets the WebView fetch the request itself; any disallowed request
            // gets an empty text/plain body instead.
            if (request != null
                    && request.getUrl() != null
                    && allowNavigation(request.getUrl().toString())) {
                return null;
            }
            return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    new ByteArrayInputStream(new byte[0])
            );
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The decision is left to AdminWebTlsPolicy, which receives the error type, whether
            // the URL is allowed, and whether the leaf certificate matches a pin.
            if (AdminWebTlsPolicy.shouldProceed(
                    error.getPrimaryError(),
                    allowNavigation(error.getUrl()),
                    matchesPinnedLeaf(error.getCertificate())
            )) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        private boolean matchesPinnedLeaf(SslCertificate certificate) {
            if (certificate == null) {
                return false;
            }
            try {
                byte[] encoded;
                // SslCertificate.getX509Certificate exists only from API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    encoded = certificate.getX509Certificate().getEncoded();
                } else {
                    encoded = legacyEncodedCertificate(certificate);
                }
                return AdminWebNavigationPolicy.matchesPinnedLeaf(encoded, certificatePins);
            } catch (Exception ignored) {
                return false;
            }
        }

        @SuppressWarnings("deprecation")
        private byte[] legacyEncodedCertificate(SslCertificate certificate) {
            // Before API 29 the encoded certificate is read from the saved-state bundle; a null
            // bundle passes null to the pin check, and any exception there counts as no match.
            android.os.Bundle bundle = SslCertificate.saveState(certificate);
            return bundle == null ? null : bundle.getByteArray("x509-certificate");
        }
    }

    /**
     * Compares against the base URL from the last successful preflight, so navigation rules change
     * only when a new preflight succeeds.
     */
    private boolean allowNavigation(String nextUrl) {
        return AdminWebNavigationPolicy.isAllowedNavigation(baseUrl, nextUrl);
    }
}
