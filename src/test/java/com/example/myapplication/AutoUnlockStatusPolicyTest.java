package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.myapplication.AutoUnlockStatusPolicy.WaitingUpdate;

import org.junit.Test;

/** Auto-unlock status rules: departure waits, stale stored statuses, status revisions. */
public class AutoUnlockStatusPolicyTest {

    private static final long NOW = 1_000_000L;

    @Test
    public void waitingUpdates() {
        // Same cycle while waiting: duplicate. A completed cycle: neither start nor duplicate.
        assertEquals(WaitingUpdate.DUPLICATE,
                AutoUnlockStatusPolicy.decideWaitingUpdate(7L, true, 7L, -1L));
        assertEquals(WaitingUpdate.DUPLICATE,
                AutoUnlockStatusPolicy.decideWaitingUpdate(-1L, true, -1L, -1L));
        assertEquals(WaitingUpdate.ALREADY_COMPLETED,
                AutoUnlockStatusPolicy.decideWaitingUpdate(7L, false, -1L, 7L));
        assertEquals(WaitingUpdate.START,
                AutoUnlockStatusPolicy.decideWaitingUpdate(8L, true, 7L, 7L));
        // No cycle id never counts as completed.
        assertEquals(WaitingUpdate.START,
                AutoUnlockStatusPolicy.decideWaitingUpdate(-1L, false, -1L, -1L));
    }

    @Test
    public void staleStatusesAndRevisions() {
        // Failure is shown for 8 s, success for 3 s, the departure wait for 12 s.
        assertFalse(AutoUnlockStatusPolicy.isStaleFailure("failure", NOW - 7_999L, NOW));
        assertTrue(AutoUnlockStatusPolicy.isStaleFailure("failure", NOW - 8_000L, NOW));
        assertFalse(AutoUnlockStatusPolicy.isStaleSuccess("success", NOW - 2_999L, NOW));
        assertTrue(AutoUnlockStatusPolicy.isStaleSuccess("success", NOW - 3_000L, NOW));
        assertTrue(AutoUnlockStatusPolicy.isStaleSuccess("success", 0L, NOW));
        assertFalse(AutoUnlockStatusPolicy.isStaleWaitingForDeparture(
                "waiting_for_departure", NOW - 11_999L, NOW));
        assertTrue(AutoUnlockStatusPolicy.isStaleWaitingForDeparture(
                "waiting_for_departure", NOW - 12_000L, NOW));
        // A start time in the future counts as 0 s elapsed.
        assertFalse(AutoUnlockStatusPolicy.isStaleWaitingForDeparture(
                "waiting_for_departure", NOW + 60_000L, NOW));
        // Each rule applies to its own phase only.
        assertFalse(AutoUnlockStatusPolicy.isStaleFailure("success", 0L, NOW));
        assertFalse(AutoUnlockStatusPolicy.isStaleSuccess("failure", 0L, NOW));
        assertFalse(AutoUnlockStatusPolicy.isStaleWaitingForDeparture("scanning", 0L, NOW));

        assertEquals(2_000L, AutoUnlockPolicy.getSuccessMessageRemainingMillis(NOW, NOW - 1_000L));
        assertEquals(0L, AutoUnlockPolicy.getSuccessMessageRemainingMillis(NOW, NOW - 5_000L));
        assertEquals(3_000L, AutoUnlockPolicy.getSuccessMessageRemainingMillis(NOW, NOW + 5_000L));

        // Older revisions are rejected; the same or a newer one applies.
        assertFalse(AutoUnlockStatusPolicy.shouldApplyStatusRevision(4L, 5L));
        assertTrue(AutoUnlockStatusPolicy.shouldApplyStatusRevision(5L, 5L));
        assertTrue(AutoUnlockStatusPolicy.shouldApplyStatusRevision(6L, 5L));
    }
}
