/*
 * Runs one administrator browser authorization against the door's pinned local HTTPS endpoint: a
 * challenge request, a signature over a transcript, then an authorize request whose reply becomes
 * a DoorAdminWebStatus. authorize queues each transaction on one background thread under a lock
 * and posts the outcome to the main thread. An Operation, created first through beginOperation, is
 * shared by every step; it carries the deadline, the cancellation flag, whether the write was sent
 * and the open network read. On failure the code may recover the endpoint and retry once, and
 * after an uncertain mutation it reads status to reconcile.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Application-facing lifecycle for administrator browser authorization.
 */
final class DoorAdminWebClient {
    /**
     * authorize posts onSuccess with the result, or onFailure with the exception message as code,
     * on the main thread.
     */
    interface Callback {
        void onSuccess(Result result);
        void onFailure(String code);
    }

    /**
     * All methods default to no-ops, so callers override only what they need; they are called on
     * the executor thread during endpoint recovery, not on the main thread.
     */
    interface RecoveryProgress {
        default void onRecoveringPinnedEndpoint() {}
        default void onReauthorizing() {}
        default void onDiscovery(int round, int serviceCount, int candidateCount) {}
        default void onProbe(String addressFamily) {}
        default void onTransportRetry() {}
    }

    /**
     * reconciledAfterUncertainWrite is true when status comes from a follow-up STATUS read after a
     * failed mutation, not from the requested action's own reply.
     */
    static final class Result {
        final DoorAdminWebStatus status;
        final boolean reconciledAfterUncertainWrite;

        Result(DoorAdminWebStatus status, boolean reconciledAfterUncertainWrite) {
            this.status = status;
            this.reconciledAfterUncertainWrite = reconciledAfterUncertainWrite;
        }
    }

    enum Action {
        STATUS(0),
        ENABLE(1),
        DISABLE(2);

        final int wireValue;

        Action(int wireValue) {
            this.wireValue = wireValue;
        }

        /**
         * Lower-case enum name sent as the JSON action, for example ENABLE gives "enable".
         */
        String requestValue() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Owns the time budget for one Admin/browser transaction across endpoint recovery.
     */
    static final class Operation {
        private final AdminWebTransactionPolicy.Trigger trigger;
        /**
         * Set only by cancel(); separate from the caller's BooleanSupplier, which requireActive
         * checks on its own.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Volatile because cancel and status checks may run on other threads; beginReconcileBudget
         * replaces it.
         */
        private volatile long deadlineElapsedMs;
        private volatile boolean writeStarted;
        /**
         * Held so cancel() can abort a read in progress from another thread.
         */
        private volatile DoorLocalHttpsClient.NetworkReadOperation networkRead;

        /**
         * The deadline starts now, not when the executor runs the task, so time spent waiting
         * behind other transactions uses this budget.
         */
        Operation(AdminWebTransactionPolicy.Trigger trigger) {
            this.trigger = trigger;
            deadlineElapsedMs = SystemClock.elapsedRealtime() + AdminWebTransactionPolicy.timeoutMs(trigger);
        }

        /**
         * The flag is set before the attached read is cancelled, so a read interrupted by cancel()
         * is followed by isCancelled() returning true.
         */
        void cancel() {
            cancelled.set(true);
            DoorLocalHttpsClient.NetworkReadOperation active = networkRead;
            if (active != null) {
                active.cancel();
            }
        }

        boolean isCancelledOrExpired() {
            return cancelled.get() || SystemClock.elapsedRealtime() >= deadlineElapsedMs;
        }

        boolean isCancelled() {
            return cancelled.get();
        }

        boolean isExpired() {
            return SystemClock.elapsedRealtime() >= deadlineElapsedMs;
        }

        /**
         * Throws rather than returning zero or a negative timeout; the long is clamped so it fits
         * an int.
         */
        int remainingTimeoutMs() {
            long remaining = deadlineElapsedMs - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT");
            }
            return (int) Math.min(Integer.MAX_VALUE, remaining);
        }

        boolean writeStarted() {
            return writeStarted;
        }

        /**
         * Never cleared, so once the authorize request for a mutation is under way every later
         * failure is treated as a possible write.
         */
        void markWriteStarted() {
            writeStarted = true;
        }

        /**
         * Starts a fresh RECONCILE budget from now, so the status read is not starved by time the
         * failed write used.
         */
        void beginReconcileBudget() {
            deadlineElapsedMs = SystemClock.elapsedRealtime()
                    + AdminWebTransactionPolicy.timeoutMs(AdminWebTransactionPolicy.Trigger.RECONCILE);
        }

