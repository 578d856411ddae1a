/*
 * Drives a door firmware update on one background thread: authorize, re-inspect the chosen file
 * and require it to match an earlier inspection, require a strict sequence upgrade, prepare an
 * update session, poll until ready, stream the image, then poll until the door restarts and
 * reports the new version. An Operation carries the cancel flag, the current callback and the
 * session and prepare results between the caller's thread and the worker. Cancellation is checked
 * between steps, per upload chunk and on each poll. Every stage, progress, success and failure
 * event is posted to the main looper, and failures are reported as an error-code string taken from
 * the exception message.
 */
package com.example.myapplication;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Coordinates a firmware update of the door through the app-admin API.
 */
final class DoorFirmwareUpdateClient {
    private DoorFirmwareUpdateClient() {}

    /**
     * Listed in the order executeInstall publishes them; inspectDevice publishes only AUTHORIZING
     * before its result.
     */
    enum Stage {
        AUTHORIZING,
        PREPARING,
        READY,
        UPLOADING,
        VERIFYING,
        WAITING_FOR_REBOOT,
        REAUTHORIZING,
        COMPLETE
    }

    /**
     * Every method is invoked on the main thread through postToMain, never on the worker thread.
     */
    interface Callback {
        void onStage(Stage stage, Status status);

        void onProgress(long sent, long total);

        void onSuccess(Status status);

        void onFailure(String errorCode);
    }

    /**
     * Built by parseStatus, so numeric fields are never negative, percent is within 0–100 and
     * missing text fields are empty strings.
     */
    static final class Status {
        final String phase;
        final long receivedSize;
        final long imageSize;
        final int percent;
        final String runningVersion;
        final long runningSequence;
        final String targetVersion;
        final long targetSequence;
        final long highestAcceptedSequence;
        final long pendingSequence;
        final long maximumImageSize;
        final boolean storageHealthy;
        final boolean appOtaActive;
        final String errorCode;

        Status(String phase, long receivedSize, long imageSize, int percent,
               String runningVersion, long runningSequence, String targetVersion, long targetSequence,
               long highestAcceptedSequence, long pendingSequence, long maximumImageSize,
               boolean storageHealthy, boolean appOtaActive, String errorCode) {
            this.phase = phase;
            this.receivedSize = receivedSize;
            this.imageSize = imageSize;
            this.percent = percent;
            this.runningVersion = runningVersion;
            this.runningSequence = runningSequence;
            this.targetVersion = targetVersion;
            this.targetSequence = targetSequence;
            this.highestAcceptedSequence = highestAcceptedSequence;
            this.pendingSequence = pendingSequence;
            this.maximumImageSize = maximumImageSize;
            this.storageHealthy = storageHealthy;
            this.appOtaActive = appOtaActive;
            this.errorCode = errorCode;
        }
    }

    /**
     * Fields are volatile or atomic because the worker writes them while the caller and the cancel
     * task read them on other threads.
     */
    static final class Operation {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private volatile Callback callback;
        private volatile DoorAppAdminClient.Session session;
        private volatile Prepared prepared;

        void cancel() {
            cancelled.set(true);
        }

        boolean cancelled() {
            return cancelled.get();
        }

        /**
         * Called first with a null prepared right after authorization, so a cancel before prepare
         * succeeds sends no DELETE.
         */
        void bind(DoorAppAdminClient.Session session, Prepared prepared) {
            this.session = session;
            this.prepared = prepared;
        }

        /**
         * Replacing the callback redirects all later events; events already posted still go to the
         * previous callback.
         */
        void attach(Callback callback) {
            this.callback = callback;
        }
    }

    /**
     * Holds the update session and operation id from prepare, already validated as hex and
     * uppercased.
     */
    static final class Prepared {
        final String otaSession;
        final String operationId;
        final Status status;

        Prepared(String otaSession, String operationId, Status status) {
            this.otaSession = otaSession;
            this.operationId = operationId;
            this.status = status;
        }
    }

