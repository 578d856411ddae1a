package com.example.myapplication;

/**
 * Tracks generations of interactive BLE activity and whether the latest
 * generation has been reported quiescent. Only the current generation can be
 * marked quiescent, so stale tokens cannot confirm a newer owner.
 */
final class InteractiveBleQuiescenceRegistry {
    private long generation;
    /**
     * Starts quiescent at generation 0, which markActive never hands out.
     */
    private boolean quiescent = true;

    synchronized long markActive() {
        generation++;
        // Zero is never handed out as a generation.
        if (generation == 0L) generation++;
        quiescent = false;
        return generation;
    }

    synchronized boolean markQuiescent(long observedGeneration) {
        // A stale generation, or a second report for the same generation, returns false and
        // changes nothing.
        if (observedGeneration != generation || quiescent) return false;
        quiescent = true;
        return true;
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(generation, quiescent);
    }

    /**
     * True when quiescent at or past the given generation. For example, observed 3 with current 5
     * gives true; observed 6 gives false.
     */
    synchronized boolean isQuiescentAfter(long observedGeneration) {
        return quiescent && generation >= observedGeneration;
    }

    static final class Snapshot {
        final long generation;
        final boolean quiescent;

        Snapshot(long generation, boolean quiescent) {
            this.generation = generation;
            this.quiescent = quiescent;
        }
    }
}
