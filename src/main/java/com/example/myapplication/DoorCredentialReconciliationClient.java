/*
 * Asks the door's local HTTPS endpoint whether the stored member credential is active, suspended
 * or revoked, and lets only one such check run at a time across threads. A caller captures a Scope
 * for the current credential and passes it to reconcile. reconcile either reuses a result that
 * finished for the same credential within the reuse window, or waits for the running check, or
 * claims the slot and runs its own. Each request carries a fresh random nonce. It is retried at
 * most once after an accepted rate-limit reply and at most once after pinned-endpoint recovery.
 * parseResponse requires the reply to echo the door, credential and nonce. The in-flight flag, its
 * scope and the last result are static state guarded by RECONCILIATION_LOCK.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

final class DoorCredentialReconciliationClient {

    static final String PATH = "/api/v1/member-credentials/reconcile";

    static boolean shouldReconcile(String code) {
        // Exact, case-sensitive match on the three codes; null or any other code gives false.
        return "MEMBER_REQUIRED".equals(code) || "MEMBER_SESSION_REQUIRED".equals(code) ||
                "MEMBER_SESSION_EXPIRED".equals(code);
    }

    enum Status {
        ACTIVE,
        SUSPENDED,
        REVOKED
    }

    static Scope capture(Context context) {
        return DoorLocalCredentials.reconciliationScope(context);
    }

    /**
     * Captures the scope at call time; a caller that later needs the same credential, such as for
     * clearVerifiedRevocation, should capture the Scope itself and pass it to the two-argument
     * form.
     */
    static Status reconcile(Context context) throws Exception {
        return reconcile(context, capture(context));
    }

    static Status reconcile(Context context, Scope scope) throws Exception {
        if (scope == null || !scope.stillCurrent(context)) {
            throw new IllegalStateException("CREDENTIAL_CHANGED");
        }
        // Only one reconciliation runs at a time; waiters reuse a fresh result for the same credential.
        synchronized (RECONCILIATION_LOCK) {
            // A result finished moments ago for this credential is returned, or its failure
            // rethrown, without any network call.
            RecentResult reusable = reusableResultLocked(scope);
            if (reusable != null) return reusableOrThrow(reusable);
            // The condition is rechecked after every wakeup because notifyAll wakes every waiter,
            // and each must look for a reusable result before claiming the slot.
            while (reconciliationInFlight) {
                try {
                    RECONCILIATION_LOCK.wait();
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag so callers up the stack still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("CREDENTIAL_RECONCILIATION_INTERRUPTED");
                }
                // The stored credential may have been replaced while this thread waited.
                if (!scope.stillCurrent(context)) {
                    throw new IllegalStateException("CREDENTIAL_CHANGED");
                }
                reusable = reusableResultLocked(scope);
                if (reusable != null) return reusableOrThrow(reusable);
            }
            // Claiming the slot and recording its scope happen under the lock, so
            // finishReconciliation knows which credential the outcome belongs to.
            reconciliationInFlight = true;
            reconciliationScope = scope;
        }
        // The network work runs after the lock is released, so waiting threads sit in wait()
        // rather than being blocked out of the monitor.
        try {
            Status status = reconcileWithOneRateLimitRetry(context, scope);
            finishReconciliation(scope, status, null);
            return status;
        } catch (Exception exception) {
            // Failures are recorded as codes so waiters that reuse the result get the same
            // failure; the original exception is still rethrown to this caller.
            finishReconciliation(scope, null, DoorLocalNetworkPolicy.failureCode(exception));
            throw exception;
        }
    }

    /**
     * The loop ends only by returning a status or throwing; each recovery kind is used at most
     * once. For example, a first 429 with retryAfterMs 1500 sleeps 1.5 s and tries again, and a
     * second 429 throws CREDENTIAL_RECONCILE_RATE_LIMITED. An IllegalStateException thrown inside
     * the first catch is not caught by the second.
     */
    private static Status reconcileWithOneRateLimitRetry(
            Context context,
            Scope scope
    ) throws Exception {
        boolean retried = false;
        boolean endpointRecovered = false;
        while (true) {
            try {
                return reconcileOnce(context, scope);
            } catch (RateLimitException exception) {
                if (retried || !scope.stillCurrent(context)) {
                    throw new IllegalStateException(retried ?
                            "CREDENTIAL_RECONCILE_RATE_LIMITED" : "CREDENTIAL_CHANGED");
                }
                retried = true;
                try {
                    Thread.sleep(exception.retryAfterMs);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("CREDENTIAL_RECONCILIATION_INTERRUPTED");
                }
                if (!scope.stillCurrent(context)) {
                    throw new IllegalStateException("CREDENTIAL_CHANGED");
                }
            } catch (Exception exception) {
                // Endpoint recovery is tried only once, only while the credential is still
                // current, and only for failures the recovery policy accepts.
                if (endpointRecovered || !scope.stillCurrent(context) ||
                        !DoorPinnedEndpointRecoveryPolicy.shouldRecover(exception)) {
                    throw exception;
                }
                endpointRecovered = true;
                // After recovery the loop sends a new request; the retried flag is kept, so a
                // rate-limit retry already used is not granted again.
                recoverPinnedEndpoint(context, scope);
            }
        }
    }

    private static void recoverPinnedEndpoint(
            Context context,
            Scope scope
    ) throws Exception {
        DoorLocalHttpsClient.WifiSession wifi =
                DoorLocalHttpsClient.openWifiSession(context);
        DoorLocalCredentials.EndpointScope endpointScope =
                DoorLocalCredentials.endpointScope(context);
        // The cancellation check makes recovery stop once the stored credential no longer matches
        // this scope.
        DoorAuthenticatedEndpointRecovery.recover(
                context,
                wifi,
                endpointScope,
                () -> !scope.stillCurrent(context),
                null
        );
        // Recovery may take long enough for the credential to change, so it is checked again
        // before the next request.
        if (!scope.stillCurrent(context)) {
            throw new IllegalStateException("CREDENTIAL_CHANGED");
        }
    }

    private static Status reconcileOnce(Context context, Scope scope) throws Exception {
        // A new 16-byte nonce is generated for every attempt, so a reply to an earlier request
        // fails the echo check in parseResponse.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String requestNonce = DoorLocalCredentials.toHex(nonce);
        DoorLocalHttpsClient.WifiSession wifi =
                DoorLocalHttpsClient.openWifiSession(context);
        DoorLocalHttpsClient.JsonResponse httpResponse =
                DoorLocalHttpsClient.requestCredentialReconciliation(
                        wifi,
                        DoorLocalCredentials.httpsBaseUrl(context),
                        DoorLocalCredentials.httpsCertificateSha256Pins(context),
                        new JSONObject()
                                .put("doorUuid", scope.doorUuid)
                                .put("credentialId", scope.credentialId)
                                .put("requestNonce", requestNonce),
                        CONNECT_TIMEOUT_MS,
                        READ_TIMEOUT_MS
                );
        if (httpResponse.httpStatus >= 200 && httpResponse.httpStatus < 300) {
            // The credential may have changed during the request, and a status must not be
            // reported for a replaced credential.
            if (!scope.stillCurrent(context)) {
                throw new IllegalStateException("CREDENTIAL_CHANGED");
            }
            return parseResponse(httpResponse.json, scope.doorUuid, scope.credentialId, requestNonce);
        }
        // A non-2xx reply becomes a retry signal only when acceptedRateLimitRetryMillis approves
        // its delay.
        long retryAfterMs =
                acceptedRateLimitRetryMillis(httpResponse.httpStatus, httpResponse.json);
        if (retryAfterMs > 0L) {
            throw new RateLimitException(retryAfterMs);
        }
        // Otherwise the server's code is used, or HTTP_ plus the status, such as HTTP_403 for a
        // reply without a code.
        throw new IllegalStateException(httpResponse.json.optString(
                "code",
                "HTTP_" + httpResponse.httpStatus
        ));
    }

    /**
     * Example: 429 with code CREDENTIAL_RECONCILE_RATE_LIMITED and retryAfterMs 1500 gives 1500. A
     * delay of 3000, over the 2000 cap, or a missing or zero delay gives 0. reconcileOnce then
     * throws the server's code instead of retrying.
     */
    static long acceptedRateLimitRetryMillis(int httpStatus, JSONObject response) {
        if (httpStatus != 429 || response == null ||
                !"CREDENTIAL_RECONCILE_RATE_LIMITED".equals(response.optString("code", ""))) {
            return 0L;
        }
        long retryAfterMs = response.optLong("retryAfterMs", 0L);
        return retryAfterMs > 0L && retryAfterMs <= MAX_RATE_LIMIT_RETRY_MS ?
                retryAfterMs : 0L;
    }

    /**
     * Must be called holding RECONCILIATION_LOCK. A cached result for a different credential is
     * dropped. An expired one for the same credential is kept until finishReconciliation replaces
     * it.
     */
    private static RecentResult reusableResultLocked(Scope scope) {
        if (recentResult != null && recentResult.isReusableFor(scope)) {
            return recentResult;
        }
        if (recentResult != null && !recentResult.scope.sameCredential(scope)) {
            recentResult = null;
        }
        return null;
    }

    private static Status reusableOrThrow(RecentResult result) {
        // A cached failure is replayed as the same code to every caller that reuses it.
        if (result.failureCode != null) {
            throw new IllegalStateException(result.failureCode);
        }
        return result.status;
    }

    private static void finishReconciliation(Scope scope, Status status, String failureCode) {
        synchronized (RECONCILIATION_LOCK) {
            // Rate-limit failures are not cached so the next caller may try again.
            if (reconciliationScope != null && reconciliationScope.sameCredential(scope)) {
                recentResult = "CREDENTIAL_RECONCILE_RATE_LIMITED".equals(failureCode) ?
                        null : new RecentResult(scope, status, failureCode);
            }
            // Releasing the slot and waking all waiters must happen together, or waiters could
            // sleep forever with no check in flight.
            reconciliationInFlight = false;
            reconciliationScope = null;
            RECONCILIATION_LOCK.notifyAll();
        }
    }

    static Status parseResponse(
            JSONObject response,
            String expectedDoorUuid,
            String expectedCredentialId,
            String expectedRequestNonce
    ) {
        // A missing reply or one without ok set to true is rejected before any field is compared.
        if (response == null || !response.optBoolean("ok", false)) {
            throw new IllegalStateException("CREDENTIAL_RECONCILIATION_RESPONSE_INVALID");
        }
        // Echoes are compared ignoring case because Scope keeps the ids uppercase, while the
        // server may return lowercase hex.
        if (!expectedDoorUuid.equalsIgnoreCase(response.optString("doorUuid", "")) ||
                !expectedCredentialId.equalsIgnoreCase(response.optString("credentialId", "")) ||
                !expectedRequestNonce.equalsIgnoreCase(response.optString("requestNonce", ""))) {
            throw new IllegalStateException("CREDENTIAL_RECONCILIATION_RESPONSE_INVALID");
        }
        String status = response.optString("status", "");
        // Only these three exact lowercase values map to a Status; anything else, including an
        // empty status, is invalid.
        if ("active".equals(status)) return Status.ACTIVE;
        if ("suspended".equals(status)) return Status.SUSPENDED;
        if ("revoked".equals(status)) return Status.REVOKED;
        throw new IllegalStateException("CREDENTIAL_RECONCILIATION_RESPONSE_INVALID");
    }

    static boolean clearVerifiedRevocation(Context context, Scope scope) {
        // Clears only while the scope still matches the stored credential, so a credential stored
        // after the revocation was verified is not wiped; returns false when nothing was cleared.
        if (scope == null || !scope.stillCurrent(context)) return false;
        DoorLocalCredentials.clear(context);
        DoorSelfRevocationState.clearIfCredential(context, scope.credentialId);
        return true;
    }

    /**
     * Identifies one stored credential by door, credential id and key alias, validated on
     * construction.
     */
    static final class Scope {
        private final String doorUuid;
        private final String credentialId;
        private final String keyAlias;

        Scope(String doorUuid, String credentialId, String keyAlias) {
            if (!DoorLocalCredentials.isHex(doorUuid, 16) ||
                    !DoorLocalCredentials.isHex(
                            credentialId,
                            16
                    ) || keyAlias == null || keyAlias.isEmpty()) {
                throw new IllegalArgumentException("CREDENTIAL_RECONCILIATION_SCOPE_INVALID");
            }
            // Uppercasing with the root locale lets sameCredential use plain equals on ids however
            // they were cased on input.
            this.doorUuid = doorUuid.toUpperCase(Locale.ROOT);
            this.credentialId = credentialId.toUpperCase(Locale.ROOT);
            this.keyAlias = keyAlias;
        }

        boolean stillCurrent(Context context) {
            return DoorLocalCredentials.matchesCurrentCredential(
                    context,
                    doorUuid,
                    credentialId,
                    keyAlias
            );
        }

        /**
         * All three fields must match; keyAlias is compared case-sensitively.
         */
        boolean sameCredential(Scope other) {
            return other != null && doorUuid.equals(other.doorUuid) &&
                    credentialId.equals(other.credentialId) && keyAlias.equals(other.keyAlias);
        }
    }

    private static final class RecentResult {
        final Scope scope;
        final Status status;
        final String failureCode;
        final long completedAtElapsedMs;

        RecentResult(Scope scope, Status status, String failureCode) {
            this.scope = scope;
            this.status = status;
            this.failureCode = failureCode;
            // elapsedRealtime is monotonic, so wall-clock changes do not stretch or shorten the
            // reuse window.
            completedAtElapsedMs = SystemClock.elapsedRealtime();
        }

        boolean isReusableFor(Scope requested) {
            // Example: completed at 10000 ms, a request at 11100 reuses it (difference 1100), one
            // at 11101 does not.
            return scope.sameCredential(requested) &&
                    SystemClock.elapsedRealtime() - completedAtElapsedMs <=
                            REUSE_WINDOW_MS;
        }
    }

    /**
     * Internal signal only; reconcileWithOneRateLimitRetry always converts it to an
     * IllegalStateException, so it never leaves this class.
     */
    private static final class RateLimitException extends Exception {
        final long retryAfterMs;

        RateLimitException(long retryAfterMs) {
            this.retryAfterMs = retryAfterMs;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 3500;
    private static final int READ_TIMEOUT_MS = 7000;
    /**
     * How long, in milliseconds, a finished result may be handed to callers for the same
     * credential.
     */
    private static final long REUSE_WINDOW_MS = 1_100L;
    /**
     * Server-requested delays above this are not waited for.
     */
    private static final long MAX_RATE_LIMIT_RETRY_MS = 2_000L;
    private static final Object RECONCILIATION_LOCK = new Object();
    /**
     * True from the moment a caller claims the slot until finishReconciliation releases it.
     */
    private static boolean reconciliationInFlight = false;
    private static Scope reconciliationScope = null;
    private static RecentResult recentResult = null;

    private DoorCredentialReconciliationClient() {
    }
}
