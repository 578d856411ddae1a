/*
 * Pure checks that compare a route mutation with a Snapshot. They decide whether a capture attempt
 * is running, finished or unrelated to the mutation, and whether a capture or directory change has
 * reached the route list.
 */
package com.example.myapplication;

import com.example.myapplication.DoorApproachRoutesClient.Attempt;
import com.example.myapplication.DoorApproachRoutesClient.Route;
import com.example.myapplication.DoorApproachRoutesClient.Snapshot;

final class RouteOperationPolicy {
    private RouteOperationPolicy() {}

    enum Observation { MATCH_ACTIVE, MATCH_READY, MATCH_FAILED, UNRELATED_ACTIVE, UNKNOWN }

    /**
     * A null snapshot returns false. A missing attempt, a ready or failed attempt, or an idle
     * attempt with id 0 returns true; an idle attempt with id 5 returns false, because the idle
     * case needs both conditions.
     */
    static boolean noActiveCapture(final Snapshot snapshot) {
        if (snapshot == null) return false;
        final Attempt attempt = snapshot.attempt;
        return attempt == null || (attempt.id == 0L
                && "idle".equals(attempt.state))
                || "ready".equals(attempt.state) || "failed".equals(attempt.state);
    }

    /**
     * Both request ids must be non-empty and equal, and the attempt id must be non-zero, so two
     * empty ids never match.
     */
    static boolean matches(final RouteOperation.Capture mutation, final Attempt attempt) {
        return mutation != null && attempt != null && attempt.id != 0L
                && !mutation.requestId.isEmpty() && !attempt.clientRequestId.isEmpty()
                && mutation.requestId.equals(attempt.clientRequestId);
    }

    static Observation observe(
            final RouteOperation.Capture mutation, final Snapshot snapshot) {
        final Attempt attempt = snapshot == null ? null : snapshot.attempt;
        if (matches(mutation, attempt)) {
            if (attempt.active()) return Observation.MATCH_ACTIVE;
            if ("ready".equals(attempt.state)) return Observation.MATCH_READY;
            if ("failed".equals(attempt.state)) return Observation.MATCH_FAILED;
            return Observation.UNKNOWN;
        }
        // A matching attempt that is neither active, ready nor failed gives UNKNOWN. A
        // non-matching attempt gives UNRELATED_ACTIVE only while it is active.
        return attempt != null && attempt.active()
                ? Observation.UNRELATED_ACTIVE : Observation.UNKNOWN;
    }

    static boolean readyRouteCommitted(
            final RouteOperation.Capture mutation, final Snapshot snapshot) {
        if (mutation == null || snapshot == null || !matches(mutation, snapshot.attempt)
                || !"ready".equals(snapshot.attempt.state) || !snapshot.attempt.error.isEmpty()
                || snapshot.attempt.routeId.isEmpty()) return false;
        // A route can confirm only if it is configured, needs no rerecord, has a positive
        // generation and carries the attempt's routeId. For a replacement it must be the replaced
        // route with a newer generation, such as 4 after a recorded 3. For a new capture it must
        // be outside the baseline and carry the captured name.
        for (final Route route : snapshot.routes) {
            if (!route.configured || route.needsRerecord || route.generation <= 0L
                    || !snapshot.attempt.routeId.equals(route.id)) continue;
            if (!mutation.replaceRouteId.isEmpty()) {
                if (mutation.replaceRouteId.equals(route.id) && mutation.replacedRouteGeneration > 0L
                        && route.generation > mutation.replacedRouteGeneration) return true;
                continue;
            }
            if (!mutation.baselineRouteIds.contains(route.id)
                    && mutation.name.equals(route.name)) return true;
        }
        return false;
    }

    /**
     * The first route with the mutation's id decides: a rename needs that route configured with
     * the new name, and a delete fails while the route exists. When no route has that id, only a
     * delete matches.
     */
    static boolean directoryMatches(
            final RouteOperation.Directory mutation, final Snapshot snapshot) {
        if (mutation == null || snapshot == null) return false;
        for (final Route route : snapshot.routes) {
            if (!mutation.routeId.equals(route.id)) continue;
            return !mutation.delete && route.configured && mutation.name.equals(route.name);
        }
        return mutation.delete;
    }
}
