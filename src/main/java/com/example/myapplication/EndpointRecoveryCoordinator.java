/*
 * Ensures that, across the process, at most one endpoint recovery runs per pair of credential
 * scope and Wi-Fi network, and briefly remembers failures. A caller that finds a recovery already
 * in flight for its key waits on that flight's latch and inherits its outcome. The first caller
 * holds a scan-only network lease, runs DoorAuthenticatedEndpointRecovery.recoverDirect and
 * publishes the result through complete. IN_FLIGHT and RECENT_FAILURES are shared static maps
 * touched only under LOCK. A non-explicit call whose key has an unexpired recent failure is
 * refused with that code; an explicit call clears it and retries.
 */
package com.example.myapplication;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Process-wide single-flight gate for endpoint recovery. */
final class EndpointRecoveryCoordinator {
    /**
     * Total time limit, in milliseconds, for the foreground bootstrap trigger.
     */
    static final long FOREGROUND_BOOTSTRAP_TIMEOUT_MS = 12_000L;
    /**
     * Cooldown used only for the two transport failure codes named in RecentFailure.
     */
    private static final long TRANSPORT_COOLDOWN_MS = 30_000L;
    /**
     * Cooldown for every other cached failure code.
     */
    private static final long DISCOVERY_COOLDOWN_MS = 60_000L;
    private static final Object LOCK = new Object();
    private static final Map<RecoveryKey, InFlight> IN_FLIGHT = new HashMap<>();
    private static final Map<RecoveryKey, RecentFailure> RECENT_FAILURES = new HashMap<>();

    private EndpointRecoveryCoordinator() {
    }

    static void recover(Context context,
                        DoorLocalHttpsClient.WifiSession wifi,
                        DoorLocalCredentials.EndpointScope scope,
                        BooleanSupplier cancelled,
                        DoorAuthenticatedEndpointRecovery.Progress progress) throws Exception {
        // Non-explicit, so an unexpired recent failure for the key is rethrown without retrying.
        recover(context, wifi, scope, cancelled, progress, false, "transport",
                DoorAuthenticatedEndpointRecovery.defaultRecoveryTimeoutMs());
    }

    static void recoverExplicit(Context context,
                                DoorLocalHttpsClient.WifiSession wifi,
                                DoorLocalCredentials.EndpointScope scope,
                                BooleanSupplier cancelled,
                                DoorAuthenticatedEndpointRecovery.Progress progress) throws Exception {
        // Explicit, so any cached recent failure for the key is discarded and recovery runs or
        // joins a flight.
        recover(context, wifi, scope, cancelled, progress, true, "explicit",
                DoorAuthenticatedEndpointRecovery.defaultRecoveryTimeoutMs());
    }

    /** Recovery bounded by the foreground bootstrap timeout. */
    static void recoverForegroundBootstrap(Context context,
                                           DoorLocalHttpsClient.WifiSession wifi,
                                           DoorLocalCredentials.EndpointScope scope,
                                           BooleanSupplier cancelled,
                                           DoorAuthenticatedEndpointRecovery.Progress progress)
            throws Exception {
        recover(context, wifi, scope, cancelled, progress, false,
                "foreground_bootstrap", FOREGROUND_BOOTSTRAP_TIMEOUT_MS);
    }

    private static void recover(Context context,
                                DoorLocalHttpsClient.WifiSession wifi,
                                DoorLocalCredentials.EndpointScope scope,
                                BooleanSupplier cancelled,
                                DoorAuthenticatedEndpointRecovery.Progress progress,
                                boolean explicit,
                                String trigger,
                                long totalTimeoutMs) throws Exception {
        // Checked before taking the lock, so a bad call never registers an in-flight entry.
        if (scope == null || wifi == null) {
            throw new IllegalArgumentException("CREDENTIAL_CHANGED");
        }
        requireActive(cancelled, wifi);
        // The same scope on a different Network forms a separate key and a separate flight.
        RecoveryKey key = new RecoveryKey(scope.recoveryCoordinatorKey(), wifi.network());
        InFlight own = null;
        InFlight shared = null;
        synchronized (LOCK) {
            RecentFailure failure = RECENT_FAILURES.get(key);
            // Example: a "DOOR_LAN_UNREACHABLE" failure recorded 10 s ago has 20 s of its 30 s
            // cooldown left, so a non-explicit call throws that code at once.
            if (!explicit && failure != null && !failure.expired()) {
                throw new IllegalStateException(failure.code);
            }
            // The stale or bypassed entry is removed before looking for an in-flight recovery, so
            // a new flight starts with no cached failure.
            if (failure != null && (explicit || failure.expired())) {
                RECENT_FAILURES.remove(key);
            }
            InFlight existing = IN_FLIGHT.get(key);
            // Joiners never add entries; the owner must reach complete on every path, or waiters
            // leave only by timeout.
            if (existing != null) {
                shared = existing;
            } else {
                own = new InFlight();
                IN_FLIGHT.put(key, own);
            }
        }
        if (shared != null) {
            // Joiners wait under their own cancellation, Wi-Fi and timeout, not the owner's.
            waitFor(shared, cancelled, wifi, totalTimeoutMs);
            // A success leaves failure null, so the joiner returns without running recovery
            // itself.
            if (shared.failure != null) throw new IllegalStateException(shared.failure);
            return;
        }

        // Hold a scan-only network lease for the whole single-flight recovery.
        DoorRadioNetworkDiagnosticLog.recordRecovery(trigger);
        // The lease is closed when the try block exits, on success or failure; the identity hash
        // of this flight's InFlight object is passed along with the label.
        try (AutoDoorUnlockService.ScanOnlyNetworkLease ignored =
                     AutoDoorUnlockService.acquireRecoveryScanOnlyNetworkLease(
                             context,
                             "endpoint_recovery",
                             System.identityHashCode(own))) {
            DoorAuthenticatedEndpointRecovery.recoverDirect(
                    context,
                    wifi,
                    scope,
                    cancelled,
                    progress,
                    totalTimeoutMs);
            // On success, complete runs before the lease closes; on failure the lease is closed
            // before the catch block runs.
            complete(key, own, null);
        } catch (Exception exception) {
            // Waiters and the failure cache get a mapped code, while the owner rethrows the
            // original exception unchanged.
            complete(key, own, DoorLocalNetworkPolicy.failureCode(exception));
            throw exception;
        }
    }

