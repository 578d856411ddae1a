/*
 * Sends HTTPS requests to a door endpoint over one chosen Wi-Fi Network and trusts only
 * certificates whose SHA-256 digest matches a pinned set. Every failure becomes a RequestFailure
 * with a kind and a code. Callers first get a WifiSession, which is rechecked before each
 * connection. Each request method then opens its connection through that network, applies bounded
 * timeouts, writes any body and parses a JSON or streamed response. A per-thread
 * NetworkReadOperation groups requests under one deadline, one scan-only lease and a network-loss
 * callback, and generation markers let another thread abort pausable reads.
 */
package com.example.myapplication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class DoorLocalHttpsClient {
    private static final String CREDENTIAL_RECONCILIATION_PATH =
            "/api/v1/member-credentials/reconcile";
    /**
     * Floor for any connect or read timeout inside a read operation. remainingTimeoutMs refuses to
     * start a request with less than twice this (500 ms) left, and the export scan pause waits
     * eight times this (2000 ms).
     */
    private static final int MIN_OPERATION_REQUEST_TIMEOUT_MS = 250;
    private static final int MAX_PINNED_CONTEXTS = 2;
    /**
     * Access-ordered LinkedHashMap used as an LRU cache of at most two SSLContexts, keyed by
     * network identity and pin list. With A and B cached, reading A and then adding C evicts B.
     * The map is not thread-safe, so every access holds its monitor.
     */
    private static final Map<String, SSLContext> PINNED_CONTEXT_CACHE = new LinkedHashMap<String, SSLContext>(
            MAX_PINNED_CONTEXTS,
            0.75f,
            true
    ) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SSLContext> eldest) {
            // Checked after each put, so the map never stays above MAX_PINNED_CONTEXTS entries.
            return size() > MAX_PINNED_CONTEXTS;
        }
    };
    // Incremented to cancel every cancellable background read started under an
    // older generation.
    private static final AtomicLong CANCELLABLE_BACKGROUND_READ_GENERATION = new AtomicLong(1);
    /**
     * Generation this thread captured in beginCancellableBackgroundRead. Null means the thread is
     * in no cancellable scope, a value equal to the counter means the scope is live, and a smaller
     * one means it was cancelled.
     */
    private static final ThreadLocal<Long> CANCELLABLE_BACKGROUND_READ = new ThreadLocal<>();
    /**
     * Innermost NetworkReadOperation begun on this thread. Each operation remembers the one it
     * replaced and close puts that one back, so operations nest like a stack.
     */
    private static final ThreadLocal<NetworkReadOperation> ACTIVE_NETWORK_READ_OPERATION =
            new ThreadLocal<>();
    /**
     * Operations that carry a CancellableBackgroundRead, reachable from any thread so a cancel can
     * disconnect them. An entry leaves only when its operation is closed, not when it is aborted.
     */
    private static final Set<NetworkReadOperation> ACTIVE_CANCELLABLE_NETWORK_READS =
            ConcurrentHashMap.newKeySet();

    /**
     * Unchecked failure whose message is the code string and whose kind says at which stage the
     * request broke. classifyFailure builds these and returns an existing one unchanged, so nested
     * calls are not classified twice.
     */
    static final class RequestFailure extends IllegalStateException {
        /**
         * Split by stage: pin check (TLS_PIN_MISMATCH), before a status line (ENDPOINT_TRANSPORT),
         * after one (HTTP_BUSINESS, RESPONSE_TRANSPORT, RESPONSE_INVALID), or neither transport
         * nor response (LOCAL_INTERNAL). diagnosticResult maps each kind to a log category.
         */
        enum Kind {
            ENDPOINT_TRANSPORT,
            TLS_PIN_MISMATCH,
            HTTP_BUSINESS,
            RESPONSE_TRANSPORT,
            RESPONSE_INVALID,
            LOCAL_INTERNAL
        }

        final Kind kind;

        RequestFailure(Kind kind, String code, Throwable cause) {
            super(code, cause);
            this.kind = kind;
        }
    }

    private DoorLocalHttpsClient() {
    }

    // Marks this thread's reads as cancellable under the current generation;
    // close() restores the previous marker so scopes can nest.
    static CancellableBackgroundRead beginCancellableBackgroundRead() {
        Long previous = CANCELLABLE_BACKGROUND_READ.get();
        // Reading the generation now means any later cancelCancellableBackgroundReads marks this
        // scope cancelled, while earlier calls have no effect on it.
        long generation = CANCELLABLE_BACKGROUND_READ_GENERATION.get();
        CANCELLABLE_BACKGROUND_READ.set(generation);
        return new CancellableBackgroundRead(previous, generation);
    }

    /**
     * Starts a per-thread operation that covers later requests on this thread with one deadline
     * timeoutMs from now. It takes the operation scan-only lease without waiting for the scanner
     * to stop. When mayPause is true, cancelCancellableBackgroundReads can abort it. It must be
     * closed on the same thread.
     */
    static NetworkReadOperation beginNetworkReadOperation(
            Context context,
            WifiSession wifi,
            String owner,
            long superviseSessionGeneration,
            long timeoutMs,
            boolean mayPause
    ) {
        return beginNetworkReadOperationInternal(
                context,
                wifi,
                owner,
                superviseSessionGeneration,
                timeoutMs,
                mayPause,
                false
        );
    }

    /**
     * Variant for callers that already hold a scan lease: it takes none, so close releases none,
     * and it needs no Context. Validation, the Wi-Fi check, the deadline and the cancellable
     * registration match beginNetworkReadOperationInternal.
     */
    static NetworkReadOperation beginNetworkReadOperationWithHeldScanLease(
            WifiSession wifi,
            String owner,
            long operationGeneration,
            long totalTimeoutMs,
            boolean mayPause
    ) {
        if (wifi == null || totalTimeoutMs <= 0L) {
            throw new IllegalArgumentException("LOCAL_HTTPS_OPERATION_INVALID");
        }
        // Runs before any state changes, so a missing Wi-Fi throws with nothing to undo.
        wifi.requireAvailable();
        NetworkReadOperation previous = ACTIVE_NETWORK_READ_OPERATION.get();
        CancellableBackgroundRead cancellableRead = mayPause
                ? beginCancellableBackgroundRead()
                : null;
        NetworkReadOperation operation = new NetworkReadOperation(
                previous,
                owner,
                wifi,
                null,
                cancellableRead,
                SystemClock.elapsedRealtime()
                        + totalTimeoutMs
        );
        // Becomes the thread's active operation. Until close restores previous,
        // acquireRequestLease skips per-request leases and boundedRequestTimeouts trims timeouts
        // to this deadline.
        ACTIVE_NETWORK_READ_OPERATION.set(operation);
        return operation;
    }

    /**
     * Export variant. It is never pausable, so background-read cancellation cannot reach it. It
     * throws ATTENDANCE_EXPORT_BLE_SCAN_PAUSE_TIMEOUT unless the scanner stops within 2000 ms.
     * responseHeaderTimeoutMs sets the first deadline, and beginResponseBodyBudget can reset it
     * for the body.
     */
    static NetworkReadOperation beginAttendanceExportNetworkReadOperation(
            Context context,
            WifiSession wifi,
            String owner,
            long superviseSessionGeneration,
            long responseHeaderTimeoutMs
    ) {
        return beginNetworkReadOperationInternal(
                context,
                wifi,
                owner,
                superviseSessionGeneration,
                responseHeaderTimeoutMs,
                false,
                true
        );
    }

    /**
     * Steps run in a fixed order: validate, check Wi-Fi, take the cancellable marker and the
     * lease, then build the operation. If the lease step throws, the lease and the marker are
     * released before the rethrow, so the thread-local state is as it was.
     */
    private static NetworkReadOperation beginNetworkReadOperationInternal(
            Context context,
            WifiSession wifi,
            String owner,
            long superviseSessionGeneration,
            long timeoutMs,
            boolean mayPause,
            boolean requireScanLease
    ) {
        if (wifi == null || timeoutMs <= 0L) {
            throw new IllegalArgumentException("LOCAL_HTTPS_OPERATION_INVALID");
        }
        wifi.requireAvailable();
        // Captured before anything else is set, so close can restore it.
        NetworkReadOperation previous = ACTIVE_NETWORK_READ_OPERATION.get();
        CancellableBackgroundRead cancellableRead = mayPause
                ? beginCancellableBackgroundRead()
                : null;
        AutoDoorUnlockService.ScanOnlyNetworkLease scanLease = null;
        try {
            scanLease = AutoDoorUnlockService.acquireOperationScanOnlyNetworkLease(
                    context,
                    owner,
                    superviseSessionGeneration
            );
            // 8 × 250 ms gives a 2000 ms wait. On timeout the catch below closes the lease just
            // taken.
            if (requireScanLease
                    && !scanLease.awaitScannerStopped(MIN_OPERATION_REQUEST_TIMEOUT_MS * 8L)) {
                throw new IllegalStateException("ATTENDANCE_EXPORT_BLE_SCAN_PAUSE_TIMEOUT");
            }
        } catch (RuntimeException exception) {
            if (scanLease != null) {
                scanLease.close();
            }
            if (cancellableRead != null) {
                cancellableRead.close();
            }
            throw exception;
        }

        // The deadline counts from now, after the scanner wait, so time spent waiting for the
        // scanner does not use up the request budget.
        NetworkReadOperation operation = new NetworkReadOperation(
                previous,
                owner,
                wifi,
                scanLease,
                cancellableRead,
                SystemClock.elapsedRealtime() + timeoutMs
        );
        ACTIVE_NETWORK_READ_OPERATION.set(operation);
        return operation;
    }

    /**
     * Bumps the generation so every existing CancellableBackgroundRead reports cancelled, then
     * aborts each registered operation from the calling thread. Returns true whenever the set is
     * non-empty, which includes operations already aborted but not yet closed. Reads begun after
     * the increment are not affected.
     */
    static boolean cancelCancellableBackgroundReads() {
        CANCELLABLE_BACKGROUND_READ_GENERATION.incrementAndGet();
        boolean abortedActiveRead = false;
        for (NetworkReadOperation operation : ACTIVE_CANCELLABLE_NETWORK_READS) {
            // Closes the active connection, scan lease and network callback.
            operation.abortForInteractiveBle();
            abortedActiveRead = true;
        }
        return abortedActiveRead;
    }

    /**
     * Cancels only registered operations whose owner matches exactly, and leaves the generation
     * alone, so other reads go on. Afterwards, requireActive on the cancelled operation reports
     * CANCELLED or TIMEOUT, unless the network was lost or the generation moved. A null or empty
     * owner matches nothing.
     */
    static boolean cancelCancellableNetworkReadsOwnedBy(String owner) {
        if (owner == null || owner.isEmpty()) {
            return false;
        }
        boolean abortedMatchingRead = false;
        for (NetworkReadOperation operation : ACTIVE_CANCELLABLE_NETWORK_READS) {
            if (!operation.isOwnedBy(owner)) {
                continue;
            }
            operation.cancel();
            abortedMatchingRead = true;
        }
        return abortedMatchingRead;
    }

    /**
     * True only inside a scope whose generation is still current. It is used to label per-request
     * leases as background_read and is false outside any scope or after cancellation.
     */
    private static boolean isCancellableBackgroundRead() {
        Long generation = CANCELLABLE_BACKGROUND_READ.get();
        return generation != null
                && generation == CANCELLABLE_BACKGROUND_READ_GENERATION.get();
    }

    // True when this thread's cancellable read was superseded by a newer generation.
    static boolean currentCancellableBackgroundReadCancelled() {
        Long generation = CANCELLABLE_BACKGROUND_READ.get();
        return generation != null
                && generation != CANCELLABLE_BACKGROUND_READ_GENERATION.get();
    }

    /**
     * Returns null when an operation is active on this thread, because that operation already
     * holds the lease. try-with-resources skips close for a null resource. It is also null when
     * the session has no Context.
     */
    private static AutoDoorUnlockService.ScanOnlyNetworkLease acquireRequestLease(
            WifiSession wifi,
            String owner
    ) {
        NetworkReadOperation operation = activeNetworkReadOperation();
        if (operation != null) {
            // The enclosing read operation covers this request.
            return null;
        }
        return wifi.acquireScanOnlyNetworkLease(owner);
    }

    /**
     * Every lookup validates the operation, so callers get an exception for a lost network,
     * preemption, cancellation or a passed deadline instead of a stale operation.
     */
    private static NetworkReadOperation activeNetworkReadOperation() {
        NetworkReadOperation operation = ACTIVE_NETWORK_READ_OPERATION.get();
        if (operation != null) {
            operation.requireActive();
        }
        return operation;
    }

    /**
     * Used only for its side effect: throws if this thread's operation is no longer usable.
     */
    private static void requireNetworkReadOperationActive() {
        activeNetworkReadOperation();
    }

    /**
     * Registering the connection lets a deadline, a network loss or a cancel disconnect it from
     * another thread. attach disconnects it and throws if the operation is already closed.
     */
    private static void attachNetworkReadOperationConnection(HttpsURLConnection connection) {
        NetworkReadOperation operation = ACTIVE_NETWORK_READ_OPERATION.get();
        if (operation != null) {
            operation.attach(connection);
        }
    }

    /**
     * Clears the reference only if it still points at this connection, so a newer attached
     * connection stays in place.
     */
    private static void detachNetworkReadOperationConnection(HttpsURLConnection connection) {
        NetworkReadOperation operation = ACTIVE_NETWORK_READ_OPERATION.get();
        if (operation != null) {
            operation.detach(connection);
        }
    }

    /**
     * Outside an operation the caller's values pass through. Inside, connect gets at most half the
     * remaining time and read gets what is left after connect, each floored at 250 ms. With 3000
     * ms left and 5000/10000 requested: connect = min(5000, max(250, 1500)) = 1500, read =
     * min(10000, max(250, 3000 - 1500)) = 1500. With under 500 ms left, remainingTimeoutMs throws
     * instead.
     */
    private static RequestTimeouts boundedRequestTimeouts(int connectMs, int readMs) {
        NetworkReadOperation operation = activeNetworkReadOperation();
        if (operation == null) {
            return new RequestTimeouts(connectMs, readMs);
        }

        int remainingMs = operation.remainingTimeoutMs();
        int connectBudgetMs = Math.max(
                MIN_OPERATION_REQUEST_TIMEOUT_MS,
                remainingMs / 2
        );
        int boundedConnectMs = Math.min(connectMs, connectBudgetMs);
        int boundedReadMs = Math.min(
                readMs,
                Math.max(
                        MIN_OPERATION_REQUEST_TIMEOUT_MS,
                        remainingMs - boundedConnectMs
                )
        );
        return new RequestTimeouts(boundedConnectMs, boundedReadMs);
    }

    /**
     * Binds requests to the one Wi-Fi Network chosen when the session was created. Every use
     * rechecks that this network is still Wi-Fi and is still the one wifiNetwork would pick now.
     */
    static final class WifiSession {
        private final ConnectivityManager manager;
        private final Network network;
        private final Context applicationContext;

        WifiSession(ConnectivityManager manager, Network network) {
            this(null, manager, network);
        }

        /**
         * Keeps only the application context, if any; without one the session cannot take
         * scan-only leases.
         */
        WifiSession(Context context, ConnectivityManager manager, Network network) {
            this.applicationContext = context == null ? null : context.getApplicationContext();
            this.manager = manager;
            this.network = network;
        }

        void requireAvailable() {
            // Fails if the network lost Wi-Fi transport or another Wi-Fi network is now preferred.
            // isWifi runs first, so a null network never reaches equals. Each call logs an
            // available or a lost event.
            if (!isWifi(manager, network) || !network.equals(wifiNetwork(manager))) {
                DoorRadioNetworkDiagnosticLog.recordNetworkEvent("lost", "unknown");
                throw new IllegalStateException("LOCAL_WIFI_REQUIRED");
            }
            DoorRadioNetworkDiagnosticLog.recordNetworkEvent(
                    "available",
                    wifiBand(manager, network)
            );
        }

        URLConnection openConnection(URL url) throws Exception {
            requireAvailable();
            return network.openConnection(url);
        }

        Network network() {
            return network;
        }

        /**
         * Passes this session's identity hash as the third argument and returns null when there is
         * no Context.
         */
        AutoDoorUnlockService.ScanOnlyNetworkLease acquireScanOnlyNetworkLease(String owner) {
            return applicationContext == null
                    ? null
                    : AutoDoorUnlockService.acquireScanOnlyNetworkLease(
                            applicationContext,
                            owner,
                            System.identityHashCode(this)
                    );
        }
    }

    private static final class RequestTimeouts {
        final int connectMs;
        final int readMs;

        RequestTimeouts(int connectMs, int readMs) {
            this.connectMs = connectMs;
            this.readMs = readMs;
        }
    }

    /**
     * Per-thread scope that groups requests under one deadline. usageClosed is set by the
     * deadline, an abort or close and is never cleared. resourcesReleased guards the release of
     * the main-thread timer, the scan lease and the network callback. Fields touched by the main
     * thread, the network callback and cancelling threads are volatile.
     */
    static final class NetworkReadOperation implements AutoCloseable,
            DoorLocalHttpsTransactionCoordinator.CancellableRead {
        private final NetworkReadOperation previous;
        private final String owner;
        private final WifiSession wifi;
        private final AutoDoorUnlockService.ScanOnlyNetworkLease scanLease;
        private final CancellableBackgroundRead cancellableRead;
        private final Handler timeoutHandler;
        /**
         * Created once so removeCallbacks finds the same Runnable that postDelayed queued.
         */
        private final Runnable deadlineAbort = this::abortForDeadline;
        private final ConnectivityManager networkManager;
        private final Network observedNetwork;
        private final ConnectivityManager.NetworkCallback networkCallback;

        /**
         * Connection in use right now, so abort paths on other threads can disconnect blocked I/O.
         */
        private volatile HttpsURLConnection activeConnection;
        private volatile boolean usageClosed;
        private volatile boolean resourcesReleased;
        private volatile boolean networkLost;
        /**
         * Volatile because beginResponseBodyBudget can move it after construction.
         */
        private volatile long deadlineElapsedMs;

        private NetworkReadOperation(
                NetworkReadOperation previous,
                String owner,
                WifiSession wifi,
                AutoDoorUnlockService.ScanOnlyNetworkLease scanLease,
                CancellableBackgroundRead cancellableRead,
                long deadlineElapsedMs
        ) {
            this.previous = previous;
            // A null owner becomes local_https, so isOwnedBy never compares against null.
            this.owner = owner == null ? "local_https" : owner;
            this.wifi = wifi;
            this.scanLease = scanLease;
            this.cancellableRead = cancellableRead;
            this.deadlineElapsedMs = deadlineElapsedMs;
            // Deadline callbacks run on the main looper, apart from the thread doing the blocking
            // I/O.
            this.timeoutHandler = new Handler(Looper.getMainLooper());
            this.networkManager = wifi.manager;
            this.observedNetwork = wifi.network;
            this.networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network lost) {
                    // The request matches any Wi-Fi network, so losing some other network is
                    // ignored here.
                    if (!observedNetwork.equals(lost)) {
                        return;
                    }
                    networkLost = true;
                    DoorRadioNetworkDiagnosticLog.recordNetworkEvent("lost", "unknown");
                    // Disconnect the active connection so blocked I/O fails promptly.
                    HttpsURLConnection connection = activeConnection;
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            };
            try {
                networkManager.registerNetworkCallback(
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .build(),
                        networkCallback
                );
            } catch (RuntimeException ignored) {
                // WifiSession.requireAvailable remains the mandatory preflight.
            }
            // Scheduled after the callback registration; the delay is computed from
            // deadlineElapsedMs at this moment.
            scheduleDeadline();

            // Only pausable operations join the shared set; cancelCancellableBackgroundReads and
            // cancelCancellableNetworkReadsOwnedBy never reach the others.
            if (cancellableRead != null) {
                ACTIVE_CANCELLABLE_NETWORK_READS.add(this);
            }
        }

        /**
         * Removing first keeps at most one pending abort. The delay is floored at 1 ms, so a
         * deadline already past fires almost at once.
         */
        private void scheduleDeadline() {
            timeoutHandler.removeCallbacks(deadlineAbort);
            timeoutHandler.postDelayed(
                    deadlineAbort,
                    Math.max(1L, deadlineElapsedMs - SystemClock.elapsedRealtime())
            );
        }

        /**
         * Restarts the budget from now, and a timeoutMs of 0 or less becomes 1 ms. It throws first
         * if the operation is no longer usable, so an expired budget cannot be extended.
         */
        void beginResponseBodyBudget(long timeoutMs) {
            requireActive();
            deadlineElapsedMs = SystemClock.elapsedRealtime() + Math.max(1L, timeoutMs);
            scheduleDeadline();
        }

        /**
         * Checks in a fixed priority: lost network, preemption, closed after the deadline
         * (TIMEOUT), closed otherwise (CANCELLED), deadline passed but not yet aborted (TIMEOUT),
         * then a fresh Wi-Fi check. For example, a deadline abort followed by a network loss
         * reports LOCAL_WIFI_REQUIRED.
         */
        void requireActive() {
            if (networkLost) {
                throw new IllegalStateException("LOCAL_WIFI_REQUIRED");
            }
            if (cancellableRead != null && cancellableRead.isCancelled()) {
                throw new IllegalStateException("BACKGROUND_READ_PREEMPTED");
            }
            if (usageClosed && SystemClock.elapsedRealtime() >= deadlineElapsedMs) {
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
            }
            if (usageClosed) {
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
            }
            if (SystemClock.elapsedRealtime() >= deadlineElapsedMs) {
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
            }
            wifi.requireAvailable();
        }

        boolean deadlineReached() {
            return SystemClock.elapsedRealtime() >= deadlineElapsedMs;
        }

        boolean networkWasLost() {
            return networkLost;
        }

        /**
         * Throws once under 500 ms remain, so no request starts with less than the 250 ms floor
         * for both connect and read. Larger values are capped to the int range. For example, 1200
         * ms left returns 1200, and 499 ms throws.
         */
        int remainingTimeoutMs() {
            long remaining = deadlineElapsedMs - SystemClock.elapsedRealtime();
            if (remaining < MIN_OPERATION_REQUEST_TIMEOUT_MS * 2L) {
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
            }
            return (int) Math.min(Integer.MAX_VALUE, remaining);
        }

        /**
         * After usageClosed, the connection is disconnected and refused. The error is PREEMPTED if
         * the generation moved and TIMEOUT for any other reason the operation closed.
         */
        void attach(HttpsURLConnection connection) {
            if (usageClosed) {
                if (connection != null) {
                    connection.disconnect();
                }
                if (cancellableRead != null && cancellableRead.isCancelled()) {
                    throw new IllegalStateException("BACKGROUND_READ_PREEMPTED");
                }
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
            }
            activeConnection = connection;
        }

        void detach(HttpsURLConnection connection) {
            if (activeConnection == connection) {
                activeConnection = null;
            }
        }

        /**
         * Runs on the main looper at the deadline. It only marks the operation closed and
         * disconnects, leaving the lease and callback to close, so the owning thread's next
         * requireActive throws TIMEOUT.
         */
        private void abortForDeadline() {
            usageClosed = true;
            HttpsURLConnection connection = activeConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        /**
         * Can run on any thread. It disconnects, then releases the timer, lease and callback once.
         * It leaves the thread-local stack and the shared set to close, because only the owning
         * thread can undo those.
         */
        private void abortForInteractiveBle() {
            usageClosed = true;
            HttpsURLConnection connection = activeConnection;
            activeConnection = null;
            if (connection != null) {
                connection.disconnect();
            }
            if (!resourcesReleased) {
                resourcesReleased = true;
                timeoutHandler.removeCallbacks(deadlineAbort);
                if (scanLease != null) {
                    scanLease.close();
                }
                try {
                    networkManager.unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException ignored) {
                }
            }
        }

        /**
         * Same effect as background-read preemption, but the generation is not bumped.
         */
        @Override
        public void cancel() {
            abortForInteractiveBle();
        }

        boolean isOwnedBy(String candidateOwner) {
            return candidateOwner != null && candidateOwner.equals(owner);
        }

        /**
         * Safe to repeat: resources are released once, the thread-local is restored only if this
         * operation is still on top, and the marker ignores a second close. It must run on the
         * thread that began the operation, since both thread-locals belong to that thread.
         */
        @Override
        public void close() {
            usageClosed = true;
            if (!resourcesReleased) {
                resourcesReleased = true;
                timeoutHandler.removeCallbacks(deadlineAbort);
                HttpsURLConnection connection = activeConnection;
                activeConnection = null;
                if (connection != null) {
                    connection.disconnect();
                }
                if (scanLease != null) {
                    scanLease.close();
                }
                try {
                    networkManager.unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException ignored) {
                    // The callback may already be unregistered.
                }
            }
            // If a nested operation is still on top, the stack is left untouched.
            if (ACTIVE_NETWORK_READ_OPERATION.get() == this) {
                if (previous == null) {
                    ACTIVE_NETWORK_READ_OPERATION.remove();
                } else {
                    ACTIVE_NETWORK_READ_OPERATION.set(previous);
                }
            }
            if (cancellableRead != null) {
                cancellableRead.close();
            }
            if (cancellableRead != null) {
                ACTIVE_CANCELLABLE_NETWORK_READS.remove(this);
            }
        }
    }

    /**
     * Scope marker that pairs a captured generation with the thread-local value it replaced; it
     * counts as cancelled once the global counter moves past it. close edits the calling thread's
     * ThreadLocal, so it belongs on the thread that began the scope.
     */
    static final class CancellableBackgroundRead implements AutoCloseable {
        private final Long previous;
        private final long generation;
        private boolean closed;

        private CancellableBackgroundRead(Long previous, long generation) {
            this.previous = previous;
            this.generation = generation;
        }

        /**
         * Compares against the live counter, so a cancel is seen without any callback. For
         * example, generation 3 after one cancel (counter 4) returns true.
         */
        boolean isCancelled() {
            return generation != CANCELLABLE_BACKGROUND_READ_GENERATION.get();
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (previous == null) {
                CANCELLABLE_BACKGROUND_READ.remove();
            } else {
                CANCELLABLE_BACKGROUND_READ.set(previous);
            }
        }
    }

    /**
     * Metadata of a successful download. contentType is never null, and contentLength is -1 when
     * the server sent no length, as HttpURLConnection.getContentLengthLong reports it.
     */
    static final class DownloadResponse {
        final int httpStatus;
        final String contentType;
        final long contentLength;

        DownloadResponse(int httpStatus, String contentType, long contentLength) {
            this.httpStatus = httpStatus;
            this.contentType = contentType == null ? "" : contentType;
            this.contentLength = contentLength;
        }
    }

    /**
     * json is never null from the request paths here, because an empty body yields an empty
     * object. setCookie is null when the header is absent. httpStatus is non-2xx only for calls
     * that allow error responses.
     */
    static final class JsonResponse {
        final JSONObject json;
        final String setCookie;
        final int httpStatus;

        JsonResponse(JSONObject json, String setCookie, int httpStatus) {
            this.json = json;
            this.setCookie = setCookie;
            this.httpStatus = httpStatus;
        }
    }

    /**
     * requestStreaming passes a callback that ignores progress.
     */
    interface UploadProgress {
        void onProgress(long sentBytes, long totalBytes);
    }

    /**
     * Called only for 2xx responses. The stream is closed after consume returns or throws, and the
     * operation is rechecked afterwards.
     */
    interface ResponseBodyConsumer {
        void consume(InputStream stream, DownloadResponse response) throws Exception;
    }

    /**
     * Told about every response, errors included, before any body is read; chunked is true when
     * Transfer-Encoding is chunked.
     */
    interface ResponseMetadataObserver {
        void onResponse(
                int httpStatus,
                String contentType,
                long contentLength,
                boolean chunked
        );
    }

    /**
     * contentLength must be positive and equal the number of bytes writeTo writes, because the
     * request uses fixed-length streaming mode.
     */
    interface StreamingBody {
        long contentLength();

        void writeTo(OutputStream stream, UploadProgress progress) throws Exception;
    }

    static boolean hasWifiNetwork(Context context) {
        return wifiNetwork(context) != null;
    }

    /**
     * Picks the current Wi-Fi network without waiting. It throws LOCAL_WIFI_REQUIRED if there is
     * none or no ConnectivityManager.
     */
    static WifiSession openWifiSession(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager == null ? null : wifiNetwork(manager);
        if (network == null) {
            DoorRadioNetworkDiagnosticLog.recordNetworkEvent("lost", "unknown");
            throw new IllegalStateException("LOCAL_WIFI_REQUIRED");
        }
        DoorRadioNetworkDiagnosticLog.recordNetworkEvent(
                "available",
                wifiBand(manager, network)
        );
        return new WifiSession(context, manager, network);
    }

    /**
     * Returns a session at once if Wi-Fi is present. Otherwise it waits up to timeoutMs, clamped
     * to 0–8000 ms, for a Wi-Fi network to appear. For example, 20000 waits 8000 ms, while 0 or a
     * negative value throws at once.
     */
    static WifiSession awaitExistingWifiSession(Context context, long timeoutMs) {
        ConnectivityManager manager = context == null
                ? null
                : context.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            throw new IllegalStateException("ATTENDANCE_EXPORT_WIFI_NOT_AVAILABLE_AFTER_SCAN_PAUSE");
        }
        Network current = wifiNetwork(manager);
        if (current != null) {
            DoorRadioNetworkDiagnosticLog.recordNetworkEvent(
                    "available",
                    wifiBand(manager, current)
            );
            return new WifiSession(context, manager, current);
        }
        long boundedTimeout = Math.max(0L, Math.min(8_000L, timeoutMs));
        if (boundedTimeout == 0L) {
            throw new IllegalStateException("ATTENDANCE_EXPORT_WIFI_NOT_AVAILABLE_AFTER_SCAN_PAUSE");
        }

        CountDownLatch available = new CountDownLatch(1);
        AtomicReference<Network> candidate = new AtomicReference<>();
        // Only onAvailable can end the wait; onLost and onCapabilitiesChanged only log.
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (network == null || !isWifiNetwork(manager, network)) return;
                // Keeps the first Wi-Fi network seen, from this callback or from the recheck
                // below.
                candidate.compareAndSet(null, network);
                DoorRadioNetworkDiagnosticLog.recordNetworkEvent(
                        "available",
                        wifiBand(manager, network)
                );
                available.countDown();
            }

            @Override
            public void onLost(Network lost) {
                DoorRadioNetworkDiagnosticLog.recordNetworkEvent("lost", "unknown");
            }

            @Override
            public void onCapabilitiesChanged(
                    Network network,
                    NetworkCapabilities capabilities
            ) {
                if (
                        network == null ||
                                capabilities == null ||
                                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ) return;
                DoorRadioNetworkDiagnosticLog.recordNetworkEvent(
                        "changed",
                        wifiBand(manager, network)
                );
            }
        };
        try {
            manager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build(),
                    callback
            );
            // Rechecked after registering, to catch a network that appeared between the first
            // check and the registration.
            Network raced = wifiNetwork(manager);
            if (raced != null) {
                candidate.compareAndSet(null, raced);
            }
            if (candidate.get() == null) {
                try {
                    available.await(boundedTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag before turning the interrupt into the export
                    // cancellation code.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("ATTENDANCE_EXPORT_CANCELLED", exception);
                }
            }
            Network network = candidate.get();
            // Rechecked because the network may have lost Wi-Fi during the wait.
            if (network == null || !isWifiNetwork(manager, network)) {
                throw new IllegalStateException("ATTENDANCE_EXPORT_WIFI_NOT_AVAILABLE_AFTER_SCAN_PAUSE");
            }
            return new WifiSession(context, manager, network);
        } finally {
            try {
                // Runs on every exit path, including a successful return.
                manager.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
                // Best-effort cleanup; callback may already be gone.
            }
        }
    }

    static String wifiBandCategory(ConnectivityManager manager, Network network) {
        return wifiBand(manager, network);
    }

    private static boolean isWifiNetwork(ConnectivityManager manager, Network network) {
        NetworkCapabilities capabilities = manager == null || network == null
                ? null
                : manager.getNetworkCapabilities(network);
        return capabilities != null &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    // Transport info is available from API 29. Only band categories are reported.
    private static String wifiBand(ConnectivityManager manager, Network network) {
        if (manager == null || network == null || Build.VERSION.SDK_INT < 29) {
            return "unknown";
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        Object transportInfo = capabilities == null ? null : capabilities.getTransportInfo();
        if (!(transportInfo instanceof WifiInfo)) {
            return "unknown";
        }

        // Ranges are half-open: 2400–2499 MHz is 2.4ghz and 4900–5899 MHz is 5ghz. Anything else,
        // for example 5955, is unknown, while 5180 gives 5ghz.
        int frequencyMhz = ((WifiInfo) transportInfo).getFrequency();
        if (frequencyMhz >= 2400 && frequencyMhz < 2500) {
            return "2.4ghz";
        }
        if (frequencyMhz >= 4900 && frequencyMhz < 5900) {
            return "5ghz";
        }
        return "unknown";
    }

    /**
     * Opens a fresh WifiSession on each call, so it fails at once with LOCAL_WIFI_REQUIRED when no
     * Wi-Fi exists.
     */
    static JSONObject post(
            Context context,
            String baseUrl,
            String fingerprint,
            String path,
            JSONObject json,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return post(
                openWifiSession(context),
                baseUrl,
                fingerprint,
                path,
                json,
                connectTimeoutMs,
                readTimeoutMs
        );
    }

    /**
     * Short form without a cookie or the mutation header that returns only the parsed body;
     * non-2xx statuses throw.
     */
    static JSONObject post(
            WifiSession wifi,
            String baseUrl,
            String fingerprint,
            String path,
            JSONObject json,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return post(
                wifi,
                baseUrl,
                fingerprint,
                path,
                json,
                null,
                false,
                connectTimeoutMs,
                readTimeoutMs
        ).json;
    }

    static JSONObject post(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            String path,
            JSONObject json,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return post(
                wifi,
                baseUrl,
                fingerprints,
                path,
                json,
                null,
                false,
                connectTimeoutMs,
                readTimeoutMs
        ).json;
    }

    /**
     * A non-empty cookie is sent as the Cookie header, and mutation adds X-Refu-Request: 1.
     */
    static JsonResponse post(
            WifiSession wifi,
            String baseUrl,
            String fingerprint,
            String path,
            JSONObject json,
            String cookie,
            boolean mutation,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return request(
                wifi,
                baseUrl,
                fingerprint,
                "POST",
                path,
                json,
                cookie,
                mutation,
                null,
                connectTimeoutMs,
                readTimeoutMs
        );
    }

    static JsonResponse post(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            String path,
            JSONObject json,
            String cookie,
            boolean mutation,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return request(
                wifi,
                baseUrl,
                fingerprints,
                "POST",
                path,
                json,
                cookie,
                mutation,
                null,
                connectTimeoutMs,
                readTimeoutMs
        );
    }

    /**
     * Wraps the single pin into the array form.
     */
    static JsonResponse request(
            WifiSession wifi,
            String baseUrl,
            String fingerprint,
            String method,
            String path,
            JSONObject json,
            String cookie,
            boolean mutation,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return request(
                wifi,
                baseUrl,
                new String[]{fingerprint},
                method,
                path,
                json,
                cookie,
                mutation,
                headers,
                connectTimeoutMs,
                readTimeoutMs
        );
    }

    /**
     * General entry point: throws on non-2xx and follows redirects.
     */
    static JsonResponse request(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            String method,
            String path,
            JSONObject json,
            String cookie,
            boolean mutation,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return requestInternal(
                wifi,
                baseUrl,
                fingerprints,
                method,
                path,
                json,
                cookie,
                mutation,
                headers,
                connectTimeoutMs,
                readTimeoutMs,
                false,
                true
        );
    }

    /**
     * Fixed POST to the reconciliation path with no cookie or mutation header. Error responses are
     * returned instead of thrown, so callers read httpStatus.
     */
    static JsonResponse requestCredentialReconciliation(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            JSONObject json,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return requestInternal(
                wifi,
                baseUrl,
                fingerprints,
                "POST",
                CREDENTIAL_RECONCILIATION_PATH,
                json,
                null,
                false,
                null,
                connectTimeoutMs,
                readTimeoutMs,
                true,
                true
        );
    }

    // Authenticated by the member session header only; no X-Refu-Request or
    // cookie header is added.
    static JsonResponse requestMemberAttendanceSnapshot(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            int from,
            int until,
            String memberSession,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        // Rejects bad input before any network work, as a plain IllegalArgumentException: from
        // must be at least 20_000_101, until must not precede from, and the session must be
        // exactly 64 hex digits in either case.
        if (
                from < 20_000_101 ||
                        until < from ||
                        memberSession == null ||
                        !memberSession.matches("(?i)[0-9a-f]{64}")
        ) {
            throw new IllegalArgumentException("ATTENDANCE_SNAPSHOT_REQUEST_INVALID");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Refu-Member-Session", memberSession);
        // Redirects are not followed, and non-2xx responses are returned with their status.
        return requestInternal(
                wifi,
                baseUrl,
                fingerprints,
                "GET",
                "/api/v1/member-attendance/snapshot?from=" + from + "&until=" + until,
                null,
                null,
                false,
                headers,
                connectTimeoutMs,
                readTimeoutMs,
                true,
                false
        );
    }

    /**
     * Streams an export body to consumer instead of buffering JSON. The path must start with
     * /api/v1/member-attendance/, the session must be 64 hex digits and the request id 32.
     */
    static DownloadResponse requestMemberAttendanceCsv(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            String path,
            String memberSession,
            String requestId,
            ResponseBodyConsumer consumer,
            ResponseMetadataObserver responseObserver,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        if (
                path == null
                        || !path.startsWith("/api/v1/member-attendance/")
                        || memberSession == null
                        || !memberSession.matches("(?i)[0-9a-f]{64}")
                        || requestId == null
                        || !requestId.matches("(?i)[0-9a-f]{32}")
                        || consumer == null
        ) {
            throw new IllegalArgumentException("ATTENDANCE_EXPORT_REQUEST_INVALID");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Refu-Member-Session", memberSession);
        headers.put("X-Refu-Request-Id", requestId);
        return requestDownloadInternal(
                wifi,
                baseUrl,
                fingerprints,
                "GET",
                path,
                headers,
                consumer,
                responseObserver,
                connectTimeoutMs,
                readTimeoutMs
        );
    }

    /**
     * Accepts the endpoint only if the JSON has ok true and service equal to refu-door. Non-2xx
     * statuses already throw inside requestInternal, and redirects are not followed.
     */
    static JSONObject pinnedDoorHealth(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        JsonResponse response = requestInternal(
                wifi,
                baseUrl,
                fingerprints,
                "GET",
                "/v1/door/health",
                null,
                null,
                false,
                null,
                connectTimeoutMs,
                readTimeoutMs,
                false,
                false
        );
        if (
                !response.json.optBoolean("ok", false) ||
                        !"refu-door".equals(response.json.optString("service", ""))
        ) {
            throw new IllegalStateException("DOOR_ENDPOINT_HEALTH_INVALID");
        }
        return response.json;
    }

    /**
     * Shared JSON path: a lease unless an operation covers the request, bounded timeouts, a fresh
     * Wi-Fi check, and a connection through the session's Network with the pinned socket factory,
     * then the body, status and JSON parse. Every exception leaves as a RequestFailure, and the
     * finally block always detaches and disconnects the connection.
     */
    private static JsonResponse requestInternal(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            String method,
            String path,
            JSONObject json,
            String cookie,
            boolean mutation,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs,
            boolean allowHttpErrorResponse,
            boolean followRedirects
    ) throws Exception {
        HttpsURLConnection activeConnection = null;
        // Set once a response status was received; decides how failures are classified.
        boolean responseConsumedByEndpoint = false;

        // HTTPS diagnostics record only fixed outcome categories.
        DoorRadioNetworkDiagnosticLog.beginHttps("local_https");
        // The owner label shows whether this thread is in a live cancellable scope. A null lease
        // is skipped by try-with-resources.
        try (AutoDoorUnlockService.ScanOnlyNetworkLease ignored = acquireRequestLease(
                wifi,
                isCancellableBackgroundRead()
                        ? "background_read"
                        : "local_https"
        )) {
            // Checked before timeouts are computed, so a preempted or expired operation never
            // opens a connection.
            requireNetworkReadOperationActive();
            RequestTimeouts requestTimeouts = boundedRequestTimeouts(
                    connectTimeoutMs,
                    readTimeoutMs
            );
            wifi.requireAvailable();
            HttpsURLConnection connection = (HttpsURLConnection) wifi.network().openConnection(
                    new URL(baseUrl + path)
            );
            // Saved before attach, so the finally block disconnects it even if attach throws.
            activeConnection = connection;
            attachNetworkReadOperationConnection(connection);
            // The pinned context is the only server check: the hostname verifier accepts any host,
            // and checkServerTrusted compares the leaf certificate digest with the pins.
            connection.setSSLSocketFactory(pinnedContext(wifi, fingerprints).getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            byte[] body = json == null
                    ? null
                    : json.toString().getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(requestTimeouts.connectMs);
            connection.setReadTimeout(requestTimeouts.readMs);
            // Caller headers are applied first, so a caller's Content-Type survives the default
            // below. Entries with a null key or value are skipped.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (mutation) {
                connection.setRequestProperty("X-Refu-Request", "1");
            }
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                // The exact byte length is declared up front, so the body goes out with a
                // Content-Length instead of being buffered by the connection.
                connection.setFixedLengthStreamingMode(body.length);
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/json");
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            // Failures up to and including this call are classified as pre-response.
            int status = connection.getResponseCode();
            responseConsumedByEndpoint = true;
            // Parsed before the status check so that a non-2xx body's code field becomes the
            // exception message. For example, 403 with a code of DENIED throws DENIED, and 403
            // with an empty body throws HTTP_403.
            JSONObject responseJson = readJsonResponse(connection, status);
            // Rechecked after the read, so a deadline, a network loss or a cancel that hit during
            // the read is reported instead of returning a result.
            requireNetworkReadOperationActive();
            if (!allowHttpErrorResponse && (status < 200 || status >= 300)) {
                throw new IllegalStateException(responseJson.optString("code", "HTTP_" + status));
            }
            DoorRadioNetworkDiagnosticLog.finishHttps("ok");
            return new JsonResponse(
                    responseJson,
                    connection.getHeaderField("Set-Cookie"),
                    status
            );
        } catch (Exception exception) {
            // Logs the failure category before rethrowing, so each call records one outcome after
            // beginHttps.
            RequestFailure failure = classifyFailure(exception, responseConsumedByEndpoint);
            DoorRadioNetworkDiagnosticLog.finishHttps(
                    diagnosticResult(failure)
            );
            throw failure;
        } finally {
            // Detached before disconnect, so the operation no longer points at a finished
            // connection.
            if (activeConnection != null) {
                detachNetworkReadOperationConnection(activeConnection);
                activeConnection.disconnect();
            }
        }
    }

    /**
     * Like requestInternal, but the 2xx body goes to consumer as a stream, redirects are never
     * followed and nothing is written. Error bodies are still parsed as JSON for their code.
     */
    private static DownloadResponse requestDownloadInternal(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            String method,
            String path,
            Map<String, String> headers,
            ResponseBodyConsumer consumer,
            ResponseMetadataObserver responseObserver,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        HttpsURLConnection activeConnection = null;
        DoorRadioNetworkDiagnosticLog.beginHttps("local_https");
        boolean responseConsumedByEndpoint = false;
        try (AutoDoorUnlockService.ScanOnlyNetworkLease ignored = acquireRequestLease(
                wifi,
                isCancellableBackgroundRead()
                        ? "background_read"
                        : "local_https"
        )) {
            requireNetworkReadOperationActive();
            RequestTimeouts requestTimeouts = boundedRequestTimeouts(
                    connectTimeoutMs,
                    readTimeoutMs
            );
            wifi.requireAvailable();
            HttpsURLConnection connection = (HttpsURLConnection) wifi.network().openConnection(
                    new URL(baseUrl + path)
            );
            activeConnection = connection;
            attachNetworkReadOperationConnection(connection);
            connection.setSSLSocketFactory(pinnedContext(wifi, fingerprints).getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(requestTimeouts.connectMs);
            connection.setReadTimeout(requestTimeouts.readMs);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }

            int status = connection.getResponseCode();
            responseConsumedByEndpoint = true;
            String contentType = connection.getContentType();
            long contentLength = connection.getContentLengthLong();
            boolean chunked = "chunked".equalsIgnoreCase(
                    connection.getHeaderField("Transfer-Encoding")
            );
            // Called before the status check, so the observer also sees error responses.
            if (responseObserver != null) {
                responseObserver.onResponse(status, contentType, contentLength, chunked);
            }
            if (status < 200 || status >= 300) {
                JSONObject error = readJsonResponse(connection, status);
                throw new IllegalStateException(
                        error.optString("code", "HTTP_" + status)
                );
            }

            DownloadResponse response = new DownloadResponse(status, contentType, contentLength);
            // The stream closes when consume returns or throws. An exception from the consumer is
            // classified as happening after a response.
            try (InputStream stream = connection.getInputStream()) {
                consumer.consume(stream, response);
            }
            // Rechecked after the body, so a deadline set by beginResponseBodyBudget that passed
            // while the body was consumed fails the download.
            requireNetworkReadOperationActive();
            DoorRadioNetworkDiagnosticLog.finishHttps("ok");
            return response;
        } catch (Exception exception) {
            RequestFailure failure = classifyFailure(
                    exception,
                    responseConsumedByEndpoint
            );
            DoorRadioNetworkDiagnosticLog.finishHttps(diagnosticResult(failure));
            throw failure;
        } finally {
            if (activeConnection != null) {
                detachNetworkReadOperationConnection(activeConnection);
                activeConnection.disconnect();
            }
        }
    }

    /**
     * Confirms the pinned TLS endpoint answers at all: any HTTP status counts as success once
     * getResponseCode returns, and the body is never read. A pin mismatch or an unreachable host
     * surfaces as a RequestFailure.
     */
    static void verifyPinnedEndpoint(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        boolean responseConsumedByEndpoint = false;
        HttpsURLConnection activeConnection = null;
        DoorRadioNetworkDiagnosticLog.beginHttps("local_https");
        try (AutoDoorUnlockService.ScanOnlyNetworkLease ignored =
                acquireRequestLease(wifi, "local_https")) {
            requireNetworkReadOperationActive();
            RequestTimeouts requestTimeouts = boundedRequestTimeouts(
                    connectTimeoutMs,
                    readTimeoutMs
            );
            wifi.requireAvailable();
            HttpsURLConnection connection = (HttpsURLConnection) wifi.network().openConnection(
                    new URL(baseUrl + "/api/v1/events")
            );
            activeConnection = connection;
            attachNetworkReadOperationConnection(connection);
            connection.setSSLSocketFactory(pinnedContext(wifi, fingerprints).getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(requestTimeouts.connectMs);
            connection.setReadTimeout(requestTimeouts.readMs);
            connection.getResponseCode();
            responseConsumedByEndpoint = true;
            requireNetworkReadOperationActive();
            DoorRadioNetworkDiagnosticLog.finishHttps("ok");
        } catch (Exception exception) {
            RequestFailure failure = classifyFailure(
                    exception,
                    responseConsumedByEndpoint
            );
            DoorRadioNetworkDiagnosticLog.finishHttps(diagnosticResult(failure));
            throw failure;
        } finally {
            if (activeConnection != null) {
                detachNetworkReadOperationConnection(activeConnection);
                activeConnection.disconnect();
            }
        }
    }

    /**
     * Single-pin form of the streaming request.
     */
    static JsonResponse requestStreaming(
            WifiSession wifi,
            String baseUrl,
            String fingerprint,
            String method,
            String path,
            StreamingBody body,
            boolean mutation,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        return requestStreaming(
                wifi,
                baseUrl,
                new String[]{fingerprint},
                method,
                path,
                body,
                mutation,
                headers,
                connectTimeoutMs,
                readTimeoutMs
        );
    }

    /**
     * Uploads a StreamingBody of known positive length as application/octet-stream. Non-2xx
     * responses throw with the body's code.
     */
    static JsonResponse requestStreaming(
            WifiSession wifi,
            String baseUrl,
            String[] fingerprints,
            String method,
            String path,
            StreamingBody body,
            boolean mutation,
            Map<String, String> headers,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws Exception {
        // Checked before diagnostics or a lease start, so bad input throws a plain
        // IllegalArgumentException, not a RequestFailure.
        if (body == null || body.contentLength() <= 0L) {
            throw new IllegalArgumentException("STREAMING_BODY_INVALID");
        }
        boolean responseConsumedByEndpoint = false;
        HttpsURLConnection activeConnection = null;
        DoorRadioNetworkDiagnosticLog.beginHttps("local_https");
        try (AutoDoorUnlockService.ScanOnlyNetworkLease ignored =
                acquireRequestLease(wifi, "local_https")) {
            requireNetworkReadOperationActive();
            RequestTimeouts requestTimeouts = boundedRequestTimeouts(
                    connectTimeoutMs,
                    readTimeoutMs
            );
            wifi.requireAvailable();
            HttpsURLConnection connection = (HttpsURLConnection) wifi.network().openConnection(
                    new URL(baseUrl + path)
            );
            activeConnection = connection;
            attachNetworkReadOperationConnection(connection);
            connection.setSSLSocketFactory(pinnedContext(wifi, fingerprints).getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(requestTimeouts.connectMs);
            connection.setReadTimeout(requestTimeouts.readMs);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.contentLength());
            // Set before the caller's headers, so a caller can override the content type.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (mutation) {
                connection.setRequestProperty("X-Refu-Request", "1");
            }
            try (OutputStream out = connection.getOutputStream()) {
                // Progress reports are discarded.
                body.writeTo(out, (sent, total) -> { });
            }
            int status = connection.getResponseCode();
            responseConsumedByEndpoint = true;
            JSONObject responseJson = readJsonResponse(connection, status);
            requireNetworkReadOperationActive();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException(
                        responseJson.optString("code", "HTTP_" + status)
                );
            }
            DoorRadioNetworkDiagnosticLog.finishHttps("ok");
            return new JsonResponse(
                    responseJson,
                    connection.getHeaderField("Set-Cookie"),
                    status
            );
        } catch (Exception exception) {
            RequestFailure failure = classifyFailure(
                    exception,
                    responseConsumedByEndpoint
            );
            DoorRadioNetworkDiagnosticLog.finishHttps(diagnosticResult(failure));
            throw failure;
        } finally {
            if (activeConnection != null) {
                detachNetworkReadOperationConnection(activeConnection);
                activeConnection.disconnect();
            }
        }
    }

    /**
     * Builds a new context on each call, with no caching.
     */
    static SSLContext pinnedContext(String... fingerprints) throws Exception {
        return buildPinnedContext(normalizePins(fingerprints));
    }

    // Pinned contexts are cached per network and normalized pin set.
    static SSLContext pinnedContext(WifiSession wifi, String... fingerprints)
            throws Exception {
        if (wifi == null) return pinnedContext(fingerprints);
        wifi.requireAvailable();
        String[] pins = normalizePins(fingerprints);
        // The key joins the Network object's identity hash with the normalized pins in input
        // order, for example 12345:a,b. A different Network instance or a reordered pin list
        // builds a new context.
        String cacheKey =
                System.identityHashCode(wifi.network()) + ":" + String.join(",", pins);
        // Lookup and insert happen under one lock, so concurrent callers for the same key share
        // one context.
        synchronized (PINNED_CONTEXT_CACHE) {
            SSLContext cached = PINNED_CONTEXT_CACHE.get(cacheKey);
            if (cached != null) return cached;
            SSLContext created = buildPinnedContext(pins);
            PINNED_CONTEXT_CACHE.put(cacheKey, created);
            return created;
        }
    }

    /**
     * Drops every cached context, so later calls build new ones.
     */
    static void clearPinnedContextCache() {
        synchronized (PINNED_CONTEXT_CACHE) {
            PINNED_CONTEXT_CACHE.clear();
        }
    }

    /**
     * Null input gives an empty array. Pins that normalize to empty are dropped, and duplicates
     * are removed while first-seen order is kept.
     */
    private static String[] normalizePins(String[] input) {
        return input == null
                ? new String[0]
                : Arrays.stream(input)
                .map(DoorTlsPinSet::normalize)
                .filter(pin -> !pin.isEmpty())
                .distinct()
                .toArray(String[]::new);
    }

    /**
     * An empty pin list fails here, before any connection is opened.
     */
    private static SSLContext buildPinnedContext(String[] normalized) throws Exception {
        if (normalized.length == 0) {
            throw new IllegalArgumentException("TLS_PIN_MISMATCH");
        }
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                try {
                    // Only a chain of exactly one certificate is hashed, as the hex SHA-256 of its
                    // DER encoding; any other chain length gives an empty digest for the
                    // comparison.
                    String actual = chain != null && chain.length == 1
                            ? DoorLocalCredentials.toHex(
                            MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())
                    )
                            : "";
                    if (!DoorTlsPinSet.contains(normalized, actual)) {
                        throw new CertificateException("TLS_PIN_MISMATCH");
                    }
                } catch (CertificateException exception) {
                    throw exception;
                } catch (Exception exception) {
                    throw new CertificateException(exception);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and SecureRandom select the provider defaults; only the trust manager
        // is custom.
        context.init(null, new TrustManager[]{trustManager}, null);
        return context;
    }

    /**
     * True only for failures before any response whose cause chain held a non-protocol
     * IOException.
     */
    static boolean isEndpointTransportFailure(Throwable error) {
        return error instanceof RequestFailure
                && ((RequestFailure) error).kind == RequestFailure.Kind.ENDPOINT_TRANSPORT;
    }

    static boolean isTlsPinMismatchFailure(Throwable error) {
        return error instanceof RequestFailure
                && ((RequestFailure) error).kind == RequestFailure.Kind.TLS_PIN_MISMATCH;
    }

    /**
     * Decides in this order: an existing RequestFailure is returned as is, then export codes, a
     * pin mismatch, then the after-response cases and finally the before-response ones. For
     * example, a SocketTimeoutException before the status line becomes ENDPOINT_TRANSPORT with
     * DOOR_LAN_UNREACHABLE, unless its code is an export or pin code.
     */
    static RequestFailure classifyFailure(
            Exception error,
            boolean responseConsumedByEndpoint
    ) {
        if (error instanceof RequestFailure) return (RequestFailure) error;
        String code = DoorLocalNetworkPolicy.failureCode(error);
        // Attendance export codes are kept exactly, whether or not a response arrived.
        if (isAttendanceExportFailureCode(code)) {
            return new RequestFailure(
                    responseConsumedByEndpoint
                            ? RequestFailure.Kind.RESPONSE_INVALID
                            : RequestFailure.Kind.LOCAL_INTERNAL,
                    code,
                    error
            );
        }
        // Pin mismatches are classified the same before or after a response.
        if ("TLS_PIN_MISMATCH".equals(code)) {
            return new RequestFailure(
                    RequestFailure.Kind.TLS_PIN_MISMATCH,
                    code,
                    error
            );
        }
        if (responseConsumedByEndpoint) {
            // Once a response exists, ProtocolException is not treated as a
            // transport interruption.
            if (isResponseTransportFailure(error)) {
                return new RequestFailure(
                        RequestFailure.Kind.RESPONSE_TRANSPORT,
                        "LOCAL_HTTPS_RESPONSE_INTERRUPTED",
                        error
                );
            }
            // After a status line, LOCAL_HTTPS_FAILED is renamed LOCAL_HTTPS_RESPONSE_INVALID. Any
            // other code, such as one taken from an error body, is kept as HTTP_BUSINESS.
            RequestFailure.Kind kind = "LOCAL_HTTPS_FAILED".equals(code)
                    ? RequestFailure.Kind.RESPONSE_INVALID
                    : RequestFailure.Kind.HTTP_BUSINESS;
            return new RequestFailure(
                    kind,
                    kind == RequestFailure.Kind.RESPONSE_INVALID
                            ? "LOCAL_HTTPS_RESPONSE_INVALID"
                            : code,
                    error
            );
        }
        if (isPreResponseTransportFailure(error)) {
            return new RequestFailure(
                    RequestFailure.Kind.ENDPOINT_TRANSPORT,
                    "DOOR_LAN_UNREACHABLE",
                    error
            );
        }
        return new RequestFailure(RequestFailure.Kind.LOCAL_INTERNAL, code, error);
    }

    /**
     * Exact string matches only; a code outside this list goes on to the general rules.
     */
    private static boolean isAttendanceExportFailureCode(String code) {
        return "ATTENDANCE_EXPORT_HTTP_ERROR".equals(code)
                || "ATTENDANCE_EXPORT_CONTENT_TYPE_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_DECLARED_LENGTH_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_BODY_TRUNCATED".equals(code)
                || "ATTENDANCE_EXPORT_BODY_TOO_LARGE".equals(code)
                || "ATTENDANCE_EXPORT_CSV_UTF8_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_HEADER_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_ROW_INVALID".equals(code)
                || "ATTENDANCE_EXPORT_CSV_UNTERMINATED_QUOTE".equals(code)
                || "ATTENDANCE_EXPORT_IDLE_TIMEOUT".equals(code)
                || "ATTENDANCE_EXPORT_TOTAL_TIMEOUT".equals(code)
                || "ATTENDANCE_EXPORT_NETWORK_LOST".equals(code)
                || "ATTENDANCE_EXPORT_CANCELLED".equals(code);
    }

    /**
     * Maps kinds to fixed log categories; null and LOCAL_INTERNAL both give other.
     */
    private static String diagnosticResult(RequestFailure failure) {
        if (failure == null) return "other";
        switch (failure.kind) {
            case ENDPOINT_TRANSPORT:
                return "transport";
            case TLS_PIN_MISMATCH:
                return "pin_mismatch";
            case HTTP_BUSINESS:
                return "business";
            case RESPONSE_TRANSPORT:
                return "response_transport";
            case RESPONSE_INVALID:
                return "response_invalid";
            case LOCAL_INTERNAL:
            default:
                return "other";
        }
    }

    // An IOException in the cause chain counts as transport failure, unless a
    // ProtocolException is found first.
    private static boolean isPreResponseTransportFailure(Throwable error) {
        // ProtocolException extends IOException, so it must be tested first. For example, an
        // IOException wrapping a SocketException gives true, and a ProtocolException wrapping an
        // IOException gives false.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof ProtocolException) return false;
            if (current instanceof IOException) return true;
        }
        return false;
    }

    /**
     * Used only after a response arrived; a true result picks RESPONSE_TRANSPORT over the
     * code-based kinds.
     */
    private static boolean isResponseTransportFailure(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof ProtocolException) return false;
            if (current instanceof IOException) return true;
        }
        return false;
    }

    /**
     * Statuses of 400 and above read the error stream, which may be null and then yields an empty
     * object. Lines are joined without newlines, and a non-empty body that is not a JSON object
     * makes the JSONObject constructor throw.
     */
    private static JSONObject readJsonResponse(HttpsURLConnection connection, int status)
            throws Exception {
        InputStream stream = status >= 400
                ? connection.getErrorStream()
                : connection.getInputStream();
        StringBuilder response = new StringBuilder();
        if (stream != null) {
            try (BufferedReader reader =
                         new BufferedReader(
                                 new InputStreamReader(stream, StandardCharsets.UTF_8)
                         )) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }
        }
        return response.length() == 0 ? new JSONObject() : new JSONObject(response.toString());
    }

    /**
     * Null when the ConnectivityManager service is unavailable.
     */
    private static Network wifiNetwork(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        return manager == null ? null : wifiNetwork(manager);
    }

    /**
     * Prefers the active network if it is Wi-Fi, else the first Wi-Fi network in getAllNetworks
     * order; null if there is none.
     */
    private static Network wifiNetwork(ConnectivityManager manager) {
        Network active = manager.getActiveNetwork();
        if (isWifi(manager, active)) return active;
        for (Network network : manager.getAllNetworks()) if (isWifi(manager, network)) return network;
        return null;
    }

    /**
     * A null network or missing capabilities count as not Wi-Fi.
     */
    private static boolean isWifi(ConnectivityManager manager, Network network) {
        if (network == null) return false;
        NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(network);
        return capabilities != null &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

}