    /**
     * With a 500 ms sleep per round the prepare wait makes at most about 40 status polls; the
     * reboot wait makes at most about 60 rounds at 1500 ms.
     */
    private static final long PREPARE_WAIT_TIMEOUT_MS = 20L * 1000L;
    private static final long PREPARE_POLL_INTERVAL_MS = 500L;
    private static final long REBOOT_WAIT_TIMEOUT_MS = 90L * 1000L;
    private static final long REBOOT_POLL_INTERVAL_MS = 1500L;
    /**
     * One thread serializes everything: a second install or an inspectDevice waits until the
     * running task finishes.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reads the door's update status without an update session header and delivers it through
     * onSuccess.
     */
    static void inspectDevice(Context context, Callback callback) {
        EXECUTOR.execute(() -> {
            try {
                publishStage(callback, Stage.AUTHORIZING, null);
                DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
                Status status = requestStatus(session, null, null);
                publishSuccess(callback, status);
            } catch (Exception e) {
                publishFailure(callback, code(e));
            }
        });
    }

    /**
     * The callback is attached before the task is queued so the first AUTHORIZING event has a
     * receiver; the caller gets the handle immediately.
     */
    static Operation install(Context context, Uri firmwareUri, DoorFirmwareImage.Inspection expected,
                             Callback callback) {
        Operation operation = new Operation();
        operation.attach(callback);
        Context appContext = context == null ? null : context.getApplicationContext();
        EXECUTOR.execute(() -> executeInstall(appContext, firmwareUri, expected, operation));
        return operation;
    }

    static void attach(Operation operation, Callback callback) {
        if (operation != null) {
            operation.attach(callback);
        }
    }

    /**
     * Requires the image sequence to exceed both running and highest accepted sequence, no pending
     * sequence, no active update, and a size within the limit when one is reported; sequence 5
     * against running 4 and highest 4 passes, but 4 against highest 4 fails.
     */
    static boolean isStrictUpgrade(DoorFirmwareImage.Inspection image, Status status) {
        return image != null
                && status != null
                && image.sequence > status.runningSequence
                && image.sequence > status.highestAcceptedSequence
                && status.pendingSequence <= 0
                && !status.appOtaActive
                && (status.maximumImageSize <= 0 || image.size <= status.maximumImageSize);
    }

    /**
     * A null response is treated as an empty object, giving phase "idle" and zero values.
     */
    static Status parseStatus(JSONObject response) {
        JSONObject json = response == null ? new JSONObject() : response;
        String phase = json.optString("phase", "idle");
        long received = nonNegative(json.optLong("receivedSize", 0));
        long total = nonNegative(json.optLong("imageSize", 0));
        int percent;
        // progressPercent wins over percent; without either, percent is derived, for example 512
        // of 2048 bytes gives 25.
        if (json.has("progressPercent")) {
            percent = json.optInt("progressPercent", 0);
        } else if (json.has("percent")) {
            percent = json.optInt("percent", 0);
        } else {
            percent = total > 0 ? (int) Math.min(100, received * 100 / total) : 0;
        }
        return new Status(
                phase,
                received,
                total,
                Math.max(0, Math.min(100, percent)),
                json.optString("runningVersion", ""),
                nonNegative(json.optLong("runningSequence", json.optLong("secureVersion", 0))),
                json.optString("targetVersion", ""),
                nonNegative(json.optLong("targetSequence", 0)),
                nonNegative(json.optLong("highestAcceptedSequence", 0)),
                nonNegative(json.optLong("pendingSequence", 0)),
                nonNegative(json.optLong("maximumImageSize", 0)),
                json.optBoolean("storageHealthy", true),
                json.optBoolean("appOtaActive", false),
                json.optString("failureCode", json.optString("code", json.optString("errorCode", ""))));
    }

