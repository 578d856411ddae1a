/*
 * Checks that a firmware image stream has the expected header bytes and app descriptor, and
 * extracts its byte size, SHA-256 digest, version text and sequence number in a single pass.
 * inspect streams the whole input once, feeding every byte to the digest and keeping only the
 * first 288 bytes (24 + 8 + 256) as a prefix. The prefix is then validated and decoded through
 * validateImagePrefix, zeroTerminatedAscii and unsignedLittleEndian, which all throw
 * IllegalArgumentException whose message is an error code.
 */
package com.example.myapplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/** Validates a firmware image and reads its size, digest, version and sequence. */
final class DoorFirmwareImage {
    private DoorFirmwareImage() {}

    static final int IMAGE_HEADER_SIZE = 24;
    static final int SEGMENT_HEADER_SIZE = 8;
    /**
     * The descriptor starts at byte 32 of the image, so the version field (descriptor offset 16)
     * spans absolute bytes 48–79 and the sequence (descriptor offset 4) spans bytes 36–39.
     */
    static final int APP_DESCRIPTOR_OFFSET = IMAGE_HEADER_SIZE + SEGMENT_HEADER_SIZE;
    static final int APP_DESCRIPTOR_SIZE = 256;
    private static final int APP_DESCRIPTOR_MAGIC = 0xABCD5432;
    private static final int VERSION_OFFSET = 16;
    private static final int VERSION_LENGTH = 32;

    static final class Inspection {
        final long size;
        final String sha256;
        final String version;
        final long sequence;

        Inspection(long size, String sha256, String version, long sequence) {
            this.size = size;
            this.sha256 = sha256;
            this.version = version;
            this.sequence = sequence;
        }

        /**
         * Returns false for null; two inspections match only if size, sequence, version and digest
         * are all equal.
         */
        boolean sameContent(Inspection other) {
            return other != null
                    && size == other.size
                    && sequence == other.sequence
                    && version.equals(other.version)
                    && sha256.equals(other.sha256);
        }
    }

    static Inspection inspect(InputStream input) throws Exception {
        if (input == null) {
            throw new IllegalArgumentException("FIRMWARE_FILE_UNREADABLE");
        }
        byte[] prefix = new byte[IMAGE_HEADER_SIZE + SEGMENT_HEADER_SIZE + APP_DESCRIPTOR_SIZE];
        int prefixLength = 0;
        long size = 0;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16 * 1024];
        // The try-with-resources closes the caller's stream on every path, including when a read
        // throws.
        try (InputStream source = input) {
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (read == 0) {
                    continue;
                }
                digest.update(buffer, 0, read);
                size += read;
                // Only the first prefix.length bytes of the whole stream are kept; for example,
                // reads of 100 and then 200 bytes copy 100 and then 188.
                if (prefixLength < prefix.length) {
                    int copy = Math.min(read, prefix.length - prefixLength);
                    System.arraycopy(buffer, 0, prefix, prefixLength, copy);
                    prefixLength += copy;
                }
            }
        }
        // Checked before truncation, so a zero-byte stream reports FIRMWARE_FILE_EMPTY rather than
        // FIRMWARE_IMAGE_TRUNCATED.
        if (size <= 0) {
            throw new IllegalArgumentException("FIRMWARE_FILE_EMPTY");
        }
        if (prefixLength < prefix.length) {
            throw new IllegalArgumentException("FIRMWARE_IMAGE_TRUNCATED");
        }
        validateImagePrefix(prefix);
        // Re-bases the descriptor to offset 0 so VERSION_OFFSET and the sequence offset 4 are
        // descriptor-relative here.
        byte[] descriptor = Arrays.copyOfRange(prefix, APP_DESCRIPTOR_OFFSET, prefix.length);
        return new Inspection(
                size,
                DoorLocalCredentials.toHex(digest.digest()),
                zeroTerminatedAscii(descriptor, VERSION_OFFSET, VERSION_LENGTH),
                unsignedLittleEndian(descriptor, 4));
    }

    static Inspection inspect(byte[] image) throws Exception {
        return inspect(new ByteArrayInputStream(image));
    }

    /**
     * Requires at least 288 bytes, first byte 0xE9, a nonzero second byte, the descriptor magic,
     * and a non-empty printable version.
     */
    static void validateImagePrefix(byte[] image) {
        if (image == null || image.length < APP_DESCRIPTOR_OFFSET + APP_DESCRIPTOR_SIZE
                || (image[0] & 0xFF) != 0xE9
                || (image[1] & 0xFF) == 0) {
            throw new IllegalArgumentException("FIRMWARE_IMAGE_INVALID");
        }
        long magic = unsignedLittleEndian(image, APP_DESCRIPTOR_OFFSET);
        // The int constant is masked to an unsigned long so it compares equal to the unsigned
        // value read from the bytes.
        if (magic != (APP_DESCRIPTOR_MAGIC & 0xFFFFFFFFL)) {
            throw new IllegalArgumentException("FIRMWARE_APP_DESCRIPTOR_INVALID");
        }
        String version = zeroTerminatedAscii(image,
                APP_DESCRIPTOR_OFFSET + VERSION_OFFSET, VERSION_LENGTH);
        if (version.isEmpty()) {
            throw new IllegalArgumentException("FIRMWARE_VERSION_INVALID");
        }
    }

    /**
     * Reads four bytes least-significant first as an unsigned value; bytes 01 02 03 04 give
     * 0x04030201.
     */
    static long unsignedLittleEndian(byte[] data, int offset) {
        if (data == null || offset < 0 || offset + 4 > data.length) {
            throw new IllegalArgumentException("FIRMWARE_IMAGE_INVALID");
        }
        return (data[offset] & 0xFFL)
                | ((data[offset + 1] & 0xFFL) << 8)
                | ((data[offset + 2] & 0xFFL) << 16)
                | ((data[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Stops at the first zero byte or after length bytes, rejects any other byte outside printable
     * ASCII 0x20–0x7E, and trims surrounding spaces; "1.2.0" followed by a zero byte yields
     * "1.2.0", while an all-space field yields an empty string.
     */
    static String zeroTerminatedAscii(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length <= 0 || offset + length > data.length) {
            throw new IllegalArgumentException("FIRMWARE_IMAGE_INVALID");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
        for (int i = offset; i < offset + length; ++i) {
            int value = data[i] & 0xFF;
            if (value == 0) {
                break;
            }
            if (value < 0x20 || value > 0x7E) {
                throw new IllegalArgumentException("FIRMWARE_VERSION_INVALID");
            }
            bytes.write(value);
        }
        try {
            return bytes.toString("US-ASCII").trim();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
