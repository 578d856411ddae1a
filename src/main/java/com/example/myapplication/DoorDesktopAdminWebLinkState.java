/*
 * Holds one desktop admin web link with its deadline on the elapsed-realtime clock and answers
 * whether it is still live at a time the caller supplies. remember stores a link. The query
 * methods treat an empty link or a deadline at or before now as no link. Callers keep LiveLink
 * snapshots and later use isCurrentLive to confirm that the link they hold is still the one
 * stored. clear resets the state and returns what was held.
 */
package com.example.myapplication;

final class DoorDesktopAdminWebLinkState {

    static final class LiveLink {
        private final String value;
        private final long deadlineElapsedRealtime;

        private LiveLink(String value, long deadlineElapsedRealtime) {
            this.value = value;
            this.deadlineElapsedRealtime = deadlineElapsedRealtime;
        }

        String value() {
            return value;
        }

        long deadlineElapsedRealtime() {
            return deadlineElapsedRealtime;
        }
    }

    LiveLink remember(String value, long deadlineElapsedRealtime) {
        // Rejects an empty link and a non-positive deadline, since an empty link is how the
        // cleared state is represented.
        if (value == null || value.isEmpty() || deadlineElapsedRealtime <= 0L) {
            throw new IllegalArgumentException("DESKTOP_ADMIN_WEB_LINK_INVALID");
        }
        link = value;
        this.deadlineElapsedRealtime = deadlineElapsedRealtime;
        return new LiveLink(link, this.deadlineElapsedRealtime);
    }

    boolean hasOutstanding(long nowElapsedRealtime) {
        // The deadline is exclusive: at exactly the deadline time the link counts as expired.
        return !link.isEmpty() && deadlineElapsedRealtime > nowElapsedRealtime;
    }

    String outstandingLink(long nowElapsedRealtime) {
        LiveLink snapshot = liveSnapshot(nowElapsedRealtime);
        return snapshot == null ? "" : snapshot.value();
    }

    long remainingMs(long nowElapsedRealtime) {
        return hasOutstanding(nowElapsedRealtime)
                ? deadlineElapsedRealtime - nowElapsedRealtime : 0L;
    }

    LiveLink liveSnapshot(long nowElapsedRealtime) {
        return hasOutstanding(nowElapsedRealtime)
                ? new LiveLink(link, deadlineElapsedRealtime) : null;
    }

    /**
     * A snapshot matches only if both value and deadline are equal, so storing the same link again
     * with a new deadline makes older snapshots stale.
     */
    boolean isCurrentLive(LiveLink candidate, long nowElapsedRealtime) {
        return candidate != null
                && hasOutstanding(nowElapsedRealtime)
                && deadlineElapsedRealtime == candidate.deadlineElapsedRealtime
                && link.equals(candidate.value);
    }

    String clear() {
        // Returns the previous link even if it had expired, or an empty string when nothing was
        // stored.
        String previous = link;
        link = "";
        deadlineElapsedRealtime = 0L;
        return previous;
    }

    static long boundedRetentionMs(long serverRemainingMs) {
        // Caps the server's remaining time at five minutes and floors it at 1 ms; for example,
        // 900000 gives 300000, and 0 or a negative value gives 1.
        return Math.max(1L, Math.min(MAX_LIFETIME_MS, serverRemainingMs));
    }

    static String lifetimeLabel(int serverSeconds) {
        // Clamps to 1–300 seconds and shows whole minutes only from 120 s: 180 gives "3 分钟", while
        // 60 and 90 stay in seconds.
        int seconds = Math.max(1, Math.min(300, serverSeconds));
        if (seconds >= 120 && seconds % 60 == 0) return (seconds / 60) + " 分钟";
        return seconds + " 秒";
    }

    private static final long MAX_LIFETIME_MS = 5 * 60_000L;
    private String link = "";
    private long deadlineElapsedRealtime;
}
