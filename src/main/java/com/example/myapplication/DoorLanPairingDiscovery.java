/*
 * Runs one DNS-SD browse for the door service type, resolves each service it finds, and reports to
 * the Callback once, either when a fixed timer ends or on an earlier failure. The Session's active
 * flag is the single gate: whichever of cancel, the timer or deliverFailure changes it from true
 * to false first stops discovery, and the others do nothing. As a result, the callback fires at
 * most once and never after cancel. Resolved services that advertise lanPake version 2 become
 * candidates in a map shared across threads; services that list the capability without version 2
 * only record that a firmware upgrade is needed.
 */
package com.example.myapplication;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Time-bounded DNS-SD discovery and resolution of door pairing candidates. */
final class DoorLanPairingDiscovery {
    static final String SERVICE_TYPE = "_refu-door._tcp.";
    /**
     * Results are delivered only after this delay, even if candidates turn up earlier.
     */
    static final long TIMEOUT_MS = 5_000L;

    interface Callback {
        void onCandidates(List<DoorLanPairingCandidate> candidates);
        void onFailure(String code);
    }

    static final class Session {
        private final NsdManager manager;
        private final NsdManager.DiscoveryListener listener;
        /**
         * Starts true and, once set to false, never becomes true again.
         */
        private final AtomicBoolean active = new AtomicBoolean(true);

        private Session(NsdManager manager, NsdManager.DiscoveryListener listener) {
            this.manager = manager; this.listener = listener;
        }

        void cancel() {
            // compareAndSet makes sure stopServiceDiscovery runs once, even if the session is
            // cancelled repeatedly or at the same time as the timer.
            if (active.compareAndSet(true, false)) {
                try { manager.stopServiceDiscovery(listener); }
                catch (RuntimeException ignored) {}
            }
        }
        boolean isActive() { return active.get(); }
    }

    private DoorLanPairingDiscovery() {}

