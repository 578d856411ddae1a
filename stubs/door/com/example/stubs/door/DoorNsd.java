package com.example.stubs.door;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Stands in for the door's mDNS answer: Robolectric's NsdManager only records the app's listeners,
 * so this hands every listener browsing _refu-door._tcp. the door's service (its private address,
 * port 443, TXT lanPake=2, capabilities, doorId) and resolves it.
 */
public final class DoorNsd {
    public static final String TYPE = "_refu-door._tcp.";

    private DoorNsd() {}

    /** Answers the app's running browse and resolves; returns how many listeners were answered. */
    public static int answer(Context context, Door door) throws Exception {
        NsdManager nsd = context.getSystemService(NsdManager.class);
        ShadowNsdManager s = shadowOf(nsd);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Refu Door " + door.id);
        found.setServiceType(TYPE);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(TYPE);
        resolved.setHostAddresses(Collections.singletonList(InetAddress.getByName(Door.ADDRESS)));
        resolved.setPort(Door.LAN_PORT);
        resolved.setAttribute("lanPake", "2");
        resolved.setAttribute("capabilities", "ota,lan-pake");
        resolved.setAttribute("doorId", door.id);
        int n = 0;
        // the shadow's getters answer null, not an empty list, when nothing is registered
        List<NsdManager.DiscoveryListener> browsing = s.getDiscoveryListeners(TYPE);
        for (NsdManager.DiscoveryListener l : browsing == null ? List.<NsdManager.DiscoveryListener>of() : browsing) {
            l.onServiceFound(found);
            n++;
        }
        List<NsdManager.ResolveListener> resolving = s.getResolveListeners(found);
        for (NsdManager.ResolveListener l : resolving == null ? List.<NsdManager.ResolveListener>of() : resolving) {
            // Android frees a ResolveListener once it has answered; the shadow does not
            java.lang.reflect.Method m = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
            m.setAccessible(true);
            m.invoke(s, l);
            l.onServiceResolved(resolved);
            n++;
        }
        List<NsdManager.ServiceInfoCallback> watching = s.getServiceInfoCallbacks(found);
        for (NsdManager.ServiceInfoCallback cb : watching == null ? List.<NsdManager.ServiceInfoCallback>of() : watching) {
            cb.onServiceUpdated(resolved);
            n++;
        }
        return n;
    }
}
