/*
 * Counts outstanding pause leases by token. The acquire that finds no leases reports that pausing
 * began, and the release that empties the map reports that pausing ended. Tokens come from an
 * increasing counter, so each lease removes only its own entry.
 */
package com.example.myapplication;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reference-counted pause: paused while at least one lease is held. */
final class InteractiveBlePauseRegistry {
    private final Map<Long, String> owners = new LinkedHashMap<>();
    private long nextToken = 1L;

    synchronized Acquisition acquire(String owner) {
        // Checked before the put, so true only on the change from zero leases to one.
        boolean becamePaused = owners.isEmpty();
        long token = nextToken++;
        owners.put(token, owner == null ? "interactive" : owner);
        return new Acquisition(new Lease(this, token), becamePaused);
    }

    synchronized boolean isPaused() {
        return !owners.isEmpty();
    }

    synchronized int activeLeaseCount() {
        return owners.size();
    }

    private synchronized boolean release(long token) {
        // An unknown or already removed token gives false; true only when this removal leaves no
        // leases.
        if (owners.remove(token) == null) return false;
        return owners.isEmpty();
    }

    static final class Acquisition {
        final Lease lease;
        final boolean becamePaused;

        Acquisition(Lease lease, boolean becamePaused) {
            this.lease = lease;
            this.becamePaused = becamePaused;
        }
    }

    /** Idempotent: releasing a lease a second time has no effect. */
    static final class Lease {
        private final InteractiveBlePauseRegistry registry;
        private final long token;
        private boolean released;

        Lease(InteractiveBlePauseRegistry registry, long token) {
            this.registry = registry;
            this.token = token;
        }

        synchronized boolean release() {
            // The released flag stops a second release from reaching the registry.
            if (released) return false;
            released = true;
            return registry.release(token);
        }
    }
}