        void attach(DoorLocalHttpsClient.NetworkReadOperation operation) {
            networkRead = operation;
        }

        /**
         * Clears only if the same read is still attached, so an earlier attempt's cleanup cannot
         * detach a newer read.
         */
        void detach(DoorLocalHttpsClient.NetworkReadOperation operation) {
            if (networkRead == operation) {
                networkRead = null;
            }
        }
    }

    /**
     * A single thread runs queued transactions in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Object AUTHORIZATION_LOCK = new Object();

    private DoorAdminWebClient() {}

    /**
     * Create the operation before authorize so the caller can cancel it or let its deadline
     * expire.
     */
    static Operation beginOperation(AdminWebTransactionPolicy.Trigger trigger) {
        return new Operation(trigger);
    }

    /**
     * Throws at once if operation is null; every other failure arrives later through the callback.
     */
    static void authorize(
            Context context,
            Action action,
            AdminWebTransactionPolicy.Trigger trigger,
            Operation operation,
            BooleanSupplier cancellationRequested,
            RecoveryProgress recoveryProgress,
            Callback callback
    ) {
        if (operation == null) {
            throw new IllegalArgumentException("ADMIN_WEB_OPERATION_REQUIRED");
        }
        // Serialize whole transactions so one slow authorization cannot overtake another.
        EXECUTOR.execute(() -> {
            try {
                Result result;
                // The lock is held for the whole transaction, including recovery and
                // reconciliation.
                synchronized (AUTHORIZATION_LOCK) {
                    result = authorizeWithEndpointRecovery(
                            context,
                            action,
                            trigger,
                            operation,
                            cancellationRequested,
                            recoveryProgress);
                }
                // The result is captured before posting, and posting keeps callback code on the
                // main thread.
                mainHandler().post(() -> callback.onSuccess(result));
            } catch (Exception exception) {
                mainHandler().post(() -> callback.onFailure(code(exception)));
            }
        });
    }

    /**
     * Returns the first attempt's status, or, after a failed mutation whose outcome may have
     * reached the door, a STATUS read with reconciled set true.
     */
    private static Result authorizeWithEndpointRecovery(
            Context context,
            Action action,
            AdminWebTransactionPolicy.Trigger trigger,
            Operation operation,
            BooleanSupplier cancellationRequested,
            RecoveryProgress recoveryProgress
    ) throws Exception {
        try {
            DoorAdminWebStatus status = authorizeAttempt(
                    context,
                    action,
                    trigger,
                    operation,
                    cancellationRequested,
                    recoveryProgress
            );
            return new Result(status, false);
        } catch (Exception initialFailure) {
            // Cancellation wins over every other outcome, even if the write may have been sent.
            if (operation.isCancelled()) {
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED", initialFailure);
            }
            // A timeout before the write started cannot have changed the door, so it is reported
            // plainly.
            if (operation.isExpired() && !operation.writeStarted()) {
                throw new IllegalStateException("LOCAL_HTTPS_OPERATION_TIMEOUT", initialFailure);
            }
            // The policy decides from trigger, write state and whether the door itself rejected
            // the request.
            boolean recoverableMutation = AdminWebTransactionPolicy.shouldReconcileAfterFailure(
                    trigger,
                    operation.writeStarted(),
                    initialFailure instanceof TrustedBusinessFailure
            );
            // Wi-Fi loss is never reconciled; its code is rethrown as is.
            if (!recoverableMutation || "LOCAL_WIFI_REQUIRED".equals(code(initialFailure))) {
                throw initialFailure;
            }
            DoorRadioNetworkDiagnosticLog.recordAdminWebTransaction(
                    AdminWebTransactionPolicy.diagnosticTrigger(trigger),
                    "write",
                    "reconcile",
                    false,
                    true,
                    true
            );
            try {
                // The new budget must be set before authorizeAttempt, whose first step checks the
                // deadline.
                operation.beginReconcileBudget();
                DoorAdminWebStatus status = authorizeAttempt(
                        context,
                        Action.STATUS,
                        AdminWebTransactionPolicy.Trigger.RECONCILE,
                        operation,
                        cancellationRequested,
                        recoveryProgress
                );
                return new Result(status, true);
            } catch (Exception reconciliationFailure) {
                // Any reconciliation failure means the door's state after the write is unknown, so
                // the original error is replaced by this code.
                throw new IllegalStateException(
                        "ADMIN_WEB_WRITE_UNCONFIRMED",
                        reconciliationFailure
                );
            }
        }
    }

