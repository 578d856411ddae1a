/*
 * Decides and caches, per door, whether the running firmware supports attendance features.
 * forRunningVersion pulls the number after "recovery." from a version string and maps revision 33
 * to LEGACY_33. save stores only known levels in private SharedPreferences under a key built from
 * the normalized door UUID, and load reads it back, falling back to UNKNOWN for an invalid or
 * missing door, a missing entry or an unreadable value. UNKNOWN counts as supported, so only
 * LEGACY_33 hides attendance.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Persists firmware-specific attendance support, keyed by the door UUID. */
final class DoorAttendanceCapability {
    enum Level { UNKNOWN, LEGACY_33, CURRENT }

    private static final String PREFS = "door_attendance_capability";
    private static final String KEY_PREFIX = "level:";
    /**
     * Allows an optional prefix ending in a dash, then recovery. and digits, then the end or a
     * non-digit: "fw-recovery.33" and "recovery.33-beta" give 33, "recovery.330" gives 330, and
     * "xrecovery.33" fails because its prefix lacks a dash.
     */
    private static final Pattern RECOVERY_REVISION =
            Pattern.compile("(?i)^(?:.*-)?recovery\\.(\\d+)(?:$|[^0-9].*)");

    private DoorAttendanceCapability() {
    }

    static Level forRunningVersion(String runningVersion) {
        int revision = recoveryRevision(runningVersion);
        // recovery.33 firmware has no attendance support.
        return revision == 33 ? Level.LEGACY_33 : Level.UNKNOWN;
    }

    static boolean supportsAttendance(Level level) {
        // UNKNOWN is treated as supported, not as unavailable.
        return level != Level.LEGACY_33;
    }

    static String unavailableMessage() {
        return "当前门禁为 recovery.33，尚不支持手动打卡、补卡和考勤报表。"
                + "请升级门禁固件后再使用。";
    }

    static Level load(Context context) {
        return load(context, currentDoorUuid(context));
    }

    static Level load(Context context, String doorUuid) {
        String key = cacheKey(doorUuid);
        // An invalid or empty UUID produces an empty key, so nothing is read.
        if (key.isEmpty()) return Level.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_PREFIX + key, Level.UNKNOWN.name());
        try {
            // A stored name that matches no Level constant throws and is read as UNKNOWN.
            return Level.valueOf(stored);
        } catch (Exception ignored) {
            return Level.UNKNOWN;
        }
    }

    static void save(Context context, String doorUuid, Level level) {
        String key = cacheKey(doorUuid);
        // UNKNOWN is never written, so saving it cannot overwrite an earlier LEGACY_33 entry.
        if (key.isEmpty() || level == null || level == Level.UNKNOWN) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_PREFIX + key, level.name()).apply();
    }

    /**
     * Cache key of the configured door, or an empty string when no door is
     * configured.
     */
    static String currentDoorUuid(Context context) {
        if (!DoorLocalCredentials.isConfigured(context)) return "";
        // The raw UUID is hex-encoded and then passed through cacheKey, so it matches keys used by
        // save.
        return cacheKey(DoorLocalCredentials.toHex(DoorLocalCredentials.doorUuid(context)));
    }

    private static int recoveryRevision(String runningVersion) {
        if (runningVersion == null) return -1;
        Matcher matcher = RECOVERY_REVISION.matcher(runningVersion.trim());
        if (!matcher.matches()) return -1;
        try {
            // A digit run too large for int throws NumberFormatException and counts as no
            // revision.
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private static String cacheKey(String doorUuid) {
        if (doorUuid == null || !doorUuid.matches("(?i)[0-9a-f]{32}")) return "";
        // Upper-casing lets the same UUID written in either case share one key.
        return doorUuid.toUpperCase(Locale.ROOT);
    }
}
