/*
 * Translates a DoorBleClient.Failure into the string resource id the UI shows, with a dedicated
 * message for each listed failure kind.
 */
package com.example.myapplication;

/** Maps typed BLE failures to user-facing string resources. */
final class DoorBleFailureMessages {
    private DoorBleFailureMessages() {
    }

    /**
     * A null failure, TIMEOUT and any constant not listed fall back to the generic unlock-failed
     * message, so a valid resource id is always returned.
     */
    static int resource(DoorBleClient.Failure failure) {
        if (failure == null) {
            return R.string.door_unlock_failed;
        }
        switch (failure) {
            case BLUETOOTH_UNAVAILABLE:
                return R.string.bluetooth_unavailable;
            case BLUETOOTH_OFF:
                return R.string.bluetooth_off;
            case PERMISSION_DENIED:
                return R.string.bluetooth_permission_needed;
            case DEVICE_NOT_FOUND:
                return R.string.door_unavailable;
            case CONNECTION_FAILED:
                return R.string.door_connection_failed;
            case PROTOCOL_ERROR:
                return R.string.door_protocol_failed;
            case LOCAL_CREDENTIAL_ERROR:
                return R.string.door_local_credential_failed;
            case AUTHENTICATION_FAILED:
                return R.string.door_auth_failed;
            case REJECTED:
                return R.string.door_rejected;
            case COOLDOWN:
                return R.string.door_cooldown;
            case SENSOR_BLOCKED:
                return R.string.door_sensor_blocked;
            case INTENT_EXPIRED:
                return R.string.door_intent_expired;
            case ALREADY_UNLOCKED_FOR_CYCLE:
                return R.string.door_already_unlocked_for_cycle;
            case OUTPUT_ERROR:
                return R.string.door_output_failed;
            case TIMEOUT:
            default:
                return R.string.door_unlock_failed;
        }
    }
}
