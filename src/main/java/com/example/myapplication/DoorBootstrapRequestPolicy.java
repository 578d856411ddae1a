/*
 * Checks parsed bootstrap info against a caller's expectations: the mode must be identical, and an
 * expected door uuid, when given, must equal the info's uppercased uuid.
 */
package com.example.myapplication;

import java.util.Locale;

final class DoorBootstrapRequestPolicy {
    private DoorBootstrapRequestPolicy() {
    }

    static String normalizeExpectedDoorUuid(String expectedDoorUuid) {
        // Null or empty means no door constraint and yields the empty string.
        if (expectedDoorUuid == null || expectedDoorUuid.isEmpty()) {
            return "";
        }
        String normalized = expectedDoorUuid.toUpperCase(Locale.ROOT);
        if (!normalized.matches("[0-9A-F]{32}")) {
            throw new IllegalArgumentException("BOOTSTRAP_EXPECTED_DOOR_UUID_INVALID");
        }
        return normalized;
    }

    static boolean matches(DoorBootstrapInfo info, String expectedDoorUuid,
                           DoorBootstrapInfo.Mode expectedMode) {
        if (info == null || expectedMode == null || info.mode() != expectedMode) return false;
        final String normalized;
        try {
            normalized = normalizeExpectedDoorUuid(expectedDoorUuid);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return normalized.isEmpty() || normalized.equals(info.doorUuid());
    }
}