    /**
     * Checks cancellation and local configuration, opens a Wi-Fi session, starts a network read
     * with the remaining budget, and tries the current endpoint; on a qualifying failure it
     * recovers the endpoint and tries once more. The read is always detached and closed on exit.
     */
    private static DoorAdminWebStatus authorizeAttempt(
            Context context,
            Action action,
            AdminWebTransactionPolicy.Trigger trigger,
            Operation operation,
            BooleanSupplier cancellationRequested,
            RecoveryProgress recoveryProgress
    ) throws Exception {
        requireActive(operation, cancellationRequested);
        if (!DoorLocalCredentials.isConfigured(context)) {
            throw new IllegalStateException("CREDENTIAL_NOT_CONFIGURED");
        }
        if (!DoorLocalCredentials.hasPinnedEndpoint(context)) {
            throw new IllegalStateException("LOCAL_HTTPS_NOT_CONFIGURED");
        }
        DoorLocalHttpsClient.WifiSession wifiSession =
                DoorLocalHttpsClient.openWifiSession(context);
        // Read before the first attempt and passed unchanged to endpoint recovery.
        DoorLocalCredentials.EndpointScope endpointScope =
                DoorLocalCredentials.endpointScope(context);

        DoorLocalHttpsClient.NetworkReadOperation networkRead =
                DoorLocalHttpsClient.beginNetworkReadOperationWithHeldScanLease(
                        wifiSession,
                        "admin_web",
                        System.identityHashCode(operation),
                        operation.remainingTimeoutMs(),
                        true
                );
        // Attached so Operation.cancel() can abort this read while requests are in flight.
        operation.attach(networkRead);
        try {
            return authorizeAtCurrentEndpoint(
                    context,
                    wifiSession,
                    action,
                    trigger,
                    operation,
                    cancellationRequested
            );
        } catch (Exception initialFailure) {
            // Checked first so a lost network is reported as LOCAL_WIFI_REQUIRED, which the caller
            // never reconciles, instead of triggering endpoint recovery.
            if (networkRead.networkWasLost()) {
                throw new IllegalStateException("LOCAL_WIFI_REQUIRED", initialFailure);
            }
            // Both the transaction policy for this trigger and write state, and the endpoint
            // policy for this failure, must allow recovery; otherwise the original exception
            // propagates.
            if (!AdminWebTransactionPolicy.allowsEndpointRecovery(trigger, operation.writeStarted())
                    || !DoorPinnedEndpointRecoveryPolicy.shouldRecover(initialFailure)) {
                throw initialFailure;
            }
            requireActive(operation, cancellationRequested);
            DoorRadioNetworkDiagnosticLog.recordAdminWebTransaction(
                    AdminWebTransactionPolicy.diagnosticTrigger(trigger),
                    "read",
                    "endpoint_recovery",
                    false,
                    operation.writeStarted(),
                    false
            );
            // Recovery stops when the operation is cancelled or expired, or the caller asks to
            // cancel; each progress event is forwarded only when a listener was given.
            DoorAuthenticatedEndpointRecovery.recover(
                    context,
                    wifiSession,
                    endpointScope,
                    () -> operation.isCancelledOrExpired() || cancellationRequested.getAsBoolean(),
                    new DoorAuthenticatedEndpointRecovery.Progress() {
                        @Override
                        public void onRecovering() {
                            if (recoveryProgress != null) {
                                recoveryProgress.onRecoveringPinnedEndpoint();
                            }
                        }

                        @Override
                        public void onReauthorizing() {
                            if (recoveryProgress != null) {
                                recoveryProgress.onReauthorizing();
                            }
                        }

                        @Override
                        public void onDiscovery(
                                int attempt,
                                int serviceCount,
                                int candidateCount
                        ) {
                            if (recoveryProgress != null) {
                                recoveryProgress.onDiscovery(
                                        attempt,
                                        serviceCount,
                                        candidateCount
                                );
                            }
                        }

                        @Override
                        public void onProbe(String addressFamily) {
                            if (recoveryProgress != null) {
                                recoveryProgress.onProbe(addressFamily);
                            }
                        }

                        @Override
                        public void onTransportRetry() {
                            if (recoveryProgress != null) {
                                recoveryProgress.onTransportRetry();
                            }
                        }
                    }
            );
            // Rechecked because recovery may have used up the budget; only one retry is made, and
            // a second failure propagates.
            requireActive(operation, cancellationRequested);
            return authorizeAtCurrentEndpoint(
                    context,
                    wifiSession,
                    action,
                    trigger,
                    operation,
                    cancellationRequested
            );
        } finally {
            // Detach before close so cancel() cannot reach a read that is being closed.
            operation.detach(networkRead);
            networkRead.close();
        }
    }

