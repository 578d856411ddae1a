package com.example.stubs.host;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stands in for libcore's per-network DNS under Robolectric: Android's Network.openConnection
 * (its okhttp) asks Network.getAllByName even for IP literals, which calls the libcore-only
 * InetAddress.getAllByNameOnNet (NoSuchMethodError on a JDK). Registered in robolectric.properties.
 */
@Implements(Network.class)
public class ShadowNetworkDns extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