    static Session start(NsdManager manager, Callback callback) {
        if (manager == null || callback == null) throw new IllegalArgumentException("LAN_PAIRING_INPUT_INVALID");
        // The timer runs on the main looper, so candidate and not-found results arrive on the main
        // thread; deliverFailure runs on whichever thread calls it.
        Handler main = new Handler(Looper.getMainLooper());
        // Keyed by host address; when the same address is resolved again, the entry is replaced
        // but keeps its original position.
        Map<String, DoorLanPairingCandidate> byAddress = new LinkedHashMap<>();
        AtomicBoolean incompatibleFirmwareFound = new AtomicBoolean(false);
        // A one-element array lets the listener, created before the Session, find the session
        // later; onServiceFound returns early until the slot is filled.
        Session[] slot = new Session[1];
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // A failed start ends the session with LAN_PAIRING_DISCOVERY_FAILED, unless the
                // timer or cancel has already ended it.
                deliverFailure(slot, callback, "LAN_PAIRING_DISCOVERY_FAILED");
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
            @Override public void onDiscoveryStarted(String serviceType) {}
            @Override public void onDiscoveryStopped(String serviceType) {}
            @Override public void onServiceLost(NsdServiceInfo serviceInfo) {}

            @Override public void onServiceFound(NsdServiceInfo serviceInfo) {
                Session session = slot[0];
                // The service type must match exactly; other service types and inactive sessions
                // are ignored without resolving.
                if (session == null || !session.isActive() || !SERVICE_TYPE.equals(serviceInfo.getServiceType())) return;
                try {
                    manager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                        @Override public void onResolveFailed(NsdServiceInfo failedService, int errorCode) {}
                        @Override public void onServiceResolved(NsdServiceInfo resolved) {
                            // Checked again because resolution finishes asynchronously and may
                            // arrive after cancel or the timeout.
                            if (!session.isActive()) return;
                            if (!supportsLanPake(resolved)) {
                                // A service that has the capability token but not version 2 is not
                                // added; it only changes the final failure code.
                                if (hasLanPakeCapability(resolved)) incompatibleFirmwareFound.set(true);
                                return;
                            }
                            try {
                                DoorLanPairingCandidate candidate = DoorLanPairingCandidate.create(
                                        resolved.getServiceName(), txt(resolved, "doorId"),
                                        resolved.getHost(), resolved.getPort());
                                // One entry per resolved host address.
                                String key = candidate.address().getHostAddress();
                                // Locked because resolver callbacks and the main-thread timer
                                // touch the map from different threads.
                                synchronized (byAddress) { byAddress.put(key, candidate); }
                            } catch (IllegalArgumentException ignored) {}
                        }
                    });
                } catch (RuntimeException ignored) {}
            }
        };
        Session session = new Session(manager, listener); slot[0] = session;
        main.postDelayed(() -> {
            // If cancel or a failure already ended the session, nothing is delivered here.
            if (!session.active.compareAndSet(true, false)) return;
            try { manager.stopServiceDiscovery(listener); } catch (RuntimeException ignored) {}
            List<DoorLanPairingCandidate> found;
            // The map is copied under the lock so the callback receives a snapshot that later
            // resolutions cannot change.
            synchronized (byAddress) { found = new ArrayList<>(byAddress.values()); }
            if (found.isEmpty()) {
                // With no candidates, the code is upgrade-required if any incompatible service was
                // seen, and not-found otherwise.
                callback.onFailure(incompatibleFirmwareFound.get()
                        ? "LAN_PAIRING_FIRMWARE_UPGRADE_REQUIRED"
                        : "LAN_PAIRING_NOT_FOUND");
            } else {
                callback.onCandidates(Collections.unmodifiableList(found));
            }
        }, TIMEOUT_MS);
        // Started after the timer is posted; if this call throws, deliverFailure clears active and
        // the timer later returns without doing anything.
        try { manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener); }
        catch (RuntimeException exception) { deliverFailure(slot, callback, "LAN_PAIRING_DISCOVERY_FAILED"); }
        return session;
    }

    static boolean supportsLanPake(NsdServiceInfo serviceInfo) {
        if (serviceInfo == null) return false;
        String version = txt(serviceInfo, "lanPake");
        // Reads the version from lanPake and falls back to lanPakeVersion when lanPake is not "2",
        // so lanPake "1" with lanPakeVersion "2" still passes.
        if (!"2".equals(version)) version = txt(serviceInfo, "lanPakeVersion");
        String capabilities = txt(serviceInfo, "capabilities");
        return "2".equals(version) && hasLanPakeCapability(serviceInfo);
    }

    private static boolean hasLanPakeCapability(NsdServiceInfo serviceInfo) {
        String capabilities = txt(serviceInfo, "capabilities");
        // Requires a comma-separated list of lowercase tokens that contains exactly lan-pake, such
        // as "lan-pake" or "ble,lan-pake,ota"; "lan-pake2", "LAN-PAKE" and lists with spaces all
        // fail.
        return capabilities.matches(
                "(?:lan-pake|[a-z0-9_-]+(?:,[a-z0-9_-]+)*,lan-pake(?:,[a-z0-9_-]+)*|" +
                "lan-pake(?:,[a-z0-9_-]+)*)");
    }

    private static String txt(NsdServiceInfo serviceInfo, String key) {
        Map<String, byte[]> attributes = serviceInfo.getAttributes();
        byte[] value = attributes.get(key);
        // A missing key or a key without a value yields an empty string; otherwise the bytes are
        // decoded as US-ASCII and trimmed.
        return value == null ? "" : new String(value, StandardCharsets.US_ASCII).trim();
    }

    private static void deliverFailure(Session[] slot, Callback callback, String code) {
        Session session = slot[0];
        // Uses the same compare-and-set gate as cancel and the timer, so a failure after either of
        // them is dropped.
        if (session == null || !session.active.compareAndSet(true, false)) return;
        try { session.manager.stopServiceDiscovery(session.listener); }
        catch (RuntimeException ignored) {}
        callback.onFailure(code);
    }
}
