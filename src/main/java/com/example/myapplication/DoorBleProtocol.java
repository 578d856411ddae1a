/*
 * Defines the byte layouts exchanged with the door over BLE. It decodes the 22-byte version-3
 * advertisement and the 21-byte challenge frame. It builds the 77-byte signing transcript, the
 * 100-byte unlock request and the 2-byte explicit challenge-select request, and splits the unlock
 * request into MTU-sized fragments. Ids travel as 32-bit little-endian values. Each method that
 * takes or reads an operation code rejects codes outside 1 to 10. The unlock request repeats the
 * transcript's credential, challenge and context id fields next to a 64-byte signature.
 */
package com.example.myapplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class DoorBleProtocol {
    /**
     * Each UUID is a 16-bit short id (fff0 to fff3) placed in the Bluetooth base UUID.
     */
    static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String UNLOCK_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    static final String STATUS_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";
    static final String CHALLENGE_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

    /**
     * Layout: version byte, flag byte, 16-byte challenge, 4-byte little-endian cycle id, so 1 + 1
     * + 16 + 4 = 22.
     */
    static final int ADVERTISEMENT_V3_LENGTH = 22;
    static final int ADVERTISEMENT_PROTOCOL_VERSION_V3 = 3;
    /**
     * Bit masks tested against advertisement byte 1.
     */
    static final int ADVERTISEMENT_FLAG_INTENT_READY = 1 << 0;
    static final int ADVERTISEMENT_FLAG_PRESENCE_DETECTED = 1 << 1;
    static final int ADVERTISEMENT_FLAG_EXPLICIT_CHALLENGE_SELECT_SUPPORTED = 1 << 2;
    static final int LINK_AUTH_REQUEST_MAGIC = 0xA4;
    static final int CHALLENGE_LENGTH = 16;
    /**
     * The frame is the 16-byte challenge, a 4-byte little-endian context id and a 1-byte
     * operation, so 16 + 4 + 1 = 21.
     */
    static final int CHALLENGE_FRAME_LENGTH = 21;
    /**
     * 16 credential bytes + 16 challenge bytes + 4 context id bytes + 64 signature bytes = 100.
     */
    static final int UNLOCK_REQUEST_LENGTH = 100;
    /**
     * Marks an absent cycle or context id. littleEndian yields 0 to 4294967295, so a parsed id
     * never equals -1.
     */
    static final long NO_CYCLE_ID = -1L;
    static final int OPERATION_RADAR_AUTO = 1;
    static final int OPERATION_MANUAL = 2;
    static final int OPERATION_LINK_AUTH = 3;
    static final int OPERATION_LEGACY_ADMIN_WEB_ENABLE = 4;
    static final int OPERATION_LEGACY_ADMIN_WEB_DISABLE = 5;
    static final int OPERATION_LEGACY_ADMIN_WEB_STATUS = 6;
    static final int OPERATION_BOOTSTRAP_INFO = 7;
    static final int OPERATION_PAIRING_INFO = 8;
    static final int OPERATION_MANUAL_CHECKIN = 9;
    static final int OPERATION_BOOTSTRAP_ARM = 10;
    /**
     * First byte of the two-byte request built by buildExplicitChallengeSelectRequest.
     */
    static final int EXPLICIT_CHALLENGE_SELECT_MAGIC = 0xA5;

    static final int UNLOCK_FRAGMENT_MAGIC = 0xF3;
    /**
     * A fragment carries at most the ATT payload minus these 4 header bytes of request data.
     */
    static final int UNLOCK_FRAGMENT_HEADER_LENGTH = 4;

    /**
     * DoorBleTerminalNotificationPolicy compares these names against trimmed status text.
     */
    static final String STATUS_UNLOCK_ACCEPTED = "UNLOCK_ACCEPTED";
    static final String STATUS_ATTENDANCE_ACCEPTED = "ATTENDANCE_ACCEPTED";
    static final String STATUS_ATTENDANCE_REJECTED = "ATTENDANCE_REJECTED";
    static final String STATUS_WAITING_FOR_DEPARTURE = "WAITING_FOR_DEPARTURE";
    static final String STATUS_ALREADY_UNLOCKED_FOR_CYCLE = "ALREADY_UNLOCKED_FOR_CYCLE";
    static final String STATUS_LINK_AUTH_ACCEPTED = "LINK_AUTH_ACCEPTED";
    static final String STATUS_INTENT_WAITING = "INTENT_WAITING";
    static final String STATUS_INTENT_READY = "INTENT_READY";
    static final String STATUS_INTENT_TRACKING = "INTENT_TRACKING";
    static final String STATUS_INTENT_EXPIRED = "INTENT_EXPIRED";
    static final String STATUS_SENSOR_BLOCKED = "SENSOR_BLOCKED";

    private DoorBleProtocol() {
    }

    /**
     * The constructor copies the challenge, so later writes to the caller's array don't reach this
     * object.
     */
    static final class Advertisement {
        final byte[] challenge;
        final boolean intentReady;
        final boolean presenceDetected;
        final boolean explicitChallengeSelectSupported;
        final long cycleId;

        Advertisement(
                byte[] challenge,
                boolean intentReady,
                boolean presenceDetected,
                boolean explicitChallengeSelectSupported,
                long cycleId) {
            this.challenge = Arrays.copyOf(challenge, challenge.length);
            this.intentReady = intentReady;
            this.presenceDetected = presenceDetected;
            this.explicitChallengeSelectSupported = explicitChallengeSelectSupported;
            this.cycleId = cycleId;
        }
    }

    /**
     * Same copy-on-construct rule for the challenge as Advertisement.
     */
    static final class ChallengeFrame {
        final byte[] challenge;
        final long contextId;
        final int operation;

        ChallengeFrame(byte[] challenge, long contextId, int operation) {
            this.challenge = Arrays.copyOf(challenge, challenge.length);
            this.contextId = contextId;
            this.operation = operation;
        }
    }

    /**
     * Unrecognised data (null, wrong length, or a version byte other than 3) yields null, whereas
     * parseChallengeFrame throws.
     */
    static Advertisement parseAdvertisement(byte[] serviceData) {
        if (serviceData == null
                || serviceData.length != ADVERTISEMENT_V3_LENGTH
                || (serviceData[0] & 0xFF) != ADVERTISEMENT_PROTOCOL_VERSION_V3) {
            return null;
        }
        // Challenge is bytes 2 to 17 and the flags all come from byte 1.
        return new Advertisement(
                Arrays.copyOfRange(serviceData, 2, 18),
                (serviceData[1] & ADVERTISEMENT_FLAG_INTENT_READY) != 0,
                (serviceData[1] & ADVERTISEMENT_FLAG_PRESENCE_DETECTED) != 0,
                (serviceData[1] & ADVERTISEMENT_FLAG_EXPLICIT_CHALLENGE_SELECT_SUPPORTED) != 0,
                littleEndian(serviceData, 18));
    }

    static ChallengeFrame parseChallengeFrame(byte[] frame) {
        if (frame == null || frame.length != CHALLENGE_FRAME_LENGTH) {
            throw new IllegalArgumentException("Invalid challenge frame");
        }
        // The last byte is read unsigned, so 0xFF gives 255 and fails the supported check rather
        // than becoming -1.
        int operation = frame[20] & 0xFF;
        if (!isSupportedOperation(operation)) {
            throw new IllegalArgumentException("Invalid operation");
        }
        return new ChallengeFrame(
                Arrays.copyOfRange(frame, 0, CHALLENGE_LENGTH),
                littleEndian(frame, CHALLENGE_LENGTH),
                operation);
    }

    // Layout: "RFACC-V3" | operation | door | member | credential | challenge | context id (LE32)
    static byte[] buildSigningTranscript(
            int operation,
            byte[] doorUuid,
            byte[] memberId,
            byte[] credentialId,
            byte[] challenge,
            long contextId) {
        // Every id must be exactly 16 bytes; a null array throws NullPointerException at its
        // length check.
        if (!isSupportedOperation(operation)
                || doorUuid.length != 16
                || memberId.length != 16
                || credentialId.length != 16
                || challenge.length != CHALLENGE_LENGTH) {
            throw new IllegalArgumentException("Invalid signing fields");
        }
        // Offsets: tag 0, operation 8, door 9, member 25, credential 41, challenge 57, context id
        // 73; 73 + 4 = 77.
        byte[] output = new byte[77];
        // The tag is 8 ASCII characters and fills bytes 0 to 7 exactly.
        System.arraycopy("RFACC-V3".getBytes(StandardCharsets.US_ASCII), 0, output, 0, 8);
        output[8] = (byte) operation;
        System.arraycopy(doorUuid, 0, output, 9, 16);
        System.arraycopy(memberId, 0, output, 25, 16);
        System.arraycopy(credentialId, 0, output, 41, 16);
        System.arraycopy(challenge, 0, output, 57, CHALLENGE_LENGTH);
        // Only the low 32 bits are written, for example 0x1_0000_0005 becomes 05 00 00 00.
        writeLittleEndian(output, 73, contextId);
        return output;
    }

    static byte[] buildUnlockRequest(
            byte[] credentialId,
            byte[] challenge,
            long contextId,
            byte[] signature) {
        // Field sizes must match the fixed offsets below, otherwise the 100-byte layout would
        // shift.
        if (credentialId.length != 16 || challenge.length != CHALLENGE_LENGTH || signature.length != 64) {
            throw new IllegalArgumentException("Invalid unlock fields");
        }
        // Offsets: credential 0, challenge 16, context id 32, signature 36; 36 + 64 = 100.
        byte[] output = new byte[UNLOCK_REQUEST_LENGTH];
        System.arraycopy(credentialId, 0, output, 0, 16);
        System.arraycopy(challenge, 0, output, 16, CHALLENGE_LENGTH);
        writeLittleEndian(output, 32, contextId);
        System.arraycopy(signature, 0, output, 36, 64);
        return output;
    }

    static byte[] buildExplicitChallengeSelectRequest(int operation) {
        if (!isSupportedOperation(operation)) {
            throw new IllegalArgumentException("Invalid operation");
        }
        return new byte[] {
            (byte) EXPLICIT_CHALLENGE_SELECT_MAGIC,
            (byte) operation
        };
    }

    /**
     * Accepts exactly the operation codes 1 through 10.
     */
    private static boolean isSupportedOperation(int operation) {
        return operation == OPERATION_RADAR_AUTO
                || operation == OPERATION_MANUAL
                || operation == OPERATION_LINK_AUTH
                || operation == OPERATION_LEGACY_ADMIN_WEB_ENABLE
                || operation == OPERATION_LEGACY_ADMIN_WEB_DISABLE
                || operation == OPERATION_LEGACY_ADMIN_WEB_STATUS
                || operation == OPERATION_BOOTSTRAP_INFO
                || operation == OPERATION_PAIRING_INFO
                || operation == OPERATION_MANUAL_CHECKIN
                || operation == OPERATION_BOOTSTRAP_ARM;
    }

    static List<byte[]> buildUnlockFrames(byte[] request, int mtu) {
        if (request == null || request.length != UNLOCK_REQUEST_LENGTH) {
            throw new IllegalArgumentException("Invalid unlock request");
        }
        // The ATT write header (1 opcode byte + 2 handle bytes) takes 3 bytes of the MTU.
        int attPayload = mtu - 3;
        // The header plus at least one data byte must fit, so the smallest accepted MTU is 8.
        if (attPayload < UNLOCK_FRAGMENT_HEADER_LENGTH + 1) {
            throw new IllegalArgumentException("MTU is too small");
        }
        // With an MTU of 103 or more, the request goes as one plain copy with no fragment header.
        if (request.length <= attPayload) {
            return Collections.singletonList(Arrays.copyOf(request, request.length));
        }
        // Example: MTU 23 gives a payload of 20 and chunks of 16, so offsets are 0, 16, …, 96;
        // that makes 7 frames, the last carrying 4 bytes.
        int chunkLength = attPayload - UNLOCK_FRAGMENT_HEADER_LENGTH;
        List<byte[]> frames = new ArrayList<>();
        int offset = 0;
        int frameIndex = 0;
        while (offset < request.length) {
            int length = Math.min(chunkLength, request.length - offset);
            byte[] frame = new byte[UNLOCK_FRAGMENT_HEADER_LENGTH + length];
            // Fragment header: magic, sequence number, offset, total length
            frame[0] = (byte) UNLOCK_FRAGMENT_MAGIC;
            // Both the index and the offset fit in an unsigned byte, because a 100-byte request
            // gives at most 100 fragments and offsets stop at 99.
            frame[1] = (byte) frameIndex;
            frame[2] = (byte) offset;
            frame[3] = (byte) request.length;
            System.arraycopy(request, offset, frame, UNLOCK_FRAGMENT_HEADER_LENGTH, length);
            frames.add(frame);
            offset += length;
            frameIndex++;
        }
        return frames;
    }

    /**
     * Masking with 0xFFL stops sign extension, so bytes 01 00 00 80 read as 2147483649 and never
     * as a negative number.
     */
    private static long littleEndian(byte[] input, int offset) {
        return (input[offset] & 0xFFL)
                | ((input[offset + 1] & 0xFFL) << 8)
                | ((input[offset + 2] & 0xFFL) << 16)
                | ((input[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Writes the low four bytes least significant first, for example 258 becomes 02 01 00 00.
     */
    private static void writeLittleEndian(byte[] output, int offset, long value) {
        for (int index = 0; index < 4; index++) {
            output[offset + index] = (byte) (value >>> (index * 8));
        }
    }
}
