/*
 * Serializes local HTTPS work per door. acquire blocks until no lease holds the door's binding
 * key, then registers and returns a new Lease, which the caller must close to free the key. All
 * shared state lives in ACTIVE_BY_BINDING and is guarded by the single LOCK. Waiters re-check at
 * least every 100 ms and are woken early by close. A non-passive waiter marks a passive holder
 * preempted and cancels its attached read, yet still waits for that lease to close.
 * cancelPassiveReads does the same for every passive lease at once.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Same-door local HTTPS focus gate.
 *
 * <p>Only one lease per door is active at a time. An explicit (non-passive) owner
 * preempts an active passive lease and cancels its attached read.</p>
 */
final class DoorLocalHttpsTransactionCoordinator {
    /**
     * Only the two PASSIVE_ owners have passive set to true, and only they can be preempted or
     * hold an attached read.
     */
    enum Owner {
        PASSIVE_ACCOUNT_SYNC(true),
        PASSIVE_ROLE_CHECK(true),
        EXPLICIT_ACCOUNT_SYNC(false),
        EXPLICIT_ROLE_CHECK(false),
        SUPPLEMENTARY_REVIEW_READ(false),
        SUPPLEMENTARY_REVIEW_WRITE(false),
        ROUTE_DIRECTORY_READ(false),
        ROUTE_DIRECTORY_WRITE(false),
        ROUTE_CAPTURE_WRITE(false),
        ROUTE_CAPTURE_RECONCILE(false),
        INSIDE_EXIT_READ(false),
        INSIDE_EXIT_DIAGNOSTIC_COPY(false),
        INSIDE_EXIT_WRITE(false),
        INSIDE_EXIT_RECONCILE(false),
        ADMIN_WEB_PREFLIGHT(false);

        final boolean passive;

        Owner(boolean passive) {
            this.passive = passive;
        }
    }

    interface CancellableRead { void cancel(); }

    /**
     * closed, preempted and attachedRead are read and written only while holding LOCK.
     */
    static final class Lease implements AutoCloseable {
        private final String binding;
        private final Owner owner;
        private boolean closed;
        /**
         * Set by a non-passive acquire or by cancelPassiveReads, and never cleared.
         */
        private boolean preempted;
        private CancellableRead attachedRead;

        Lease(String binding, Owner owner) {
            this.binding = binding;
            this.owner = owner;
        }

        Owner owner() { return owner; }

        boolean wasPreempted() {
            synchronized (LOCK) { return preempted; }
        }

        /**
         * The read is cancelled at once if this lease is not passive, is closed, is no longer the
         * active lease for its binding, or was already preempted. Otherwise it is stored so that a
         * later preemption can cancel it.
         */
        void attachCancellableRead(CancellableRead read) {
            if (read == null) throw new IllegalArgumentException("LOCAL_HTTPS_READ_INVALID");
            boolean cancelNow;
            synchronized (LOCK) {
                if (!owner.passive || closed || ACTIVE_BY_BINDING.get(binding) != this) {
                    cancelNow = true;
                } else {
                    attachedRead = read;
                    cancelNow = preempted;
                }
            }
            // cancel runs outside LOCK, so a slow cancel cannot block other coordinator calls.
            if (cancelNow) read.cancel();
        }

