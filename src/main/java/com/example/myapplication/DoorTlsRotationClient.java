/*
 * Drives the door's TLS certificate rotation from the admin app by combining the server's rotation
 * status with the device's locally stored pins. Each public operation authorizes a fresh admin
 * session and reads the status endpoint, then stages, acknowledges, activates, confirms or cancels
 * while keeping the local staged pin in step. A pin is stored before this device signs an
 * acknowledgement, promoted after the server confirms the candidate or reports it as active, and
 * discarded on rollback, cancellation or an abandoned rotation. Server refusals surface as
 * IllegalStateException carrying the server's code or a fixed fallback code, and Status validates
 * each response before any decision is made.
 */
package com.example.myapplication;

import android.content.Context;

import androidx.annotation.NonNull;

import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

final class DoorTlsRotationClient {
    private DoorTlsRotationClient() {
    }

    /**
     * Reconciling may also sign and send this device's acknowledgement when the server is in the
     * staged phase.
     */
    static Status synchronize(@NonNull Context context) throws Exception {
        DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
        Status status = status(session);
        return reconcileLocalPins(context, session, status);
    }

    /**
     * Read-only: fetches and validates status without touching local pins or sending anything.
     */
    static Status inspect(@NonNull Context context) throws Exception {
        DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
        return status(session);
    }

    static Status stageAndAcknowledge(@NonNull Context context) throws Exception {
        DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
        Status status = status(session);
        // Only an idle server gets a stage request; any other phase goes straight to the staged
        // check below, so repeating this call for an already staged rotation just acknowledges
        // again.
        if ("idle".equals(status.phase)) {
            JSONObject response = session.request("POST", "/api/v1/app-admin/tls-rotation/stage",
                    new JSONObject().put("clientRequestId", randomRequestId()));
            if (!response.optBoolean("ok", false)) throw new IllegalStateException(
                    response.optString("code", "TLS_ROTATION_STAGE_FAILED"));
            // Re-read because the stage response is only checked for ok; the rotation id,
            // generation and staged pin come from this new status.
            status = status(session);
        }
        // Activating, candidate_boot and rolled_back are rejected here even though staged() is
        // true for them.
        if (!"staged".equals(status.phase)) throw new IllegalStateException("TLS_ROTATION_NOT_STAGEABLE");
        // The staged pin is stored locally before signing, so the pin this device acknowledges is
        // already recorded once the server accepts the acknowledgement.
        ensureLocalStage(context, status);
        JSONObject response = acknowledge(session, context, status);
        if (!response.optBoolean("ok", false)) throw new IllegalStateException(
                response.optString("code", "TLS_ROTATION_ACK_FAILED"));
        return status(session);
    }

    static Status activate(@NonNull Context context) throws Exception {
        DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
        // Reconciliation runs first so that in the staged phase this device's own acknowledgement
        // is sent and the re-read status reflects it before the quorum check.
        Status status = reconcileLocalPins(context, session, status(session));
        // quorumComplete needs an exact match: 3 required with 3 acknowledged passes, 2 of 3
        // fails.
        if (!"staged".equals(status.phase) || !status.quorumComplete()) {
            throw new IllegalStateException("TLS_ROTATION_ACK_REQUIRED");
        }
        JSONObject response = session.request("POST", "/api/v1/app-admin/tls-rotation/activate",
                new JSONObject().put("rotationId", status.rotationId));
        if (!response.optBoolean("ok", false)) throw new IllegalStateException(
                response.optString("code", "TLS_ROTATION_ACTIVATION_FAILED"));
        // Returns a locally built Status instead of re-reading, with phase activating,
        // storageHealthy true and candidateRuntime false; the other values are copied from the
        // pre-activation status.
        return new Status("activating", status.generation, status.activeCertificateSha256,
                status.stagedCertificateSha256, status.rotationId, status.requiredAcknowledgements,
                status.acknowledgedAdministrators, true, false);
    }

    static Status confirmCandidate(@NonNull Context context) throws Exception {
        DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
        Status status = status(session);
        // Outside candidate_boot there is nothing to confirm, so this only reconciles local pins
        // with whatever phase the server reports.
        if (!"candidate_boot".equals(status.phase)) {
            return reconcileLocalPins(context, session, status);
        }
        ensureLocalStage(context, status);
        // In candidate_boot the server must already report the staged certificate as active;
        // ensureLocalStage tolerated a device pin differing from the active one only in that case.
        if (!status.activeCertificateSha256.equals(status.stagedCertificateSha256)) {
            throw new IllegalStateException("TLS_ROTATION_CANDIDATE_PIN_MISMATCH");
        }
        JSONObject response = session.request("POST", "/api/v1/app-admin/tls-rotation/confirm",
                new JSONObject().put("rotationId", status.rotationId));
        if (!response.optBoolean("ok", false)) throw new IllegalStateException(
                response.optString("code", "TLS_ROTATION_CONFIRMATION_INVALID"));
        // Promotion happens only after the server accepted the confirmation, so a rejected confirm
        // leaves the staged pin in place.
        DoorLocalCredentials.promoteStagedPinnedCertificate(context, status.rotationId);
        return status(session);
    }

