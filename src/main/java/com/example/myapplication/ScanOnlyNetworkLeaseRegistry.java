/*
 * Counts network leases by token, so callers can tell when the first lease begins and the last one
 * ends. acquire stores an owner label with its start time and reports whether the registry just
 * became paused. Lease.release and releaseOwnersStartingWith remove owners and report when the
 * registry empties. diagnosticSnapshot groups the live owners by label and reports the oldest
 * lease age as a coarse range. All of this shared state is guarded by the registry's monitor.
 */
package com.example.myapplication;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Tracks active network lease owners; the registry is paused while any lease is held. */
final class ScanOnlyNetworkLeaseRegistry {
    /**
     * Keyed by token. Insertion order keeps iteration in acquisition order, and an empty map means
     * the registry is not paused.
     */
    private final Map<Long, Owner> owners = new LinkedHashMap<>();
    private long nextToken = 1L;

    synchronized Acquisition acquire(final String value) {
        final boolean became = owners.isEmpty();
        final long token = nextToken++;
        // Token 0 is never handed out. When the counter wraps around to 0 it restarts at 1 and
        // retries, and the retry sees the same owners, so became does not change.
        if (token == 0L) {
            nextToken = 1L;
            return acquire(value);
        }
        owners.put(
                token,
                new Owner(value == null ? "network" : value, elapsedMs()));
        return new Acquisition(new Lease(this, token), became);
    }

    synchronized boolean isPaused() {
        return !owners.isEmpty();
    }

    synchronized int activeLeaseCount() {
        return owners.size();
    }

    synchronized DiagnosticSnapshot diagnosticSnapshot() {
        int total = 0;
        int cancellable = 0;
        int background = 0;
        int recovery = 0;
        int attendance = 0;
        int foreground = 0;
        int routeCapturePoll = 0;
        int profileRoleCheck = 0;
        int supplementaryAdminReview = 0;
        long oldestMs = 0L;
        final long now = elapsedMs();
        // The branches are tried in order and each owner counts in at most one of them, so prefix
        // checks beat substring checks. For example, "route_capture_poll_admin" counts as a route
        // capture poll, foreground and cancellable, and never reaches the admin branch. A label
        // that matches no branch counts only in total.
        for (final Owner owner : owners.values()) {
            total++;
            final String value = owner.value == null ? "" : owner.value;
            if (value.startsWith("route_capture_poll")) {
                routeCapturePoll++;
                foreground++;
                cancellable++;
            } else if (value.startsWith("profile_role_check")) {
                profileRoleCheck++;
                foreground++;
                cancellable++;
            } else if (value.startsWith("supplementary_admin_review")) {
                // Supplementary admin review leases are not counted as cancellable.
                supplementaryAdminReview++;
                foreground++;
            } else if (value.startsWith("background_read")) {
                cancellable++;
                background++;
            } else if (value.contains("endpoint_recovery")) {
                cancellable++;
                recovery++;
            } else if (value.contains("attendance")) {
                attendance++;
            } else if (value.contains("foreground") || value.contains("admin")) {
                foreground++;
            }
            // Each age is clamped at 0. With no owners, oldestMs stays 0 and the range reads "0".
            oldestMs =
                    Math.max(
                            oldestMs,
                            Math.max(0L, now - owner.acquiredElapsedMs));
        }
        return new DiagnosticSnapshot(
                total,
                cancellable,
                background,
                recovery,
                attendance,
                foreground,
                routeCapturePoll,
                profileRoleCheck,
                supplementaryAdminReview,
                ageRange(oldestMs));
    }

    /**
     * Lower bounds are inclusive: 999 ms gives "under_1s", 1000 ms gives "1_to_5s", and 30000 ms
     * gives "over_30s".
     */
    private static String ageRange(final long millis) {
        if (millis <= 0L) return "0";
        if (millis < 1_000L) return "under_1s";
        if (millis < 5_000L) return "1_to_5s";
        if (millis < 30_000L) return "5_to_30s";
        return "over_30s";
    }

    private static final class Owner {
        final String value;
        final long acquiredElapsedMs;
        Owner(
                final String value,
                final long acquiredElapsedMs) {
            this.value = value;
            this.acquiredElapsedMs = acquiredElapsedMs;
        }
    }

    /**
     * Uses the monotonic nanoTime clock, so lease ages do not change when the wall clock is
     * adjusted.
     */
    private static long elapsedMs() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /** True only when this call removed owners and left the registry empty. */
    synchronized boolean releaseOwnersStartingWith(final String prefix) {
        if (prefix == null || prefix.isEmpty() || owners.isEmpty()) return false;
        boolean removed = false;
        final Iterator<Map.Entry<Long, Owner>> entries = owners.entrySet().iterator();
        while (entries.hasNext()) {
            final Owner owner = entries.next().getValue();
            if (owner != null && owner.value != null && owner.value.startsWith(prefix)) {
                // Removes through the iterator so the map can change while it is being walked.
                entries.remove();
                removed = true;
            }
        }
        return removed && owners.isEmpty();
    }

    /**
     * Returns true only when this token was present and removing it emptied the registry. An
     * unknown token returns false.
     */
    private synchronized boolean release(final long token) {
        if (owners.remove(token) == null) return false;
        return owners.isEmpty();
    }

    static final class DiagnosticSnapshot {
        final int total;
        final int cancellable;
        final int nonCancellable;
        final int backgroundReads;
        final int endpointRecovery;
        final int attendance;
        final int foreground;
        final int routeCapturePoll;
        final int profileRoleCheck;
        final int supplementaryAdminReview;
        final String oldestAgeRange;

        DiagnosticSnapshot(
                final int total,
                final int cancellable,
                final int backgroundReads,
                final int endpointRecovery,
                final int attendance,
                final int foreground,
                final int routeCapturePoll,
                final int profileRoleCheck,
                final int supplementaryAdminReview,
                final String oldestAgeRange) {
            this.total = total;
            this.cancellable = cancellable;
            // A derived value: with total 5 and cancellable 3, nonCancellable is 2. It is clamped
            // so it never goes negative.
            this.nonCancellable = Math.max(0, total - cancellable);
            this.backgroundReads = backgroundReads;
            this.endpointRecovery = endpointRecovery;
            this.attendance = attendance;
            this.foreground = foreground;
            this.routeCapturePoll = routeCapturePoll;
            this.profileRoleCheck = profileRoleCheck;
            this.supplementaryAdminReview = supplementaryAdminReview;
            this.oldestAgeRange = oldestAgeRange;
        }
    }

    static final class Acquisition {
        final Lease lease;
        /**
         * True when the registry held no owners before this acquire, meaning this lease started
         * the pause.
         */
        final boolean becamePaused;

        Acquisition(final Lease lease, final boolean becamePaused) {
            this.lease = lease;
            this.becamePaused = becamePaused;
        }
    }

    static final class Lease {
        private final ScanOnlyNetworkLeaseRegistry registry;
        private final long token;
        private boolean released;

        Lease(final ScanOnlyNetworkLeaseRegistry registry, final long token) {
            this.registry = registry;
            this.token = token;
        }

        /**
         * Releases at most once; later calls return false without touching the registry. It takes
         * the registry's monitor while holding the lease's own, and returns true when this release
         * emptied the registry.
         */
        synchronized boolean release() {
            if (released) return false;
            released = true;
            return registry.release(token);
        }
    }
}
