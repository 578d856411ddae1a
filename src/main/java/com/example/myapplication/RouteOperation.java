/*
 * Tracks one route mutation, either a capture or a directory change, through a state machine whose
 * accessors and transitions all hold the object's monitor. The normal path is PREWRITE, then
 * COMMITTED through commitPost, RECONCILING through beginReconciliation, and TERMINAL through
 * finish. stop marks the operation stopped and moves a PREWRITE operation to STOPPED_PREWRITE
 * instead. The operation owns at most one read and one lease, and it cancels or closes each one it
 * replaces or receives after stopping or finishing.
 */
package com.example.myapplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class RouteOperation {
    enum State { PREWRITE, COMMITTED, RECONCILING, TERMINAL, STOPPED_PREWRITE }
    static final class Capture {
        final long uiGeneration;
        final String name;
        final String replaceRouteId;
        final String requestId;
        final Set<String> baselineRouteIds;
        final long replacedRouteGeneration;

        /**
         * Null strings are stored as empty. The baseline is copied into an unmodifiable set, so
         * later changes to the caller's set have no effect, and a null set makes the HashSet copy
         * throw NullPointerException. Validation runs on the stored, defaulted values.
         */
        Capture(
                final long uiGeneration,
                final String name,
                final String replaceRouteId,
                final String requestId,
                final Set<String> baselineRouteIds,
                final long replacedRouteGeneration) {
            this.uiGeneration = uiGeneration;
            this.name = name == null ? "" : name;
            this.replaceRouteId = replaceRouteId == null ? "" : replaceRouteId;
            this.requestId = requestId == null ? "" : requestId;
            this.baselineRouteIds =
                    Collections.unmodifiableSet(new HashSet<>(baselineRouteIds));
            this.replacedRouteGeneration = replacedRouteGeneration;
            DoorApproachRoutesClient.validateCaptureRequestId(this.requestId);
            DoorApproachRoutesClient.validateName(this.name);
            // replaceRouteId is validated only when it is set. An empty value marks a new capture
            // rather than a replacement, and readyRouteCommitted relies on that.
            if (!this.replaceRouteId.isEmpty()) DoorApproachRoutesClient.validateRouteId(this.replaceRouteId);
        }
    }

    static final class Directory {
        final boolean delete;
        final String routeId;
        final String name;

        /**
         * The route id is always validated. The name is validated only for a rename and is stored
         * as empty for a delete, so a delete may pass a null name.
         */
        Directory(final boolean delete, final String routeId, final String name) {
            DoorApproachRoutesClient.validateRouteId(routeId);
            if (!delete) DoorApproachRoutesClient.validateName(name);
            this.delete = delete;
            this.routeId = routeId;
            this.name = delete ? "" : name;
        }
    }

    private final Capture capture;
    private final Directory directory;
    private State state = State.PREWRITE;
    private long bootSequence;
    private AutoCloseable installedLease;
    private DoorLocalHttpsTransactionCoordinator.CancellableRead installedRead;
    /**
     * Set by stop and never cleared. It keeps blocking recordBootSequence, commitPost and new
     * installs even after finish has turned STOPPED_PREWRITE into TERMINAL.
     */
    private boolean stopped;

    RouteOperation() { capture = null; directory = null; }
    RouteOperation(final Capture mutation) {
        if (mutation == null) throw new IllegalArgumentException("ROUTE_OPERATION_INVALID");
        capture = mutation; directory = null;
    }
    RouteOperation(final Directory mutation) {
        if (mutation == null) throw new IllegalArgumentException("ROUTE_OPERATION_INVALID");
        capture = null; directory = mutation;
    }
    synchronized Capture capture() { return capture; }
    synchronized Directory directory() { return directory; }
    synchronized long bootSequence() { return bootSequence; }
    synchronized void recordBootSequence(final long value) {
        if (state == State.PREWRITE && !stopped) bootSequence = value;
    }
    /**
     * Returns true only for the one call that moves PREWRITE to COMMITTED. A repeat call, or any
     * call after stop, returns false.
     */
    synchronized boolean commitPost() {
        if (stopped || state != State.PREWRITE) return false;
        state = State.COMMITTED;
        return true;
    }
    synchronized boolean committed() {
        return state == State.COMMITTED || state == State.RECONCILING;
    }
    synchronized boolean prewrite() { return state == State.PREWRITE && !stopped; }
    synchronized void beginReconciliation() {
        if (state == State.COMMITTED) state = State.RECONCILING;
    }
    synchronized void finish() {
        state = State.TERMINAL;
        cancelInstalledReadLocked();
        closeInstalledLeaseLocked();
    }
    /**
     * Takes ownership of the lease either way. A refused lease is closed at once, and an accepted
     * lease closes a different earlier one, while reinstalling the same instance keeps it open.
     */
    synchronized boolean installLease(final AutoCloseable lease) {
        if (lease == null) return false;
        if (stopped || state == State.TERMINAL || state == State.STOPPED_PREWRITE) {
            closeQuietly(lease);
            return false;
        }
        final AutoCloseable old = installedLease;
        installedLease = lease;
        if (old != null && old != lease) closeQuietly(old);
        return true;
    }
    /**
     * Returns whether the operation had committed, meaning COMMITTED or RECONCILING. A stop before
     * commitPost or after finish returns false.
     */
    synchronized boolean stop() {
        stopped = true;
        if (state == State.PREWRITE) state = State.STOPPED_PREWRITE;
        cancelInstalledReadLocked();
        closeInstalledLeaseLocked();
        return committed();
    }
    synchronized boolean stopped() { return stopped; }
    synchronized State state() { return state; }
    /**
     * Follows the same ownership rules as installLease, but cancels instead of closing, so a
     * refused read is cancelled before false is returned.
     */
    synchronized boolean installRead(final DoorLocalHttpsTransactionCoordinator.CancellableRead read) {
        if (read == null) return false;
        if (stopped || state == State.TERMINAL || state == State.STOPPED_PREWRITE) {
            read.cancel();
            return false;
        }
        if (installedRead != null && installedRead != read) installedRead.cancel();
        installedRead = read;
        return true;
    }
    /**
     * Clears the slot without cancelling, and only when read is the installed instance, so a stale
     * read that ends late cannot drop a newer one.
     */
    synchronized void releaseRead(final DoorLocalHttpsTransactionCoordinator.CancellableRead read) {
        if (installedRead == read) installedRead = null;
    }
    synchronized void releaseLease() { closeInstalledLeaseLocked(); }
    private void cancelInstalledReadLocked() {
        final DoorLocalHttpsTransactionCoordinator.CancellableRead read = installedRead;
        installedRead = null;
        if (read != null) read.cancel();
    }
    private void closeInstalledLeaseLocked() {
        final AutoCloseable lease = installedLease;
        installedLease = null;
        if (lease != null) closeQuietly(lease);
    }
    /**
     * Swallows any Exception from close, so a failing lease never stops a state change that is
     * closing it.
     */
    private static void closeQuietly(final AutoCloseable value) {
        try {
            if (value != null) value.close();
        } catch (Exception ignored) {
        }
    }
}