    static Status cancel(@NonNull Context context) throws Exception {
        DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
        Status status = status(session);
        // Idle and unlisted phases have nothing staged, so the status is returned without any
        // request.
        if (!status.staged()) return status;
        JSONObject response = session.request("DELETE", "/api/v1/app-admin/tls-rotation/current",
                new JSONObject().put("rotationId", status.rotationId));
        if (!response.optBoolean("ok", false)) throw new IllegalStateException(
                response.optString("code", "TLS_ROTATION_TOO_LATE_TO_CANCEL"));
        // The local discard follows the successful delete; if the server refuses, the exception
        // leaves the local staged pin untouched.
        DoorLocalCredentials.discardStagedPinnedCertificate(context, status.rotationId);
        return status(session);
    }

    private static Status reconcileLocalPins(@NonNull Context context,
                                             @NonNull DoorAppAdminClient.Session session,
                                             @NonNull Status status) throws Exception {
        // Only the idle branch uses this; the other branches act on the server's rotation id.
        String localRotation = DoorLocalCredentials.stagedRotationId(context);
        // Checked before staged() because staged() is also true for rolled_back; the local
        // candidate is dropped and no acknowledgement is sent.
        if ("rolled_back".equals(status.phase)) {
            DoorLocalCredentials.discardStagedPinnedCertificate(context, status.rotationId);
        } else if ("idle".equals(status.phase)) {
            if (!localRotation.isEmpty()) {
                String localPin = DoorLocalCredentials.stagedCertificateSha256(context);
                // Idle with a leftover local stage means the rotation ended: if the server's
                // active pin equals the locally staged pin the rotation completed and the pin is
                // promoted, otherwise the stage is discarded.
                if (status.activeCertificateSha256.equals(DoorTlsPinSet.normalize(localPin))) {
                    DoorLocalCredentials.promoteStagedPinnedCertificate(context, localRotation);
                } else {
                    DoorLocalCredentials.discardStagedPinnedCertificate(context, localRotation);
                }
            }
            return status;
        } else if (status.staged()) {
            ensureLocalStage(context, status);
            if ("staged".equals(status.phase)) {
                JSONObject response = acknowledge(session, context, status);
                if (!response.optBoolean("ok", false)) throw new IllegalStateException(
                        response.optString("code", "TLS_ROTATION_ACK_FAILED"));
                return status(session);
            }
        }
        // rolled_back, activating, candidate_boot and unlisted phases such as failed return the
        // status as read.
        return status;
    }

    private static void ensureLocalStage(@NonNull Context context, @NonNull Status status) {
        // Rejects non-staged phases; the id and pin checks repeat what the Status constructor
        // already enforces for staged phases.
        if (!status.staged() || status.rotationId.isEmpty() || status.stagedCertificateSha256.isEmpty()) {
            throw new IllegalStateException("TLS_ROTATION_STAGE_INVALID");
        }
        String active = DoorTlsPinSet.normalize(DoorLocalCredentials.httpsCertificateSha256(context));
        // The device's current HTTPS pin must equal the server's active pin, except in
        // candidate_boot when the server already reports the staged pin as active and the device
        // may still hold the old one.
        if (!active.equals(status.activeCertificateSha256)
                && !("candidate_boot".equals(status.phase)
                && status.activeCertificateSha256.equals(status.stagedCertificateSha256))) {
            throw new IllegalStateException("TLS_ROTATION_ACTIVE_PIN_MISMATCH");
        }
        String existingRotation = DoorLocalCredentials.stagedRotationId(context);
        String existingPin = DoorLocalCredentials.stagedCertificateSha256(context);
        // The same rotation with the same pin is already stored, so repeated calls write nothing.
        if (status.rotationId.equals(existingRotation)
                && status.stagedCertificateSha256.equals(DoorTlsPinSet.normalize(existingPin))) {
            return;
        }
        // A different stored rotation, or the same rotation id with a different pin, is never
        // overwritten.
        if (!existingRotation.isEmpty()) {
            throw new IllegalStateException("TLS_ROTATION_LOCAL_STAGE_CONFLICT");
        }
        DoorLocalCredentials.stagePinnedCertificate(
                context, status.rotationId, status.stagedCertificateSha256);
    }

    private static Status status(@NonNull DoorAppAdminClient.Session session) throws Exception {
        return Status.fromJson(session.request("GET", "/api/v1/app-admin/tls-rotation/status", null));
    }