    /**
     * The flag is set at once so the worker stops at its next check; the DELETE task is queued
     * behind the running install on the single thread, so it runs only after that task has exited.
     */
    static void cancel(Operation operation) {
        if (operation == null) {
            return;
        }
        operation.cancel();
        EXECUTOR.execute(() -> {
            DoorAppAdminClient.Session session = operation.session;
            Prepared prepared = operation.prepared;
            // Sends the DELETE only when prepare succeeded; any failure of the request is ignored.
            if (session != null && prepared != null) {
                try {
                    Map<String, String> headers = new LinkedHashMap<>();
                    headers.put("X-Refu-Ota-Session", prepared.otaSession);
                    headers.put("X-Refu-Ota-Operation", prepared.operationId);
                    session.request("DELETE", "/api/v1/app-admin/ota/current", null, headers);
                } catch (Exception ignored) {
                    // Best-effort cleanup.
                }
            }
        });
    }

    private static void executeInstall(Context context, Uri firmwareUri,
                                       DoorFirmwareImage.Inspection expected,
                                       Operation operation) {
        // Cancellation is checked after each blocking step so a cancel during authorization stops
        // before the file is read.
        try {
            requireActive(operation);
            publishStage(operation, Stage.AUTHORIZING, null);
            DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
            operation.bind(session, null);
            requireActive(operation);

            // The file is read again and compared with the caller's earlier inspection, failing
            // with FIRMWARE_FILE_CHANGED if size, digest, version or sequence differ.
            DoorFirmwareImage.Inspection inspected = inspect(context.getContentResolver(), firmwareUri);
            if (!inspected.sameContent(expected)) {
                throw new IllegalStateException("FIRMWARE_FILE_CHANGED");
            }
            Status status = requestStatus(session, null, operation);
            if (!isStrictUpgrade(inspected, status)) {
                throw new IllegalStateException("FIRMWARE_SEQUENCE_NOT_NEWER");
            }
            publishStage(operation, Stage.PREPARING, status);
            Prepared prepared = prepare(session, inspected);
            operation.bind(session, prepared);
            status = waitForReady(session, prepared, operation);
            requireActive(operation);
            publishStage(operation, Stage.READY, status);
            // UPLOADING carries the status returned by prepare, not the one just polled.
            publishStage(operation, Stage.UPLOADING, prepared.status);

            upload(context.getContentResolver(), firmwareUri, session, prepared, inspected, operation);
            requireActive(operation);
            status = requestStatus(session, prepared, operation);
            publishStage(operation, Stage.VERIFYING, status);
            waitForRestart(context, session, prepared, inspected, operation);
        } catch (Exception e) {
            // After a cancel every failure is reported as OTA_CANCELLED, whatever the exception
            // message was.
            publishFailure(operation, operation.cancelled() ? "OTA_CANCELLED" : code(e));
        }
    }

    private static DoorFirmwareImage.Inspection inspect(ContentResolver resolver, Uri uri) throws Exception {
        if (resolver == null || uri == null) {
            throw new IllegalArgumentException("FIRMWARE_FILE_UNREADABLE");
        }
        InputStream input = resolver.openInputStream(uri);
        if (input == null) {
            throw new IllegalArgumentException("FIRMWARE_FILE_UNREADABLE");
        }
        // DoorFirmwareImage.inspect closes the stream.
        return DoorFirmwareImage.inspect(input);
    }

