/*
 * Holds per-connection flags so that at most one unlock write starts, and only after protocol
 * initialization; reset clears both flags.
 */
package com.example.myapplication;

final class DoorBleWriteGate {
    private boolean protocolInitialized;
    private boolean unlockWriteStarted;

    void reset() {
        protocolInitialized = false;
        unlockWriteStarted = false;
    }

    void markProtocolInitialized() {
        protocolInitialized = true;
    }

    boolean isProtocolInitialized() {
        return protocolInitialized;
    }

    /**
     * Every condition must hold, and the gate stays closed after markUnlockWriteStarted until
     * reset.
     */
    boolean canStartUnlockWrite(boolean unlockIntentReady, String unlockToken) {
        return protocolInitialized && unlockIntentReady && unlockToken != null
                && !unlockWriteStarted;
    }

    void markUnlockWriteStarted() {
        unlockWriteStarted = true;
    }
}
