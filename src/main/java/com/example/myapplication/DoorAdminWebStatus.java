/*
 * Holds a normalized snapshot of the door's web-admin state and decodes it from legacy BLE text
 * replies. The constructors clamp negative seconds to zero and turn a null channel into an empty
 * string. A browser grant is kept only when it is 32 hex characters, and it is stored uppercased;
 * without a grant, its expiry is forced to zero. fromLegacyBleStatus maps four reply forms to a
 * status and returns null for anything else.
 */
package com.example.myapplication;

import java.util.Locale;

final class DoorAdminWebStatus {
    final boolean administrator;
    final boolean open;
    final int remainingSeconds;
    final String channel;
    final String browserGrant;
    final int browserGrantExpiresInSeconds;

    DoorAdminWebStatus(boolean administrator, boolean open, int remainingSeconds, String channel) {
        this(administrator, open, remainingSeconds, channel, "", 0);
    }

    DoorAdminWebStatus(
            boolean administrator,
            boolean open,
            int remainingSeconds,
            String channel,
            String browserGrant,
            int browserGrantExpiresInSeconds
    ) {
        this.administrator = administrator;
        this.open = open;
        this.remainingSeconds = Math.max(0, remainingSeconds);
        this.channel = channel == null ? "" : channel;
        this.browserGrant = browserGrant != null && browserGrant.matches("(?i)[0-9a-f]{32}")
                ? browserGrant.toUpperCase(Locale.ROOT)
                : "";
        // Expiry becomes 0 whenever the grant was rejected, so hasBrowserGrant needs both a kept
        // grant and a positive lifetime.
        this.browserGrantExpiresInSeconds = this.browserGrant.isEmpty()
                ? 0
                : Math.max(0, browserGrantExpiresInSeconds);
    }

    boolean hasBrowserGrant() {
        return !browserGrant.isEmpty() && browserGrantExpiresInSeconds > 0;
    }

    static DoorAdminWebStatus fromLegacyBleStatus(String status) {
        String value = status == null ? "" : status.trim();
        if ("ADMIN_REQUIRED".equals(value)) {
            return new DoorAdminWebStatus(false, false, 0, "legacy_ble");
        }
        if ("ADMIN_WEB_DISABLED".equals(value)) {
            return new DoorAdminWebStatus(true, false, 0, "legacy_ble");
        }
        if (value.startsWith("ADMIN_WEB_ENABLED:")) {
            return new DoorAdminWebStatus(
                    true,
                    true,
                    parseSeconds(value.substring("ADMIN_WEB_ENABLED:".length())),
                    "legacy_ble"
            );
        }
        if (value.startsWith("ADMIN_WEB_STATUS:")) {
            // Limit -1 keeps trailing empty parts. "ADMIN_WEB_STATUS:1:" therefore gives three
            // parts and 0 seconds, while "ADMIN_WEB_STATUS:1:90:x" gives four parts and falls
            // through to null.
            String[] parts = value.split(":", -1);
            if (parts.length == 3 && ("0".equals(parts[1]) || "1".equals(parts[1]))) {
                return new DoorAdminWebStatus(
                        true,
                        "1".equals(parts[1]),
                        parseSeconds(parts[2]),
                        "legacy_ble"
                );
            }
        }
        return null;
    }

    /**
     * Minutes are not capped at 59: 125 gives "02:05", 6000 gives "100:00", and negatives show
     * "00:00".
     */
    static String countdownText(int remainingSeconds) {
        int safeSeconds = Math.max(0, remainingSeconds);
        return String.format(Locale.ROOT, "%02d:%02d", safeSeconds / 60, safeSeconds % 60);
    }

    /**
     * Text that does not parse yields 0, and negative numbers clamp to 0.
     */
    private static int parseSeconds(String value) {
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
