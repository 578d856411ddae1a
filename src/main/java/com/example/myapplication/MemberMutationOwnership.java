/*
 * Allows one member mutation at a time by handing out nonzero tokens; zero means none is active.
 */
package com.example.myapplication;

/** Token ownership of the single active member mutation. */
final class MemberMutationOwnership {
    private long nextToken;
    private long activeToken;

    synchronized long begin() {
        // A begin during an active mutation returns 0, which owns and finish reject.
        if (activeToken != 0L) return 0L;
        activeToken = ++nextToken;
        return activeToken;
    }

    synchronized boolean owns(long token) {
        return token != 0L && activeToken == token;
    }

    synchronized boolean finish(long token) {
        if (!owns(token)) return false;
        activeToken = 0L;
        return true;
    }

    synchronized boolean active() {
        return activeToken != 0L;
    }
}