    private static JSONObject acknowledge(@NonNull DoorAppAdminClient.Session session,
                                          @NonNull Context context,
                                          @NonNull Status status) throws Exception {
        // The signed transcript binds this device's identity to the generation, rotation id and
        // staged certificate hash, the last two converted from hex to raw bytes; the signature is
        // sent as hex along with the rotation id and generation.
        byte[] transcript = DoorAppAdminProtocol.buildTlsRotationAcknowledgementTranscript(
                DoorLocalCredentials.doorUuid(context),
                DoorLocalCredentials.memberId(context),
                DoorLocalCredentials.credentialId(context),
                status.generation,
                DoorLocalCredentials.fromHex(status.rotationId),
                DoorLocalCredentials.fromHex(status.stagedCertificateSha256));
        return session.request("POST", "/api/v1/app-admin/tls-rotation/ack",
                new JSONObject()
                        .put("rotationId", status.rotationId)
                        .put("generation", status.generation)
                        .put("signature", DoorLocalCredentials.toHex(
                                DoorLocalCredentials.sign(context, transcript))));
    }

    private static String randomRequestId() {
        // Sixteen bytes from SecureRandom, hex-encoded, become the clientRequestId of the stage
        // request.
        byte[] value = new byte[16];
        new SecureRandom().nextBytes(value);
        return DoorLocalCredentials.toHex(value);
    }

    private static long nonNegative(long value) {
        // Clamps a negative generation to 0, which the Status constructor then rejects for any
        // staged phase.
        return Math.max(0L, value);
    }

    /**
     * Immutable, validated snapshot of the status response; construction fails for unhealthy
     * storage, an empty active pin, or a staged phase lacking a rotation id, a staged pin or a
     * positive generation.
     */
    static final class Status {
        final String phase;
        final long generation;
        final String activeCertificateSha256;
        final String stagedCertificateSha256;
        final String rotationId;
        final int requiredAcknowledgements;
        final int acknowledgedAdministrators;
        final boolean storageHealthy;
        final boolean candidateRuntime;

        Status(String phase, long generation, String active, String staged, String rotationId,
               int requiredAcknowledgements, int acknowledgedAdministrators,
               boolean storageHealthy, boolean candidateRuntime) {
            this.phase = phase;
            this.generation = generation;
            // Pins pass through DoorTlsPinSet.normalize here, and the local values are normalized
            // at each comparison in this class, so both sides always match in form.
            this.activeCertificateSha256 = DoorTlsPinSet.normalize(active);
            this.stagedCertificateSha256 = DoorTlsPinSet.normalize(staged);
            this.rotationId = normalizeRotationId(rotationId);
            // Negative counts become 0, which makes quorumComplete false.
            this.requiredAcknowledgements = Math.max(0, requiredAcknowledgements);
            this.acknowledgedAdministrators = Math.max(0, acknowledgedAdministrators);
            this.storageHealthy = storageHealthy;
            this.candidateRuntime = candidateRuntime;
            if (!this.storageHealthy || this.activeCertificateSha256.isEmpty()) {
                throw new IllegalArgumentException("TLS_ROTATION_STATUS_INVALID");
            }
            if (this.staged()
                    && (this.rotationId.isEmpty()
                    || this.stagedCertificateSha256.isEmpty()
                    || this.generation <= 0)) {
                throw new IllegalArgumentException("TLS_ROTATION_STATUS_INVALID");
            }
        }

        /**
         * True for each phase in which a rotation id and staged pin must exist, rolled_back
         * included.
         */
        boolean staged() {
            return "staged".equals(this.phase)
                    || "activating".equals(this.phase)
                    || "candidate_boot".equals(this.phase)
                    || "rolled_back".equals(this.phase);
        }

        boolean quorumComplete() {
            return this.requiredAcknowledgements > 0
                    && this.acknowledgedAdministrators == this.requiredAcknowledgements;
        }

        private static String normalizeRotationId(String value) {
            // Accepts exactly 32 hex digits in either case and upper-cases them; anything else
            // becomes an empty string, which fails validation in staged phases.
            return value != null && value.matches("(?i)[0-9a-f]{32}")
                    ? value.toUpperCase(Locale.ROOT)
                    : "";
        }

        static Status fromJson(JSONObject response) {
            // A response without an ok field is treated as a status body; only an explicit false
            // ok is an error.
            if (response == null || (response.has("ok") && !response.optBoolean("ok", false))) {
                throw new IllegalStateException(response == null ? "TLS_ROTATION_STATUS_INVALID"
                        : response.optString("code", "TLS_ROTATION_STATUS_INVALID"));
            }
            // A missing storageHealthy defaults to false and always fails construction; a missing
            // phase becomes failed, which no branch here treats as idle or staged.
            return new Status(
                    response.optString("phase", "failed"),
                    nonNegative(response.optLong("generation", 0)),
                    response.optString("activeCertificateSha256", ""),
                    response.optString("stagedCertificateSha256", ""),
                    response.optString("rotationId", ""),
                    response.optInt("requiredAcknowledgements", 0),
                    response.optInt("acknowledgedAdministrators", 0),
                    response.optBoolean("storageHealthy", false),
                    response.optBoolean("candidateRuntime", false));
        }
    }
}