    /**
     * Base URL and pins are read from stored credentials on each call, so the retry after recovery
     * uses whatever values are stored by then.
     */
    private static DoorAdminWebStatus authorizeAtCurrentEndpoint(
            Context context,
            DoorLocalHttpsClient.WifiSession wifiSession,
            Action action,
            AdminWebTransactionPolicy.Trigger trigger,
            Operation operation,
            BooleanSupplier cancellationRequested
    ) throws Exception {
        String[] pins = certificatePinsFor(
                action,
                DoorLocalCredentials.httpsCertificateSha256(context),
                DoorLocalCredentials.stagedCertificateSha256(context)
        );
        return authorizeAtEndpoint(
                context,
                wifiSession,
                action,
                DoorLocalCredentials.httpsBaseUrl(context),
                pins,
                trigger,
                operation,
                cancellationRequested
        );
    }

    /**
     * A new Handler on the main looper per call; posting through it runs callbacks on the main
     * thread.
     */
    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The transcript signed for the authorize step binds the action, the stored door, member and
     * credential ids, and the challenge with its id.
     */
    static byte[] buildTranscript(
            Context context,
            Action action,
            byte[] challenge,
            long challengeId
    ) {
        return DoorAdminWebProtocol.buildSigningTranscript(
                action,
                DoorLocalCredentials.doorUuid(context),
                DoorLocalCredentials.memberId(context),
                DoorLocalCredentials.credentialId(context),
                challenge,
                challengeId
        );
    }

    /**
     * Requests a challenge for the action, signs the transcript, then sends the signature to the
     * authorize path; cancellation and the deadline are checked before the challenge request and
     * again after its reply.
     */
    private static DoorAdminWebStatus authorizeAtEndpoint(
            Context context,
            DoorLocalHttpsClient.WifiSession wifiSession,
            Action action,
            String baseUrl,
            String[] pins,
            AdminWebTransactionPolicy.Trigger trigger,
            Operation operation,
            BooleanSupplier cancellationRequested
    ) throws Exception {
        requireActive(operation, cancellationRequested);
        boolean mutation = AdminWebTransactionPolicy.isMutation(trigger);
        DoorRadioNetworkDiagnosticLog.recordAdminWebTransaction(
                AdminWebTransactionPolicy.diagnosticTrigger(trigger),
                mutation ? "write" : "read",
                "challenge",
                false,
                operation.writeStarted(),
                false
        );
        String credentialId = DoorLocalCredentials.credentialKey(context);
        JSONObject challengeRequest = new JSONObject()
                .put("credentialId", credentialId)
                .put("action", action.requestValue());
        JSONObject challengeResponse = request(
                wifiSession,
                baseUrl,
                pins,
                "/api/v1/admin-web/challenge",
                challengeRequest
        );
        requireActive(operation, cancellationRequested);
        // A missing challenge gives an empty string, which fails the 32-hex-character check below.
        String challenge = challengeResponse.optString("challenge");
        long challengeId = challengeIdFromChallengeResponse(challengeResponse);
        // Exactly 32 hex digits in either case, which decode to 16 bytes.
        if (!challenge.matches("(?i)[0-9a-f]{32}")) {
            throw new IllegalStateException("ADMIN_CHALLENGE_INVALID");
        }

        byte[] transcript = buildTranscript(
                context,
                action,
                DoorLocalCredentials.fromHex(challenge),
                challengeId
        );
        JSONObject authRequest = buildAuthorizeRequest(
                credentialId,
                challengeId,
                action.requestValue(),
                DoorLocalCredentials.toHex(DoorLocalCredentials.sign(context, transcript))
        );
        // Marked after signing and just before the authorize request, so failures while fetching
        // the challenge or signing count as no write.
        if (mutation) {
            operation.markWriteStarted();
        }
        DoorRadioNetworkDiagnosticLog.recordAdminWebTransaction(
                AdminWebTransactionPolicy.diagnosticTrigger(trigger),
                mutation ? "write" : "read",
                "authorize",
                false,
                operation.writeStarted(),
                false
        );
        JSONObject response = request(
                wifiSession,
                baseUrl,
                pins,
                "/api/v1/admin-web/authorize",
                authRequest
        );
        // A reply without ok set to true is a rejection from the door, not a transport failure; a
        // missing code falls back to ADMIN_AUTHORIZATION_REJECTED.
        if (!response.optBoolean("ok", false)) {
            throw new TrustedBusinessFailure(response.optString(
                    "code",
                    "ADMIN_AUTHORIZATION_REJECTED"
            ));
        }
        return statusFromAuthorizeResponse(response);
    }