    private static void waitFor(InFlight inFlight,
                                BooleanSupplier cancelled,
                                DoorLocalHttpsClient.WifiSession wifi,
                                long maximumWaitMs) throws Exception {
        // The deadline is at least 250 ms away even when maximumWaitMs is zero or negative.
        long deadline = SystemClock.elapsedRealtime() + Math.max(250L, maximumWaitMs);
        for (;;) {
            // Example: with 450 ms left the slice is 100 ms, with 30 ms left it is 30 ms, past the
            // deadline 1 ms, so cancellation and Wi-Fi are rechecked at least every 100 ms.
            if (inFlight.completed.await(
                    Math.min(100L, Math.max(1L, deadline - SystemClock.elapsedRealtime())),
                    TimeUnit.MILLISECONDS)) break;
            requireActive(cancelled, wifi);
            // A timed-out joiner reports the unreachable code; the owner's flight keeps running.
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IllegalStateException(
                        "DOOR_ENDPOINT_PINNED_CANDIDATE_UNREACHABLE");
            }
        }
        // Rechecked after completion so a joiner cancelled or off Wi-Fi during the last slice does
        // not report success.
        requireActive(cancelled, wifi);
    }

    private static void complete(RecoveryKey key, InFlight inFlight, String failure) {
        synchronized (LOCK) {
            // failure is set before countDown, so a waiter released by the latch sees the final
            // value.
            inFlight.failure = failure;
            // The two-argument remove deletes the entry only if it still maps to this flight.
            IN_FLIGHT.remove(key, inFlight);
            // Cancellation, Wi-Fi change and credential change are not cached, so the next attempt
            // is not blocked by them; any other code replaces the key's cached failure and starts
            // a new cooldown.
            if (failure == null ||
                    "DOOR_ENDPOINT_RECOVERY_CANCELLED".equals(failure) ||
                    "DOOR_ENDPOINT_WIFI_CHANGED".equals(failure) ||
                    "CREDENTIAL_CHANGED".equals(failure)) {
                RECENT_FAILURES.remove(key);
            } else {
                RECENT_FAILURES.put(key, new RecentFailure(failure));
            }
            inFlight.completed.countDown();
        }
    }

    private static void requireActive(BooleanSupplier cancelled,
                                      DoorLocalHttpsClient.WifiSession wifi) {
        // A null supplier means the caller can never be cancelled.
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new IllegalStateException("DOOR_ENDPOINT_RECOVERY_CANCELLED");
        }
        // Whatever requireAvailable throws propagates unchanged to the caller.
        wifi.requireAvailable();
    }

    private static final class InFlight {
        final CountDownLatch completed = new CountDownLatch(1);
        /**
         * null means the flight succeeded.
         */
        String failure;
    }

    private static final class RecoveryKey {
        private final String credentialScope;
        private final Network network;

        RecoveryKey(String credentialScope, Network network) {
            // A null scope becomes "", so equals and hashCode need no null check for it; a null
            // network equals only another null network.
            this.credentialScope = credentialScope == null ? "" : credentialScope;
            this.network = network;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RecoveryKey)) return false;
            RecoveryKey that = (RecoveryKey) other;
            if (!credentialScope.equals(that.credentialScope)) return false;
            return network == null ? that.network == null : network.equals(that.network);
        }

        @Override
        public int hashCode() {
            return credentialScope.hashCode() * 31 +
                    (network == null ? 0 : network.hashCode());
        }
    }

    private static final class RecentFailure {
        final String code;
        final long expiresAtElapsedMs;

        RecentFailure(String code) {
            // A null or empty code is replaced by the unreachable code.
            this.code = code == null || code.isEmpty() ?
                    "DOOR_ENDPOINT_PINNED_CANDIDATE_UNREACHABLE" : code;
            // Only these two codes get the 30 s cooldown; every other code gets 60 s.
            boolean transport = "DOOR_LAN_UNREACHABLE".equals(this.code) ||
                    "LOCAL_HTTPS_FAILED".equals(this.code);
            this.expiresAtElapsedMs = SystemClock.elapsedRealtime() +
                    (transport ? TRANSPORT_COOLDOWN_MS : DISCOVERY_COOLDOWN_MS);
        }

        boolean expired() {
            // elapsedRealtime is the monotonic time since boot, so wall-clock changes do not
            // shorten or extend cooldowns.
            return SystemClock.elapsedRealtime() >= expiresAtElapsedMs;
        }
    }
}