        /**
         * close is idempotent. It removes the entry only if this lease still owns it, and
         * notifyAll wakes waiters without making them sit out the 100 ms poll.
         */
        @Override public void close() {
            synchronized (LOCK) {
                if (closed) return;
                closed = true;
                if (ACTIVE_BY_BINDING.get(binding) == this) {
                    ACTIVE_BY_BINDING.remove(binding);
                    LOCK.notifyAll();
                }
            }
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Lease> ACTIVE_BY_BINDING = new HashMap<>();

    private DoorLocalHttpsTransactionCoordinator() {}

    static Lease acquire(Context context,
                         Owner owner,
                         long timeoutMs,
                         BooleanSupplier cancelled) {
        // timeoutMs must be positive. The deadline uses elapsedRealtime, so wall-clock changes do
        // not affect it.
        if (context == null || owner == null || timeoutMs <= 0L) {
            throw new IllegalArgumentException("LOCAL_HTTPS_TRANSACTION_INVALID");
        }
        String binding = bindingKey(context);
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        // Only explicit owners log the start of a wait, with a wait time of 0.
        if (!owner.passive) {
            DoorRadioNetworkDiagnosticLog.recordHttpsCoordinator(
                    owner.name().toLowerCase(), 0L, true);
        }
        while (true) {
            CancellableRead preemptedRead = null;
            synchronized (LOCK) {
                // Cancellation is checked on every loop turn, so it is noticed within about 100
                // ms.
                if (cancelled != null && cancelled.getAsBoolean()) {
                    throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED");
                }
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0L) throw new IllegalStateException("LOCAL_HTTPS_QUEUE_TIMEOUT");
                Lease active = ACTIVE_BY_BINDING.get(binding);
                if (active == null) {
                    Lease lease = new Lease(binding, owner);
                    ACTIVE_BY_BINDING.put(binding, lease);
                    // The logged wait is timeoutMs minus the time remaining. For example, with a
                    // 5000 ms timeout and 4700 ms left, 300 ms is logged.
                    DoorRadioNetworkDiagnosticLog.recordHttpsCoordinator(
                            owner.name().toLowerCase(),
                            Math.max(0L, timeoutMs - Math.max(0L, deadline - SystemClock.elapsedRealtime())),
                            false);
                    return lease;
                }
                // Each passive lease is preempted once. If it has no read attached, preemptedRead
                // stays null and this caller simply waits.
                if (!owner.passive && active.owner.passive && !active.preempted) {
                    active.preempted = true;
                    preemptedRead = active.attachedRead;
                }
                // When a read must be cancelled, the wait is skipped: the loop leaves the lock,
                // cancels the read and tries again at once.
                if (preemptedRead == null) {
                    try {
                        LOCK.wait(Math.min(remaining, 100L));
                    } catch (InterruptedException interrupted) {
                        // The interrupt flag is restored before the cancellation is reported.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("LOCAL_HTTPS_OPERATION_CANCELLED", interrupted);
                    }
                }
            }
            if (preemptedRead != null) preemptedRead.cancel();
        }
    }

    /**
     * Marks every active passive lease as preempted, cancels their attached reads and the
     * transport's cancellable background reads. Returns whether any read was cancelled.
     */
    static boolean cancelPassiveReads() {
        // The reads are collected under the lock and cancelled after it is released.
        CancellableRead[] reads;
        synchronized (LOCK) {
            reads = markAllPassivePreemptedLocked();
        }
        boolean cancelled = false;
        for (CancellableRead read : reads) {
            cancelled = true;
            read.cancel();
        }
        // The transport call comes first in the expression, so it runs even when cancelled is
        // already true.
        cancelled = DoorLocalHttpsClient.cancelCancellableBackgroundReads() || cancelled;
        return cancelled;
    }

    /**
     * The caller must hold LOCK. Preemption applies even to leases with no attached read.
     */
    private static CancellableRead[] markAllPassivePreemptedLocked() {
        ArrayList<CancellableRead> reads = new ArrayList<>();
        for (Lease lease : ACTIVE_BY_BINDING.values()) {
            if (!lease.owner.passive) continue;
            lease.preempted = true;
            if (lease.attachedRead != null) reads.add(lease.attachedRead);
        }
        return reads.toArray(new CancellableRead[0]);
    }

    /**
     * The key is Arrays.toString of the UUID bytes, for example "[1, 2, 3]". A missing UUID or a
     * RuntimeException both map to "unbound", so all such callers queue behind one another.
     */
    private static String bindingKey(Context context) {
        try {
            byte[] uuid = DoorLocalCredentials.doorUuid(context);
            return uuid == null ? "unbound" : Arrays.toString(uuid);
        } catch (RuntimeException ignored) {
            return "unbound";
        }
    }
}
