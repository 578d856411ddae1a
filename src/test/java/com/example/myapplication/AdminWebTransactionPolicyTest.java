/*
 * Checks AdminWebTransactionPolicy, which sorts each admin-web transaction trigger into read or
 * write and decides, from whether its request was already sent, whether it may recover its
 * endpoint or must be reconciled after failing. The loop runs over every Trigger value, so a new
 * constant is held to the same rules, and the final asserts fix each trigger's diagnostic name.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.myapplication.AdminWebTransactionPolicy.Trigger;
import org.junit.Test;

/** Which admin-web transaction may recover its endpoint or reconcile a started write (J22, J23). */
public class AdminWebTransactionPolicyTest {

    @Test
    public void aStartedWriteIsReconciledAndNeverRetriedWhileReadsMayRecover() {
        // An explicit status request (true) and a passive one (false) map to different triggers.
        assertEquals(Trigger.EXPLICIT_STATUS, AdminWebTransactionPolicy.statusTrigger(true));
        assertEquals(Trigger.PASSIVE_STATUS, AdminWebTransactionPolicy.statusTrigger(false));
        for (Trigger trigger : Trigger.values()) {
            boolean mutation = trigger == Trigger.ENABLE || trigger == Trigger.DISABLE;
            assertEquals(trigger.name(), mutation, AdminWebTransactionPolicy.isMutation(trigger));
            // Every trigger's timeout must be above 24,000 ms.
            assertTrue(AdminWebTransactionPolicy.timeoutMs(trigger) > 24_000L);
            // Before the write, every trigger may recover its endpoint and none reconciles.
            assertTrue(AdminWebTransactionPolicy.allowsEndpointRecovery(trigger, false));
            assertFalse(AdminWebTransactionPolicy.shouldReconcileAfterFailure(trigger, false, false));
            // After it, only reads may still recover, and only an uncertain write reconciles.
            assertEquals(!mutation, AdminWebTransactionPolicy.allowsEndpointRecovery(trigger, true));
            // After a sent write fails, ENABLE and DISABLE reconcile and reads do not; with the
            // third argument true, no trigger reconciles.
            assertEquals(mutation,
                    AdminWebTransactionPolicy.shouldReconcileAfterFailure(trigger, true, false));
            assertFalse(AdminWebTransactionPolicy.shouldReconcileAfterFailure(trigger, true, true));
        }
        // Diagnostic names are the enum names in lowercase.
        assertEquals("passive_status", AdminWebTransactionPolicy.diagnosticTrigger(Trigger.PASSIVE_STATUS));
        assertEquals("explicit_status", AdminWebTransactionPolicy.diagnosticTrigger(Trigger.EXPLICIT_STATUS));
        assertEquals("enable", AdminWebTransactionPolicy.diagnosticTrigger(Trigger.ENABLE));
        assertEquals("disable", AdminWebTransactionPolicy.diagnosticTrigger(Trigger.DISABLE));
        assertEquals("reconcile", AdminWebTransactionPolicy.diagnosticTrigger(Trigger.RECONCILE));
    }
}
