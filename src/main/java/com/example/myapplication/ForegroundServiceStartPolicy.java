package com.example.myapplication;

/** Starts a service, reporting a rejected start as {@code false} instead of throwing. */
final class ForegroundServiceStartPolicy {
    private ForegroundServiceStartPolicy() {
    }

    static boolean start(Starter starter) {
        try {
            starter.start();
            return true;
        } catch (IllegalStateException | SecurityException expectedBackgroundRejection) {
            return false;
        }
    }

    interface Starter {
        void start();
    }
}
