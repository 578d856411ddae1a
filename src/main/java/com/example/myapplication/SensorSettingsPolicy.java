/*
 * Converts between a slider progress index and a sensor distance in millimetres, on a 100 mm grid
 * from 500 to 3200. Sensor management is allowed only for a logged-in sensor admin.
 */
package com.example.myapplication;

final class SensorSettingsPolicy {
    static final int MIN_DISTANCE_MM = 500;
    static final int MAX_DISTANCE_MM = 3200;
    static final int DISTANCE_STEP_MM = 100;

    private SensorSettingsPolicy() {
    }

    static int distanceFromProgress(final int progress) {
        return MIN_DISTANCE_MM + (progress * DISTANCE_STEP_MM);
    }

    /**
     * The inverse of distanceFromProgress: 3200 gives 27, which is also maximumProgress. Off-grid
     * values truncate, so 550 gives 0, and isValidDistance rejects 550.
     */
    static int progressFromDistance(final int distanceMm) {
        return (distanceMm - MIN_DISTANCE_MM) / DISTANCE_STEP_MM;
    }

    static int maximumProgress() {
        return progressFromDistance(MAX_DISTANCE_MM);
    }

    static boolean isValidDistance(final int distanceMm) {
        return distanceMm >= MIN_DISTANCE_MM
                && distanceMm <= MAX_DISTANCE_MM
                && distanceMm % DISTANCE_STEP_MM == 0;
    }

    static boolean hasUnsavedDistance(final int currentDistanceMm, final int selectedDistanceMm) {
        return currentDistanceMm != selectedDistanceMm;
    }

    static boolean canManageSensor(final boolean loggedIn, final boolean sensorAdmin) {
        return loggedIn && sensorAdmin;
    }
}
