/*
 * Finds door endpoints on the local network over DNS-SD and turns them into address and port
 * candidates. start registers a discovery listener and posts a timeout on the main looper. Each
 * found service of the door type is resolved, with one retry, checked against the expected
 * network, and merged into a map shared with the timeout, keyed by address and port. When the
 * timeout fires, discovery stops and the sorted, capped candidates or a not-found code go to the
 * Callback. One active flag decides which of timeout, failure or cancel ends the session, so only
 * one of them acts.
 */
package com.example.myapplication;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class DoorPinnedEndpointDiscovery {
    /**
     * The whole discovery window. Candidates are delivered only when it elapses, never as they are
     * found.
     */
    static final long TIMEOUT_MS = 8_000L;
    /**
     * Applied after sorting, so the lowest-priority addresses are the ones dropped.
     */
    static final int MAX_CANDIDATES = 8;
    /**
     * The total tries per found service. attempt starts at 1, so a failed first resolve gets one
     * retry after RESOLVE_RETRY_MS.
     */
    private static final int RESOLVE_ATTEMPTS = 2;
    private static final long RESOLVE_RETRY_MS = 250L;

    private DoorPinnedEndpointDiscovery() {
    }

    static Session start(NsdManager manager, Callback callback) {
        return start(manager, null, callback);
    }

    static Session start(
            NsdManager manager, Network expectedNetwork, Callback callback) {
        // Rejects null inputs before anything is posted or registered.
        if (manager == null || callback == null) {
            throw new IllegalArgumentException("DOOR_ENDPOINT_DISCOVERY_UNAVAILABLE");
        }
        // Both the timeout and the resolve retries are posted here, so the timeout, and with it
        // the final callbacks, run on the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        // Written by resolve callbacks and read by the timeout. Every access synchronizes on the
        // map itself, and insertion order is kept only as a base for the later sort.
        Map<String, DoorLanPairingCandidate> candidates = new LinkedHashMap<>();
        AtomicInteger serviceCount = new AtomicInteger();
        // A one-slot holder lets the listener, built before the Session exists, reach it later.
        // onServiceFound treats an empty slot as inactive.
        Session[] holder = new Session[1];
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                deliverFailure(holder, callback, "DOOR_ENDPOINT_DISCOVERY_FAILED");
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                Session session = holder[0];
                // Services of any other type, and any found after the session ended, are ignored.
                if (session == null || !session.isActive()
                        || !"_refu-door._tcp.".equals(info.getServiceType())) {
                    return;
                }
                // Counts every found event of the door type, repeats and ones that later fail to
                // resolve included, for the summary callback.
                serviceCount.incrementAndGet();
                resolveCandidate(manager, info, expectedNetwork, session, candidates, main, 1);
            }
        };
        Session session = new Session(manager, listener);
        holder[0] = session;
        Runnable timeout = () -> {
            // Does nothing if cancel or deliverFailure already cleared the flag, so a late timeout
            // after a failure is harmless.
            if (!session.active.compareAndSet(true, false)) return;
            try {
                manager.stopServiceDiscovery(listener);
            } catch (RuntimeException ignored) {
                // Stopping discovery is best effort only.
            }
            List<DoorLanPairingCandidate> discovered;
            synchronized (candidates) {
                discovered = orderCandidates(candidates);
            }
            // The summary is reported before the outcome on this path only. The failure path in
            // deliverFailure skips it.
            callback.onDiscoverySummary(serviceCount.get(), discovered.size());
            if (discovered.isEmpty()) {
                callback.onFailure("DOOR_ENDPOINT_NOT_FOUND");
            } else {
                callback.onCandidates(Collections.unmodifiableList(discovered));
            }
        };
        // Posted before discoverServices, so the session ends even if discovery never reports
        // anything. If discoverServices throws, deliverFailure clears the flag first and this
        // timeout later returns at once.
        main.postDelayed(timeout, TIMEOUT_MS);
        try {
            manager.discoverServices(
                    "_refu-door._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (RuntimeException e) {
            deliverFailure(holder, callback, "DOOR_ENDPOINT_DISCOVERY_FAILED");
        }
        return session;
    }

    private static void resolveCandidate(
            NsdManager manager, NsdServiceInfo serviceInfo,
            Network expectedNetwork,
            Session session, Map<String, DoorLanPairingCandidate> candidates, Handler main,
            int attempt) {
        // Retries posted earlier stop here once the session has ended.
        if (!session.isActive()) return;
        try {
            NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo ignored, int errorCode) {
                    // Attempt 1 failing posts attempt 2 after 250 ms. Attempt 2 failing posts
                    // nothing more, and the service is simply absent.
                    if (session.isActive() && attempt < RESOLVE_ATTEMPTS) {
                        main.postDelayed(
                                () -> resolveCandidate(
                                        manager, serviceInfo, expectedNetwork, session,
                                        candidates, main, attempt + 1),
                                RESOLVE_RETRY_MS);
                    }
                }

                @Override
                public void onServiceResolved(NsdServiceInfo resolved) {
                    if (!session.isActive()) return;
                    // Services resolved on a different network than the expected one are dropped
                    // before any address is read.
                    if (!isCompatibleSourceNetwork(expectedNetwork, resolved)) return;
                    for (InetAddress address : resolvedAddresses(resolved)) {
                        try {
                            DoorLanPairingCandidate candidate = DoorLanPairingCandidate.create(
                                    resolved.getServiceName(), "", address, resolved.getPort());
                            // The key is addressKey plus port. putIfAbsent keeps the first
                            // candidate, so two services resolving to the same address and port
                            // yield one entry.
                            String key = DoorLanPairingCandidate.addressKey(address)
                                    + ":" + candidate.port();
                            synchronized (candidates) {
                                candidates.putIfAbsent(key, candidate);
                            }
                        } catch (IllegalArgumentException ignored) {
                            // Skip this address and keep the others.
                        }
                    }
                }
            };
            // A synchronous throw from resolveService follows the same single-retry rule as
            // onResolveFailed.
            manager.resolveService(serviceInfo, resolveListener);
        } catch (RuntimeException e) {
            if (session.isActive() && attempt < RESOLVE_ATTEMPTS) {
                main.postDelayed(
                        () -> resolveCandidate(
                                manager, serviceInfo, expectedNetwork, session, candidates,
                                main, attempt + 1),
                        RESOLVE_RETRY_MS);
            }
        }
    }

    /**
     * Builds a deduplicated candidate list ordered by address priority and capped at
     * {@link #MAX_CANDIDATES}.
     */
    static List<DoorLanPairingCandidate> candidatesFor(
            String serviceName, int port, List<InetAddress> addresses) {
        // A null address list yields an empty list. The key and ordering match live discovery, so
        // both paths rank addresses the same way.
        Map<String, DoorLanPairingCandidate> unique = new LinkedHashMap<>();
        if (addresses != null) {
            for (InetAddress address : addresses) {
                try {
                    DoorLanPairingCandidate candidate =
                            DoorLanPairingCandidate.create(serviceName, "", address, port);
                    String key = DoorLanPairingCandidate.addressKey(address) + ":" + port;
                    unique.putIfAbsent(key, candidate);
                } catch (IllegalArgumentException ignored) {
                    // Addresses that cannot form a candidate are skipped.
                }
            }
        }
        return orderCandidates(unique);
    }

    private static List<DoorLanPairingCandidate> orderCandidates(
            Map<String, DoorLanPairingCandidate> candidates) {
        List<DoorLanPairingCandidate> ordered = new ArrayList<>(candidates.values());
        // Lower addressPriority sorts first, and ties break by addressKey string order, so the
        // result does not depend on resolve timing.
        ordered.sort(Comparator
                .comparingInt((DoorLanPairingCandidate candidate) ->
                        DoorLanPairingCandidate.addressPriority(candidate.address()))
                .thenComparing(candidate -> DoorLanPairingCandidate.addressKey(candidate.address())));
        if (ordered.size() > MAX_CANDIDATES) {
            // Copies the sublist so the returned list does not share storage with the full list.
            return new ArrayList<>(ordered.subList(0, MAX_CANDIDATES));
        }
        return ordered;
    }

    /** A null network on either side counts as compatible; otherwise both must be equal. */
    static boolean isCompatibleSourceNetwork(
            Network expectedNetwork, Network sourceNetwork) {
        return expectedNetwork == null || sourceNetwork == null
                || expectedNetwork.equals(sourceNetwork);
    }

    private static boolean isCompatibleSourceNetwork(
            Network expectedNetwork, NsdServiceInfo resolved) {
        // Below Android 14 no network check is made and every resolved service is accepted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        try {
            return isCompatibleSourceNetwork(expectedNetwork, resolved.getNetwork());
        } catch (RuntimeException e) {
            // Unreadable network metadata is treated as compatible.
            return true;
        }
    }

    private static List<InetAddress> resolvedAddresses(NsdServiceInfo resolved) {
        // On Android 14 and later the full host address list is preferred. A null, empty or
        // throwing result falls back to getHost, and a null host gives an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                List<InetAddress> addresses = resolved.getHostAddresses();
                if (addresses != null && !addresses.isEmpty()) return addresses;
            } catch (RuntimeException ignored) {
                // Fall back to the legacy single-host getter.
            }
        }
        InetAddress host = resolved.getHost();
        return host == null ? Collections.emptyList() : Collections.singletonList(host);
    }

    private static void deliverFailure(
            Session[] holder, Callback callback, String code) {
        Session session = holder[0];
        // The compareAndSet makes sure the failure is delivered at most once, and never after the
        // timeout or cancel has ended the session.
        if (session != null && session.active.compareAndSet(true, false)) {
            try {
                session.manager.stopServiceDiscovery(session.listener);
            } catch (RuntimeException ignored) {
                // The failure path is already terminal.
            }
            callback.onFailure(code);
        }
    }

    /**
     * The active flag starts true and is cleared once by whichever of timeout, failure or cancel
     * comes first. Resolve callbacks check it to stop adding candidates.
     */
    static final class Session {
        private final NsdManager manager;
        private final NsdManager.DiscoveryListener listener;
        private final AtomicBoolean active = new AtomicBoolean(true);

        Session(NsdManager manager, NsdManager.DiscoveryListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        /**
         * Stops discovery without calling the Callback. The pending timeout and any queued resolve
         * retries then see the session inactive and do nothing.
         */
        void cancel() {
            if (active.compareAndSet(true, false)) {
                try {
                    manager.stopServiceDiscovery(listener);
                } catch (RuntimeException ignored) {
                    // Stopping discovery is best effort only.
                }
            }
        }

        boolean isActive() {
            return active.get();
        }
    }

    interface Callback {
        /**
         * A no-op by default. It is called once, just before onCandidates or onFailure, but only
         * when the timeout ends the session.
         */
        default void onDiscoverySummary(int serviceCount, int candidateCount) {
        }

        void onCandidates(List<DoorLanPairingCandidate> candidates);

        void onFailure(String code);
    }
}
