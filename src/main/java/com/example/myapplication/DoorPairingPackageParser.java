package com.example.myapplication;

import java.io.ByteArrayOutputStream;

/** 解析紧凑格式的门禁绑定包。 */
final class DoorPairingPackageParser {
    /** 紧凑绑定包版本前缀。 */
    static final String COMPACT_PREFIX = "RFPAIR-C1:";

    /**
     * Holds decoded values as strings: the base URL, then hex of 32, 16, 32, 16, 16 and 8 or 16
     * bytes, so each hex string is twice its byte count in characters.
     */
    static final class CompactSession {
        final String baseUrl;
        final String certificateSha256;
        final String pairingId;
        final String pairingSecret;
        final String serverNonce;
        final String doorUuid;
        final String memberId;

        CompactSession(final String baseUrl, final String certificateSha256, final String pairingId,
                       final String pairingSecret, final String serverNonce, final String doorUuid,
                       final String memberId) {
            this.baseUrl = baseUrl;
            this.certificateSha256 = certificateSha256;
            this.pairingId = pairingId;
            this.pairingSecret = pairingSecret;
            this.serverNonce = serverNonce;
            this.doorUuid = doorUuid;
            this.memberId = memberId;
        }
    }

    private DoorPairingPackageParser() {}

    static CompactSession parseCompact(final String packageValue) {
        if (packageValue == null || !packageValue.startsWith(COMPACT_PREFIX)) {
            throw new IllegalArgumentException("紧凑绑定包格式错误");
        }
        final byte[] raw = decodeBase45(packageValue.substring(COMPACT_PREFIX.length()));
        // The fixed part is 4+32+16+32+16+16 = 116 bytes, so only totals of 124 or 132 bytes pass,
        // which is 186 or 198 Base45 characters.
        final int memberIdLength = raw.length - FIXED_PAYLOAD_LENGTH;
        if (memberIdLength != LEGACY_MEMBER_ID_LENGTH && memberIdLength != MODERN_MEMBER_ID_LENGTH) {
            throw new IllegalArgumentException("紧凑绑定包长度错误");
        }
        int offset = 0;
        final String baseUrl = baseUrl(raw, offset);
        offset += IPV4_LENGTH;
        final String certificateSha256 = toHex(raw, offset, CERTIFICATE_SHA256_LENGTH);
        offset += CERTIFICATE_SHA256_LENGTH;
        final String pairingId = toHex(raw, offset, PAIRING_ID_LENGTH);
        offset += PAIRING_ID_LENGTH;
        final String pairingSecret = toHex(raw, offset, PAIRING_SECRET_LENGTH);
        offset += PAIRING_SECRET_LENGTH;
        final String serverNonce = toHex(raw, offset, SERVER_NONCE_LENGTH);
        offset += SERVER_NONCE_LENGTH;
        final String doorUuid = toHex(raw, offset, DOOR_UUID_LENGTH);
        offset += DOOR_UUID_LENGTH;
        final String memberId = toHex(raw, offset, memberIdLength);
        offset += memberIdLength;
        // Confirms the walk consumed exactly the decoded bytes.
        if (offset != raw.length) {
            throw new IllegalArgumentException("紧凑绑定包包含多余数据");
        }
        return new CompactSession(baseUrl, certificateSha256, pairingId, pairingSecret,
                serverNonce, doorUuid, memberId);
    }

    private static byte[] decodeBase45(final String encoded) {
        final int length = encoded.length();
        // Three characters give two bytes and a trailing pair gives one byte, so a single leftover
        // character cannot encode anything.
        if (length == 0 || length % 3 == 1) {
            throw new IllegalArgumentException("紧凑绑定包 Base45 分组长度错误");
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream(length * 2 / 3);
        for (int index = 0; index < length; ) {
            final int groupLength = length - index >= 3 ? 3 : length - index;
            final int first = base45Value(encoded.charAt(index));
            final int second = base45Value(encoded.charAt(index + 1));
            // Digits are least significant first: "ABC" is 10 + 11*45 + 12*2025 = 24805, written
            // as bytes 96 and 229.
            int value = first + (second * 45);
            if (groupLength == 3) {
                final int third = base45Value(encoded.charAt(index + 2));
                value += third * 45 * 45;
                // Three digits can reach 91124, above the 65535 that fits in two bytes, so larger
                // groups are refused.
                if (value > 0xffff) {
                    throw new IllegalArgumentException("紧凑绑定包 Base45 分组值错误");
                }
                output.write(value / 256);
                output.write(value % 256);
            } else if (value <= 0xff) {
                output.write(value);
            } else {
                throw new IllegalArgumentException("紧凑绑定包 Base45 分组值错误");
            }
            index += groupLength;
        }
        return output.toByteArray();
    }

    private static int base45Value(final char value) {
        // The alphabet position is the digit value, 0 to 44; lowercase letters are not in the
        // alphabet and fail.
        final int index = BASE45_ALPHABET.indexOf(value);
        if (index < 0) {
            throw new IllegalArgumentException("紧凑绑定包 Base45 包含无效字符");
        }
        return index;
    }

    private static String baseUrl(final byte[] raw, final int offset) {
        return "https://" + unsignedByte(raw[offset]) + "." + unsignedByte(raw[offset + 1]) + "."
                + unsignedByte(raw[offset + 2]) + "." + unsignedByte(raw[offset + 3]);
    }

    private static int unsignedByte(final byte value) {
        return value & 0xff;
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first, e.g. 0x3A gives "3A".
     */
    private static String toHex(final byte[] raw, final int offset, final int length) {
        final char[] result = new char[length * 2];
        for (int index = 0; index < length; index++) {
            final int byteValue = unsignedByte(raw[offset + index]);
            result[index * 2] = HEX[byteValue >>> 4];
            result[index * 2 + 1] = HEX[byteValue & 0x0f];
        }
        return new String(result);
    }

    /**
     * The position of each of these 45 characters is its Base45 digit value; space is 36.
     */
    private static final String BASE45_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final int FIXED_PAYLOAD_LENGTH = 116;
    private static final int LEGACY_MEMBER_ID_LENGTH = 8;
    private static final int MODERN_MEMBER_ID_LENGTH = 16;
    private static final int IPV4_LENGTH = 4;
    private static final int CERTIFICATE_SHA256_LENGTH = 32;
    private static final int PAIRING_ID_LENGTH = 16;
    private static final int PAIRING_SECRET_LENGTH = 32;
    private static final int SERVER_NONCE_LENGTH = 16;
    private static final int DOOR_UUID_LENGTH = 16;
}
