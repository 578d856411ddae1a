/*
 * Maps booleans about credentials, loading, connectivity and failure kind, plus the last sync
 * time, to one attendance panel State, free of Android types. The shorter stateFor overloads pass
 * false for online and nonNetworkFailure. Checks are ordered, so the first matching condition
 * wins.
 */
package com.example.myapplication;

/** Selects the attendance panel state without coupling it to Android widgets. */
final class DoorAttendancePagePolicy {
    enum State {
        UNBOUND,
        LOADING,
        READY,
        OFFLINE_CACHE,
        OFFLINE_EMPTY,
        ERROR_CACHE,
        ERROR_EMPTY
    }

    private DoorAttendancePagePolicy() {
    }

    static boolean shouldRefresh(boolean credentialsConfigured) {
        return credentialsConfigured;
    }

    static boolean shouldReadCache(boolean credentialsConfigured) {
        return credentialsConfigured;
    }

    static State stateFor(boolean credentialsConfigured, boolean loading, long syncedAt) {
        return stateFor(credentialsConfigured, loading, false, syncedAt);
    }

    static State stateFor(boolean credentialsConfigured, boolean loading,
                          boolean online, long syncedAt) {
        return stateFor(credentialsConfigured, loading, online, false, syncedAt);
    }

    static State stateFor(boolean credentialsConfigured,
                          boolean loading,
                          boolean online,
                          boolean nonNetworkFailure,
                          long syncedAt) {
        // For example configured, not loading, offline, no failure and syncedAt 0 gives
        // OFFLINE_EMPTY; the same with syncedAt 1 gives OFFLINE_CACHE.
        if (!credentialsConfigured) return State.UNBOUND;
        if (loading) return State.LOADING;
        if (online) return State.READY;
        // The failure kind matters only when offline; a positive syncedAt means cached data can be
        // shown.
        if (nonNetworkFailure) return syncedAt > 0L ? State.ERROR_CACHE : State.ERROR_EMPTY;
        return syncedAt > 0L ? State.OFFLINE_CACHE : State.OFFLINE_EMPTY;
    }

    static boolean showsBindAction(State state) {
        return state == State.UNBOUND;
    }

    /**
     * Every state except UNBOUND shows data, including loading and error states.
     */
    static boolean showsAttendanceData(State state) {
        return state != State.UNBOUND;
    }
}
