package com.example.myapplication;

final class AutoUnlockPolicy {

    private AutoUnlockPolicy() {
    }

    /**
     * The rest of the success display, e.g. a success 1 s ago leaves 2 s. A success time in the
     * future counts as 0 s elapsed.
     */
    static long getSuccessMessageRemainingMillis(long nowMillis, long lastSuccessAtMillis) {
        long elapsed = Math.max(0L, nowMillis - lastSuccessAtMillis);
        return Math.max(0L, AutoUnlockStatusPolicy.SUCCESS_DISPLAY_MS - elapsed);
    }
}
