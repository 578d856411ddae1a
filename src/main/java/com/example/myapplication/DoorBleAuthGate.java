/*
 * Holds one BLE unlock attempt's state under the object's monitor: the current challenge, an
 * unlock token fetched ahead for it, and whether unlock intent is ready. A token is returned only
 * when intent and token are both present, and a preauthenticated token is cached only while its
 * challenge is still the current one.
 */
package com.example.myapplication;

final class DoorBleAuthGate {
    private boolean intentReady;
    private String prefetchedUnlockToken;
    private String challenge;

    synchronized void reset() {
        intentReady = false;
        prefetchedUnlockToken = null;
        challenge = null;
    }

    synchronized void markIntentReady() {
        intentReady = true;
    }

    synchronized void clearIntentReady() {
        intentReady = false;
    }

    synchronized boolean isIntentReady() {
        return intentReady;
    }

    synchronized void cacheUnlockToken(String unlockToken) {
        prefetchedUnlockToken = unlockToken;
    }

    /** Returns true when no unlock token is cached yet for this challenge. */
    synchronized boolean beginPreauthentication(String requestChallenge) {
        // Starting preauthentication clears intent every time, even for the same challenge.
        intentReady = false;
        if (requestChallenge.equals(challenge)) {
            return prefetchedUnlockToken == null;
        }
        challenge = requestChallenge;
        prefetchedUnlockToken = null;
        return true;
    }

    synchronized boolean cachePreauthenticatedUnlockToken(String requestChallenge,
                                                         String unlockToken) {
        if (!requestChallenge.equals(challenge)) {
            return false;
        }
        prefetchedUnlockToken = unlockToken;
        return true;
    }

    synchronized String getUnlockTokenIfReady() {
        return intentReady && prefetchedUnlockToken != null ? prefetchedUnlockToken : null;
    }
}
