/*
 * Re-finds the pinned door endpoint on the current Wi-Fi network: network service discovery
 * through NsdManager yields candidates, each is probed with a certificate-pinned health request,
 * and the first healthy one is stored as the pinned endpoint. All steps share one RecoveryDeadline
 * and check cancellation, thread interruption and the Wi-Fi session between waits, so any of them
 * can abort with a DOOR_ENDPOINT_* code in an IllegalStateException. Failed probes are tallied in
 * a ProbeSummary, which decides the terminal code and whether a second discovery round runs.
 * Progress callbacks report each phase to the caller.
 */
package com.example.myapplication;

import android.content.Context;
import android.net.nsd.NsdManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class DoorAuthenticatedEndpointRecovery {
    static final String PIN_MISMATCH = "DOOR_ENDPOINT_PIN_MISMATCH";
    static final String CANDIDATE_UNREACHABLE = "DOOR_ENDPOINT_PINNED_CANDIDATE_UNREACHABLE";
    static final String HEALTH_INVALID = "DOOR_ENDPOINT_HEALTH_INVALID";
    static final String WIFI_CHANGED = "DOOR_ENDPOINT_WIFI_CHANGED";
    static final String CANCELLED = "DOOR_ENDPOINT_RECOVERY_CANCELLED";

    /**
     * Default total budget for recoverDirect; each discovery round waits at most 9 seconds of it.
     */
    private static final long TOTAL_RECOVERY_TIMEOUT_MS = 24_000L;
    private static final int DISCOVERY_ROUNDS = 2;
    private static final int PROBE_ATTEMPTS = 2;
    private static final long PROBE_RETRY_MS = 250L;
    private static final long WAIT_SLACK_MS = 1_000L;

    /**
     * Only onReauthorizing and onRecovering must be implemented; the other hooks default to doing
     * nothing.
     */
    interface Progress {
        default void onDiscovery(int round, int serviceCount, int candidateCount) {
        }

        default void onProbe(String addressFamily) {
        }

        default void onTransportRetry() {
        }

        void onReauthorizing();

        void onRecovering();
    }

    private enum ProbeOutcome { TRANSPORT, PIN_MISMATCH, HEALTH_INVALID }

    private static final class ProbeSummary {
        private final int total;
        private int transport;
        private int pinMismatch;
        private int healthInvalid;
        private boolean recovered;

        ProbeSummary(int total) { this.total = total; }

        void record(ProbeOutcome outcome) {
            if (outcome == ProbeOutcome.TRANSPORT) transport++;
            else if (outcome == ProbeOutcome.PIN_MISMATCH) pinMismatch++;
            else healthInvalid++;
        }

        /**
         * True only when every candidate failed at transport level, the one case in which
         * recoverDirect runs another discovery round.
         */
        boolean allTransport() { return total > 0 && transport == total; }

        /**
         * For example, three pin mismatches out of three give PIN_MISMATCH, two mismatches plus
         * one transport failure give CANDIDATE_UNREACHABLE, and any health-invalid outcome gives
         * HEALTH_INVALID.
         */
        String terminalCode() {
            if (total > 0 && pinMismatch == total) return PIN_MISMATCH;
            if (transport > 0 && healthInvalid == 0) return CANDIDATE_UNREACHABLE;
            return HEALTH_INVALID;
        }
    }

    private DoorAuthenticatedEndpointRecovery() {}

    static void recover(Context context, DoorLocalHttpsClient.WifiSession wifi,
                        DoorLocalCredentials.EndpointScope scope,
                        BooleanSupplier cancelled, Progress progress) throws Exception {
        EndpointRecoveryCoordinator.recover(context, wifi, scope, cancelled, progress);
    }

    static void recoverExplicit(Context context, DoorLocalHttpsClient.WifiSession wifi,
                                DoorLocalCredentials.EndpointScope scope,
                                BooleanSupplier cancelled, Progress progress) throws Exception {
        EndpointRecoveryCoordinator.recoverExplicit(context, wifi, scope, cancelled, progress);
    }

    static void recoverForegroundBootstrap(Context context, DoorLocalHttpsClient.WifiSession wifi,
                                           DoorLocalCredentials.EndpointScope scope,
                                           BooleanSupplier cancelled, Progress progress) throws Exception {
        EndpointRecoveryCoordinator.recoverForegroundBootstrap(context, wifi, scope, cancelled, progress);
    }

    static long defaultRecoveryTimeoutMs() { return TOTAL_RECOVERY_TIMEOUT_MS; }

    static void recoverDirect(Context context, DoorLocalHttpsClient.WifiSession wifi,
                              DoorLocalCredentials.EndpointScope scope,
                              BooleanSupplier cancelled, Progress progress) throws Exception {
        recoverDirect(context, wifi, scope, cancelled, progress, TOTAL_RECOVERY_TIMEOUT_MS);
    }

    static void recoverDirect(Context context, DoorLocalHttpsClient.WifiSession wifi,
                              DoorLocalCredentials.EndpointScope scope,
                              BooleanSupplier cancelled, Progress progress, long totalTimeoutMs) throws Exception {
        // These checks run before any progress callback, so a cancelled call or missing Wi-Fi
        // throws without notifying the caller.
        requireActive(cancelled);
        requireWifiSession(wifi);
        if (progress != null) progress.onRecovering();
        NsdManager nsd = context.getSystemService(NsdManager.class);
        // Budgets below 250 ms are raised to 250 ms so at least one discovery wait can happen.
        RecoveryDeadline deadline = new RecoveryDeadline(Math.max(250L, totalTimeoutMs));
        ProbeSummary finalSummary = null;
        for (int round = 1; round <= DISCOVERY_ROUNDS; round++) {
            requireActive(cancelled);
            requireWifiSession(wifi);
            // If the budget is gone before the first round, finalSummary stays null and the error
            // is DOOR_ENDPOINT_NOT_FOUND; after that, the last round's summary decides the code.
            if (deadline.exhausted()) break;
            List<DoorLanPairingCandidate> candidates =
                    discover(nsd, wifi, cancelled, deadline, progress, round);
            if (candidates.isEmpty()) throw new IllegalStateException("DOOR_ENDPOINT_NOT_FOUND");
            ProbeSummary summary = probeCandidates(context, wifi, scope, candidates,
                    cancelled, progress, deadline);
            if (summary.recovered) return;
            finalSummary = summary;
            // A second round runs only when every candidate of the first failed at transport
            // level; any pin or health outcome ends the loop and goes to terminalCode.
            if (round == DISCOVERY_ROUNDS || !summary.allTransport()) break;
        }
        throw new IllegalStateException(finalSummary == null ? "DOOR_ENDPOINT_NOT_FOUND"
                : finalSummary.terminalCode());
    }

    private static List<DoorLanPairingCandidate> discover(
            NsdManager nsd, DoorLocalHttpsClient.WifiSession wifi, BooleanSupplier cancelled,
            RecoveryDeadline deadline, Progress progress, int round) throws Exception {
        // The callback can fire on another thread, so the latch and atomic references hand its
        // first result or failure to this waiting thread; failure starts as
        // DOOR_ENDPOINT_NOT_FOUND for a wait that ends with no callback.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<List<DoorLanPairingCandidate>> result =
                new AtomicReference<>(Collections.emptyList());
        AtomicReference<String> failure = new AtomicReference<>("DOOR_ENDPOINT_NOT_FOUND");
        DoorPinnedEndpointDiscovery.Session session = DoorPinnedEndpointDiscovery.start(
                nsd, wifi.network(), new DoorPinnedEndpointDiscovery.Callback() {
                    @Override public void onCandidates(List<DoorLanPairingCandidate> candidates) {
                        result.set(candidates);
                        latch.countDown();
                    }

                    @Override public void onFailure(String code) {
                        failure.set(code);
                        latch.countDown();
                    }

                    @Override public void onDiscoverySummary(int serviceCount, int candidateCount) {
                        if (progress != null) progress.onDiscovery(round, serviceCount, candidateCount);
                    }
                });
        try {
            // Waits in 100 ms slices up to 9 s or the remaining budget, whichever is smaller,
            // checking cancellation and Wi-Fi between slices; session.cancel in finally stops
            // discovery whether the wait succeeded, timed out or threw.
            long remaining = Math.min(9_000L, deadline.remainingMs());
            while (remaining > 0L && !latch.await(Math.min(remaining, 100L), TimeUnit.MILLISECONDS)) {
                requireActive(cancelled);
                requireWifiSession(wifi);
                remaining -= 100L;
            }
        } finally { session.cancel(); }
        requireActive(cancelled);
        requireWifiSession(wifi);
        if (result.get().isEmpty()) {
            // An empty result after the whole budget is spent reads as unreachable; otherwise the
            // callback's failure code, or its default, is thrown.
            throw new IllegalStateException(deadline.exhausted() ? CANDIDATE_UNREACHABLE : failure.get());
        }
        return result.get();
    }

    private static ProbeSummary probeCandidates(
            Context context, DoorLocalHttpsClient.WifiSession wifi,
            DoorLocalCredentials.EndpointScope scope, List<DoorLanPairingCandidate> candidates,
            BooleanSupplier cancelled, Progress progress, RecoveryDeadline deadline) throws Exception {
        // Candidates are tried in list order and the first healthy one ends the loop; earlier
        // outcomes are tallied only for the terminal code.
        ProbeSummary summary = new ProbeSummary(candidates.size());
        for (DoorLanPairingCandidate candidate : candidates) {
            requireActive(cancelled);
            ProbeOutcome outcome = probeCandidate(wifi, scope, candidate, cancelled, deadline, progress);
            if (outcome == null) {
                requireActive(cancelled);
                // The new base URL is stored only if the scope is still current; a false result is
                // reported as CANCELLED.
                if (!DoorLocalCredentials.updatePinnedEndpointIfCurrent(
                        context, scope, candidate.httpsBaseUrl())) {
                    throw new IllegalStateException(CANCELLED);
                }
                // Reauthorizing is signalled only after the endpoint has been stored.
                if (progress != null) progress.onReauthorizing();
                summary.recovered = true;
                return summary;
            }
            summary.record(outcome);
        }
        return summary;
    }

    private static ProbeOutcome probeCandidate(
            DoorLocalHttpsClient.WifiSession wifi, DoorLocalCredentials.EndpointScope scope,
            DoorLanPairingCandidate candidate, BooleanSupplier cancelled,
            RecoveryDeadline deadline, Progress progress) throws Exception {
        for (int attempt = 1; attempt <= PROBE_ATTEMPTS; attempt++) {
            requireActive(cancelled);
            requireWifiSession(wifi);
            if (progress != null) {
                // A 16-byte address is reported as IPv6, anything else as IPv4.
                progress.onProbe(candidate.address().getAddress().length == 16 ? "ipv6" : "ipv4");
            }
            // Less than 250 ms left counts as a transport failure without sending a request.
            int remaining = deadline.timeoutMs();
            if (remaining <= 0) return ProbeOutcome.TRANSPORT;
            try {
                // Connect gets half the remaining budget and read the rest, bounded to 250–2500 ms
                // and 250–3500 ms: 4000 ms left gives 2000 and 2000, 24000 ms gives 2500 and 3500,
                // 300 ms gives 250 and 250.
                int connectTimeout = Math.min(2_500, Math.max(250, remaining / 2));
                int readTimeout = Math.min(3_500, Math.max(250, remaining - Math.max(250, remaining / 2)));
                JSONObject health = DoorLocalHttpsClient.pinnedDoorHealth(
                        wifi, candidate.httpsBaseUrl(), scope.certificatePins(),
                        connectTimeout, readTimeout);
                // Null tells probeCandidates the candidate is healthy; a reply that fails the
                // health policy is HEALTH_INVALID without retry.
                return DoorPinnedEndpointRecoveryPolicy.isExpectedHealth(health)
                        ? null : ProbeOutcome.HEALTH_INVALID;
            } catch (Exception exception) {
                String code = DoorLocalNetworkPolicy.failureCode(exception);
                // Cancellation and loss of local Wi-Fi abort the whole recovery instead of being
                // tallied.
                if (CANCELLED.equals(code)) throw new IllegalStateException(CANCELLED);
                if ("LOCAL_WIFI_REQUIRED".equals(code)) throw new IllegalStateException(WIFI_CHANGED);
                if (shouldRetryCandidateTransport(exception)) {
                    // A transport failure is retried once, and only if more than 250 ms of budget
                    // remain; otherwise it is tallied as TRANSPORT.
                    if (attempt >= PROBE_ATTEMPTS || deadline.remainingMs() <= PROBE_RETRY_MS) {
                        return ProbeOutcome.TRANSPORT;
                    }
                    if (progress != null) progress.onTransportRetry();
                    sleepBeforeTransportRetry(cancelled, wifi, deadline);
                    continue;
                }
                // Other failures are not retried: a pin mismatch is reported as such and anything
                // else as HEALTH_INVALID.
                if (DoorLocalHttpsClient.isTlsPinMismatchFailure(exception)
                        || "TLS_PIN_MISMATCH".equals(code)) {
                    return ProbeOutcome.PIN_MISMATCH;
                }
                return ProbeOutcome.HEALTH_INVALID;
            }
        }
        return ProbeOutcome.TRANSPORT;
    }

    static boolean shouldRetryCandidateTransport(Throwable failure) {
        return DoorLocalHttpsClient.isEndpointTransportFailure(failure);
    }

    private static void sleepBeforeTransportRetry(
            BooleanSupplier cancelled, DoorLocalHttpsClient.WifiSession wifi,
            RecoveryDeadline deadline) throws Exception {
        try {
            // The pause is shortened to the remaining budget; an interrupt is restored on the
            // thread and surfaces as CANCELLED.
            Thread.sleep(Math.min(PROBE_RETRY_MS, deadline.remainingMs()));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(CANCELLED);
        }
        requireActive(cancelled);
        requireWifiSession(wifi);
    }

    private static void requireWifiSession(DoorLocalHttpsClient.WifiSession wifi) {
        try { wifi.requireAvailable(); }
        catch (IllegalStateException exception) {
            // Only LOCAL_WIFI_REQUIRED is renamed to WIFI_CHANGED; other availability errors are
            // rethrown as they are.
            if ("LOCAL_WIFI_REQUIRED".equals(DoorLocalNetworkPolicy.failureCode(exception))) {
                throw new IllegalStateException(WIFI_CHANGED);
            }
            throw exception;
        }
    }

    private static void requireActive(BooleanSupplier cancelled) {
        // An interrupted thread or a true supplier aborts; with a null supplier only interruption
        // can cancel.
        if (Thread.currentThread().isInterrupted()
                || (cancelled != null && cancelled.getAsBoolean())) {
            throw new IllegalStateException(CANCELLED);
        }
    }

    private static final class RecoveryDeadline {
        private final long deadlineNanos;

        RecoveryDeadline(long timeoutMs) {
            // Uses the monotonic nanoTime clock, so wall-clock changes do not move the deadline.
            deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        }

        long remainingMs() {
            return Math.max(0L, TimeUnit.NANOSECONDS.toMillis(deadlineNanos - System.nanoTime()));
        }

        boolean exhausted() { return remainingMs() == 0L; }

        int timeoutMs() {
            long remaining = remainingMs();
            // Under 250 ms reports 0 so probes treat the budget as spent; larger values are
            // clamped to the int range.
            return remaining < 250L ? 0 : (int) Math.min(Integer.MAX_VALUE, remaining);
        }
    }
}