    /**
     * Missing fields default to false, zero or an empty grant; the transport field is always
     * "https".
     */
    static DoorAdminWebStatus statusFromAuthorizeResponse(JSONObject response) {
        if (response == null) {
            throw new IllegalStateException("ADMIN_AUTHORIZATION_REJECTED");
        }
        return new DoorAdminWebStatus(
                response.optBoolean("administrator", false),
                response.optBoolean("open", false),
                response.optInt("remainingSeconds", 0),
                "https",
                response.optString("browserGrant", ""),
                response.optInt("browserGrantExpiresInSeconds", 0)
        );
    }

    /**
     * A missing or JSON-null challengeId is rejected before parsing.
     */
    static long challengeIdFromChallengeResponse(JSONObject challengeResponse) {
        if (challengeResponse == null
                || !challengeResponse.has("challengeId")
                || challengeResponse.isNull("challengeId")) {
            throw new IllegalStateException("ADMIN_CHALLENGE_INVALID");
        }
        try {
            return DoorAdminWebProtocol.parseChallengeId(challengeResponse.get("challengeId"));
        } catch (IllegalStateException exception) {
            // The parser's IllegalStateException is rethrown unchanged to keep its code; other
            // exceptions become ADMIN_CHALLENGE_INVALID.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("ADMIN_CHALLENGE_INVALID");
        }
    }

    static JSONObject buildAuthorizeRequest(
            String credentialId,
            long challengeId,
            String action,
            String signature
    ) throws Exception {
        // The challengeId is encoded through DoorAdminWebProtocol so its wire form matches what
        // the parser accepts.
        return new JSONObject()
                .put("credentialId", credentialId)
                .put("challengeId", DoorAdminWebProtocol.authorizeChallengeIdValue(challengeId))
                .put("action", action)
                .put("signature", signature);
    }

    // Only status reads also accept the staged certificate; mutations require the active one.
    static String[] certificatePinsFor(
            Action action,
            String activeCertificateSha256,
            String stagedCertificateSha256
    ) {
        return action == Action.STATUS
                ? DoorTlsPinSet.activeAndStaged(
                        activeCertificateSha256,
                        stagedCertificateSha256
                )
                : DoorTlsPinSet.activeAndStaged(activeCertificateSha256, "");
    }

    private static JSONObject request(
            DoorLocalHttpsClient.WifiSession wifiSession,
            String baseUrl,
            String[] pins,
            String path,
            JSONObject body
    ) throws Exception {
        // Posts the JSON body over the Wi-Fi session with the given pins and returns only the
        // parsed JSON reply.
        return DoorLocalHttpsClient.post(
                wifiSession,
                baseUrl,
                pins,
                path,
                body,
                null,
                true,
                3500,
                5000
        ).json;
    }

    /**
     * A cancelled or expired operation gives ADMIN_WEB_WRITE_UNCONFIRMED once the write started
     * and LOCAL_HTTPS_OPERATION_TIMEOUT before; only then is the caller's supplier, which may be
     * null, checked.
     */
    private static void requireActive(Operation operation, BooleanSupplier cancellationRequested) {
        if (operation.isCancelledOrExpired()) {
            throw new IllegalStateException(operation.writeStarted()
                    ? "ADMIN_WEB_WRITE_UNCONFIRMED"
                    : "LOCAL_HTTPS_OPERATION_TIMEOUT");
        }
        if (cancellationRequested != null && cancellationRequested.getAsBoolean()) {
            throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
        }
    }

    /**
     * A null message maps to ADMIN_AUTHORIZATION_FAILED, so the failure callback always gets a
     * non-null code.
     */
    private static String code(Exception exception) {
        return exception.getMessage() == null
                ? "ADMIN_AUTHORIZATION_FAILED"
                : exception.getMessage();
    }

    /**
     * A rejection reported by the door in its authorize response, as opposed to a transport failure.
     */
    private static final class TrustedBusinessFailure extends IllegalStateException {
        /**
         * The message is the door's code, which code() passes to the failure callback;
         * authorizeWithEndpointRecovery checks for this type when asking whether to reconcile.
         */
        TrustedBusinessFailure(String code) {
            super(code);
        }
    }
}
