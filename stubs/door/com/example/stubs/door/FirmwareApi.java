package com.example.stubs.door;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.json.JSONObject;

/**
 * Stands in for the door's app-OTA endpoints: status, prepare (declares version, sequence, size
 * and SHA-256 of a strictly newer image), upload (the image is checked against the declaration
 * and its own ESP32 app descriptor), cancel, and then a simulated reboot into the new version.
 */
public final class FirmwareApi {
    static final long MAXIMUM_IMAGE_SIZE = 1_572_864L;
    static final long PREPARE_MS = 300L;
    private static final String OTA = "/api/v1/app-admin/ota/";
    private final AdminApi admin;
    private final Door door;
    public String runningVersion = "1.0.0";
    public long runningSequence = 1;
    public long highestAcceptedSequence = 1;
    public long pendingSequence;
    /** idle, preparing, ready, verified, failed */
    public String phase = "idle";
    private String failureCode = "";
    private String session = "";
    private String operation = "";
    private String targetVersion = "";
    private long targetSequence;
    private long imageSize;
    private long receivedSize;
    private String sha256 = "";
    private long readyAt;

    FirmwareApi(AdminApi admin) {
        this.admin = admin;
        this.door = admin.door;
    }

    void install() {
        door.route("GET", OTA + "status", r -> status(admin.admin(r), r.header("X-Refu-Ota-Session")));
        door.route("POST", OTA + "prepare", r -> prepare(admin.admin(r), r.json()));
        door.route("POST", OTA + "upload", r -> upload(admin.admin(r), r));
        door.route("DELETE", OTA + "current", r -> cancel(admin.admin(r), r));
    }

    private boolean active() {
        return phase.equals("preparing") || phase.equals("ready") || phase.equals("verified");
    }

    private JSONObject status(Door.Credential c, String header) throws Exception {
        if (header != null && !header.equalsIgnoreCase(session)) throw new Door.Failure(409, "OTA_STATUS_REJECTED");
        if (phase.equals("preparing") && System.currentTimeMillis() >= readyAt) phase = "ready";
        JSONObject out = Door.Reply.ok().put("phase", phase).put("runningVersion", runningVersion)
                .put("runningSequence", runningSequence).put("highestAcceptedSequence", highestAcceptedSequence)
                .put("pendingSequence", pendingSequence).put("maximumImageSize", MAXIMUM_IMAGE_SIZE)
                .put("storageHealthy", true).put("appOtaActive", active()).put("targetVersion", targetVersion)
                .put("targetSequence", targetSequence).put("receivedSize", receivedSize).put("imageSize", imageSize)
                .put("progressPercent", imageSize == 0 ? 0 : receivedSize * 100 / imageSize);
        return failureCode.isEmpty() ? out : out.put("failureCode", failureCode);
    }

    private JSONObject prepare(Door.Credential c, JSONObject in) throws Exception {
        if (active()) throw new Door.Failure(409, "OTA_PREPARE_REJECTED");
        long sequence = in.optLong("firmwareSequence");
        long size = in.optLong("firmwareSize");
        String version = in.optString("firmwareVersion");
        if (sequence <= runningSequence || sequence <= highestAcceptedSequence) throw new Door.Failure(409, "FIRMWARE_SEQUENCE_NOT_NEWER");
        if (size <= 0 || size > MAXIMUM_IMAGE_SIZE) throw new Door.Failure(413, "OTA_PREPARE_REJECTED");
        if (version.isEmpty() || !in.optString("firmwareSha256").matches("(?i)[0-9a-f]{64}")) {
            throw new Door.Failure(400, "OTA_PREPARE_INVALID");
        }
        phase = "preparing";
        failureCode = "";
        session = Door.hex(32);
        operation = Door.hex(16);
        targetVersion = version;
        targetSequence = sequence;
        imageSize = size;
        receivedSize = 0;
        sha256 = in.optString("firmwareSha256").toUpperCase(java.util.Locale.ROOT);
        readyAt = System.currentTimeMillis() + PREPARE_MS;
        return status(c, null).put("session", session).put("operationId", operation);
    }

    private void requireOperation(Door.Request r) throws Door.Failure {
        if (!session.equalsIgnoreCase(String.valueOf(r.header("X-Refu-Ota-Session")))
                || !operation.equalsIgnoreCase(String.valueOf(r.header("X-Refu-Ota-Operation")))) {
            throw new Door.Failure(409, "OTA_PREPARE_INVALID");
        }
    }

    private JSONObject upload(Door.Credential c, Door.Request r) throws Exception {
        requireOperation(r);
        if (!phase.equals("ready")) throw new Door.Failure(409, "OTA_PREPARE_FAILED");
        byte[] image = r.body;
        receivedSize = image.length;
        String digest = Door.hexUpper(MessageDigest.getInstance("SHA-256").digest(image));
        // an image other than the declared one reads as a changed file, one that does not describe itself as invalid
        String code = image.length != imageSize || !digest.equals(sha256)
                || !digest.equalsIgnoreCase(String.valueOf(r.header("X-Firmware-Sha256")))
                || !String.valueOf(targetSequence).equals(r.header("X-Firmware-Sequence")) ? "FIRMWARE_FILE_CHANGED"
                : !describes(image) ? "FIRMWARE_IMAGE_INVALID" : "";
        if (!code.isEmpty()) {
            phase = "failed";
            failureCode = code;
            throw new Door.Failure(400, code);
        }
        phase = "verified";
        pendingSequence = targetSequence;
        highestAcceptedSequence = targetSequence;
        // boots into the new slot a moment after answering
        admin.reboot(250L, 1000L, () -> {
            runningVersion = targetVersion;
            runningSequence = targetSequence;
            pendingSequence = 0;
            phase = "idle";
            session = "";
            operation = "";
        });
        return status(c, null);
    }

    /** An ESP32 app image (0xE9, app descriptor magic at 32) whose descriptor names the declared version and sequence. */
    private boolean describes(byte[] image) {
        if (image.length < 288 || (image[0] & 0xFF) != 0xE9 || le32(image, 32) != 0xABCD5432L) return false;
        int end = 48;
        while (end < 80 && image[end] != 0) end++;
        return le32(image, 36) == targetSequence
                && new String(image, 48, end - 48, StandardCharsets.US_ASCII).trim().equals(targetVersion);
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    private JSONObject cancel(Door.Credential c, Door.Request r) throws Exception {
        requireOperation(r);
        if (phase.equals("verified")) throw new Door.Failure(409, "OTA_TOO_LATE_TO_CANCEL");
        phase = "idle";
        session = "";
        operation = "";
        return Door.Reply.ok();
    }
}