    /**
     * Sends the image's version, sequence, size and digest with a random request id; a response
     * without ok true fails with the server code or OTA_PREPARE_REJECTED.
     */
    private static Prepared prepare(DoorAppAdminClient.Session session, DoorFirmwareImage.Inspection image)
            throws Exception {
        JSONObject body = new JSONObject()
                .put("clientRequestId", randomRequestId())
                .put("firmwareVersion", image.version)
                .put("firmwareSequence", image.sequence)
                .put("firmwareSize", image.size)
                .put("firmwareSha256", image.sha256);
        JSONObject response = session.request("POST", "/api/v1/app-admin/ota/prepare", body);
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("code", "OTA_PREPARE_REJECTED"));
        }
        // Accepts the update session under either key; it must be 64 hex characters and the
        // operation id 16–64, else OTA_PREPARE_INVALID.
        String otaSession = response.optString("session", response.optString("otaSession", ""));
        String operationId = response.optString("operationId", "");
        if (!otaSession.matches("(?i)[0-9a-f]{64}") || !operationId.matches("(?i)[0-9a-f]{16,64}")) {
            throw new IllegalStateException("OTA_PREPARE_INVALID");
        }
        return new Prepared(otaSession.toUpperCase(Locale.ROOT), operationId.toUpperCase(Locale.ROOT),
                parseStatus(response));
    }

    private static void upload(ContentResolver resolver, Uri uri,
                               DoorAppAdminClient.Session session,
                               Prepared prepared,
                               DoorFirmwareImage.Inspection image,
                               Operation operation) throws Exception {
        // The body reopens the file and streams it, checking cancellation before each chunk so a
        // cancel aborts the upload mid-transfer.
        DoorLocalHttpsClient.StreamingBody body = new DoorLocalHttpsClient.StreamingBody() {
            @Override
            public long contentLength() {
                return image.size;
            }

            @Override
            public void writeTo(OutputStream output, DoorLocalHttpsClient.UploadProgress progress) throws Exception {
                InputStream input = resolver.openInputStream(uri);
                if (input == null) {
                    throw new IllegalStateException("FIRMWARE_FILE_UNREADABLE");
                }
                byte[] buffer = new byte[16 * 1024];
                long sent = 0;
                try (InputStream source = input) {
                    int read;
                    while ((read = source.read(buffer)) != -1) {
                        requireActive(operation);
                        if (read == 0) {
                            continue;
                        }
                        output.write(buffer, 0, read);
                        sent += read;
                        publishProgress(operation, sent, image.size);
                    }
                }
                // A byte count different from the inspected size means the file changed after
                // inspection.
                if (sent != image.size) {
                    throw new IllegalStateException("FIRMWARE_FILE_CHANGED");
                }
            }
        };
        session.upload("/api/v1/app-admin/ota/upload", body, uploadHeaders(prepared, image), 45_000);
    }

    /**
     * Re-checks the prepare values before they become headers and formats the sequence as an
     * unsigned decimal string.
     */
    static Map<String, String> uploadHeaders(Prepared prepared, DoorFirmwareImage.Inspection image) {
        if (prepared == null || image == null
                || !prepared.otaSession.matches("(?i)[0-9a-f]{64}")
                || !prepared.operationId.matches("(?i)[0-9a-f]{16,64}")) {
            throw new IllegalArgumentException("OTA_PREPARE_INVALID");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Refu-Ota-Session", prepared.otaSession);
        headers.put("X-Refu-Ota-Operation", prepared.operationId);
        headers.put("X-Firmware-Sha256", image.sha256);
        headers.put("X-Firmware-Sequence", Long.toUnsignedString(image.sequence));
        return headers;
    }

    private static Status requestStatus(DoorAppAdminClient.Session session, Prepared prepared,
                                        Operation operation) throws Exception {
        if (operation != null) {
            requireActive(operation);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        String path = "/api/v1/app-admin/ota/status";
        if (prepared != null) {
            headers.put("X-Refu-Ota-Session", prepared.otaSession);
        }
        JSONObject response = session.request("GET", path, null, headers);
        // A response without an ok field is accepted; only an explicit false is treated as
        // rejection.
        if (response.has("ok") && !response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("code", "OTA_STATUS_REJECTED"));
        }
        return parseStatus(response);
    }

    /**
     * Each poll publishes PREPARING; phase "ready" returns, while phase "failed" or any error code
     * throws that code or OTA_PREPARE_FAILED.
     */
    private static Status waitForReady(DoorAppAdminClient.Session session, Prepared prepared,
                                       Operation operation) throws Exception {
        long deadline = SystemClock.elapsedRealtime() + PREPARE_WAIT_TIMEOUT_MS;
        while (SystemClock.elapsedRealtime() < deadline) {
            Status status = requestStatus(session, prepared, operation);
            publishStage(operation, Stage.PREPARING, status);
            if ("ready".equals(status.phase)) {
                return status;
            }
            if ("failed".equals(status.phase) || !status.errorCode.isEmpty()) {
                throw new IllegalStateException(status.errorCode.isEmpty()
                        ? "OTA_PREPARE_FAILED" : status.errorCode);
            }
            Thread.sleep(PREPARE_POLL_INTERVAL_MS);
        }
        throw new IllegalStateException("OTA_PREPARE_TIMEOUT");
    }

    /**
     * Health checks use the session from before the restart; once the door answers healthy a new
     * session is authorized to read its status.
     */
    private static void waitForRestart(Context context, DoorAppAdminClient.Session staleSession,
                                       Prepared prepared, DoorFirmwareImage.Inspection image,
                                       Operation operation) throws Exception {
        publishStage(operation, Stage.WAITING_FOR_REBOOT, null);
        long deadline = SystemClock.elapsedRealtime() + REBOOT_WAIT_TIMEOUT_MS;
        while (SystemClock.elapsedRealtime() < deadline) {
            requireActive(operation);
            try {
                JSONObject health = staleSession.health();
                if (isDoorHealthy(health)) {
                    publishStage(operation, Stage.REAUTHORIZING, null);
                    DoorAppAdminClient.Session renewed = DoorAppAdminClient.authorize(context);
                    Status status = requestStatus(renewed, null, operation);
                    // Completes only when the door runs exactly the uploaded version and sequence,
                    // has nothing pending and reports healthy storage; otherwise polling
                    // continues.
                    if (image.version.equals(status.runningVersion)
                            && image.sequence == status.runningSequence
                            && status.pendingSequence == 0
                            && status.storageHealthy) {
                        publishStage(operation, Stage.COMPLETE, status);
                        publishSuccess(operation, status);
                        return;
                    }
                }
            } catch (Exception ignored) {
                // Errors while the door restarts are ignored; polling continues until the deadline.
            }
            Thread.sleep(REBOOT_POLL_INTERVAL_MS);
        }
        throw new IllegalStateException("OTA_REBOOT_TIMEOUT");
    }

    static boolean isDoorHealthy(JSONObject health) {
        return health != null && isDoorHealthy(health.optBoolean("ok", false),
                health.optString("service"));
    }

    /**
     * Healthy means ok is true and the service name equals "refu-door" exactly.
     */
    static boolean isDoorHealthy(boolean ok, String service) {
        return ok && "refu-door".equals(service);
    }

    private static long nonNegative(long value) {
        return Math.max(0, value);
    }

    /**
     * Sixteen random bytes from SecureRandom, rendered as hex.
     */
    private static String randomRequestId() {
        byte[] value = new byte[16];
        RANDOM.nextBytes(value);
        return DoorLocalCredentials.toHex(value);
    }

    /**
     * A null operation counts as cancelled.
     */
    private static void requireActive(Operation operation) {
        if (operation == null || operation.cancelled()) {
            throw new IllegalStateException("OTA_CANCELLED");
        }
    }

    /**
     * Uses the exception message as the error code, or OTA_UPDATE_FAILED when there is none.
     */
    private static String code(Exception e) {
        return e == null || e.getMessage() == null ? "OTA_UPDATE_FAILED" : e.getMessage();
    }

    private static void publishStage(Operation operation, Stage stage, Status status) {
        publishStage(operation == null ? null : operation.callback, stage, status);
    }

    private static void publishStage(Callback callback, Stage stage, Status status) {
        if (callback != null) {
            postToMain(() -> callback.onStage(stage, status));
        }
    }

    private static void publishProgress(Operation operation, long sent, long total) {
        publishProgress(operation == null ? null : operation.callback, sent, total);
    }

    private static void publishProgress(Callback callback, long sent, long total) {
        if (callback != null) {
            postToMain(() -> callback.onProgress(sent, total));
        }
    }

    private static void publishSuccess(Operation operation, Status status) {
        publishSuccess(operation == null ? null : operation.callback, status);
    }

    private static void publishSuccess(Callback callback, Status status) {
        if (callback != null) {
            postToMain(() -> callback.onSuccess(status));
        }
    }

    private static void publishFailure(Operation operation, String code) {
        publishFailure(operation == null ? null : operation.callback, code);
    }

    private static void publishFailure(Callback callback, String code) {
        if (callback != null) {
            postToMain(() -> callback.onFailure(code));
        }
    }

    /**
     * Posts to the main looper, so callbacks run in the order events were published.
     */
    private static void postToMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
