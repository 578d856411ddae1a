/*
 * Decides whether a status notification is the terminal result of the operation now in flight. The
 * notification must be newer than the operation's baseline. The context must be present, not
 * terminal, not yet delivered, have submitted a frame, and match the expected operation and the
 * manual flag. Then the status text must be in the accepted set for that operation kind, and
 * radar-auto results must also match any quarantined cycle.
 */
package com.example.myapplication;

final class DoorBleTerminalNotificationPolicy {
    private DoorBleTerminalNotificationPolicy() {
    }

    static boolean acceptsCurrentTerminalNotification(
            String rawStatus,
            DoorBleOperationContext operationContext,
            long notificationSequence,
            long currentOperationNotificationBaseline,
            int expectedOperation,
            boolean manualUnlockInProgress,
            long expectedQuarantinedCycleId,
            long expectedQuarantinedContextId) {
        // Example: sequence 5 with baseline 5 is rejected, because only sequences above the
        // baseline count.
        if (notificationSequence <= currentOperationNotificationBaseline
                || operationContext == null
                || operationContext.terminalDelivered
                || !operationContext.anyFrameSubmitted
                || operationContext.isTerminal()
                || operationContext.operation != expectedOperation
                || manualUnlockInProgress != (expectedOperation == DoorBleProtocol.OPERATION_MANUAL
                        || expectedOperation == DoorBleProtocol.OPERATION_MANUAL_CHECKIN)) {
            return false;
        }
        if (expectedOperation == DoorBleProtocol.OPERATION_LINK_AUTH) {
            // Link auth accepts only LINK_AUTH_ACCEPTED after trimming.
            return DoorBleProtocol.STATUS_LINK_AUTH_ACCEPTED.equals(normalizeStatus(rawStatus));
        }
        if (isLegacyAdminWebOperation(expectedOperation)) {
            // Any status that DoorAdminWebStatus.fromLegacyBleStatus maps to a non-null value is
            // accepted.
            return DoorAdminWebStatus.fromLegacyBleStatus(rawStatus) != null;
        }
        if (expectedOperation == DoorBleProtocol.OPERATION_MANUAL_CHECKIN) {
            return isAttendanceTerminalStatus(rawStatus);
        }
        // Radar-auto attendance results must also match the quarantined cycle.
        if (expectedOperation == DoorBleProtocol.OPERATION_RADAR_AUTO
                && isAttendanceTerminalStatus(rawStatus)) {
            return matchesQuarantinedAutomaticCycle(
                    operationContext,
                    expectedQuarantinedCycleId,
                    expectedQuarantinedContextId);
        }
        // Only RADAR_AUTO and MANUAL reach an accept past here, so bootstrap, pairing and arm
        // operations return false, as does a manual attendance status.
        if (!isUnlockOperation(expectedOperation) || !isUnlockTerminalStatus(rawStatus)) {
            return false;
        }
        // Manual unlocks need no cycle match.
        return expectedOperation != DoorBleProtocol.OPERATION_RADAR_AUTO
                || matchesQuarantinedAutomaticCycle(
                        operationContext,
                        expectedQuarantinedCycleId,
                        expectedQuarantinedContextId);
    }

    private static boolean isUnlockOperation(int operation) {
        return operation == DoorBleProtocol.OPERATION_RADAR_AUTO
                || operation == DoorBleProtocol.OPERATION_MANUAL;
    }

    private static boolean isLegacyAdminWebOperation(int operation) {
        return operation == DoorBleProtocol.OPERATION_LEGACY_ADMIN_WEB_ENABLE
                || operation == DoorBleProtocol.OPERATION_LEGACY_ADMIN_WEB_DISABLE
                || operation == DoorBleProtocol.OPERATION_LEGACY_ADMIN_WEB_STATUS;
    }

    /**
     * The context must have a cycle id, and each quarantined id that is set must equal that cycle
     * id. For example, quarantined cycle 7 with context -1 and context cycle 7 returns true.
     */
    private static boolean matchesQuarantinedAutomaticCycle(
            DoorBleOperationContext operationContext,
            long quarantinedCycleId,
            long quarantinedContextId) {
        if (operationContext.cycleId == DoorBleProtocol.NO_CYCLE_ID) {
            return false;
        }
        if (quarantinedCycleId != DoorBleProtocol.NO_CYCLE_ID
                && operationContext.cycleId != quarantinedCycleId) {
            return false;
        }
        return quarantinedContextId == DoorBleProtocol.NO_CYCLE_ID
                || operationContext.cycleId == quarantinedContextId;
    }

    /**
     * Besides the listed names, any status ending in ERROR, MISMATCH or REPLAY counts; an empty
     * status matches none.
     */
    private static boolean isUnlockTerminalStatus(String rawStatus) {
        String status = normalizeStatus(rawStatus);
        return DoorBleProtocol.STATUS_UNLOCK_ACCEPTED.equals(status)
                || DoorBleProtocol.STATUS_ALREADY_UNLOCKED_FOR_CYCLE.equals(status)
                || "COOLDOWN".equals(status)
                || "RELAY_COOLDOWN".equals(status)
                || "SENSOR_BLOCKED".equals(status)
                || "INTENT_EXPIRED".equals(status)
                || "AUTH_EXPIRED".equals(status)
                || "OPEN_OUTPUT_ERROR".equals(status)
                || "PROTOCOL_ERROR".equals(status)
                || "ACCESS_UNAVAILABLE".equals(status)
                || "ACCESS_DENIED".equals(status)
                || "SIGNATURE_ERROR".equals(status)
                || "WRONG_DOOR".equals(status)
                || "INVALID_PREFIX".equals(status)
                || "TOKEN_TOO_LONG".equals(status)
                || "TOKEN_EXPIRED".equals(status)
                || status.endsWith("ERROR")
                || status.endsWith("MISMATCH")
                || status.endsWith("REPLAY");
    }

    private static boolean isAttendanceTerminalStatus(String rawStatus) {
        String status = normalizeStatus(rawStatus);
        return DoorBleProtocol.STATUS_ATTENDANCE_ACCEPTED.equals(status)
                || DoorBleProtocol.STATUS_ATTENDANCE_REJECTED.equals(status);
    }

    /**
     * Null becomes an empty string, so the equals and endsWith calls above never see null.
     */
    private static String normalizeStatus(String rawStatus) {
        return rawStatus == null ? "" : rawStatus.trim();
    }
}
