package com.example.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.net.InetAddress;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stands in for the phone's radio and permission state under Robolectric: one connected Wi-Fi
 * (SSID, an address in the door's /24, the capabilities an SDK 35 Wi-Fi request asks for) whose
 * sockets reach the door stand-in through LoopbackRedirectSocketFactory, the AndroidKeyStore
 * provider, and the app's runtime permissions granted (a test may deny them again).
 */
public final class HostWifi {
    public static final String SSID = "DoorNet";
    public static final String PHONE_IP = "10.213.0.5";

    private HostWifi() {}

    /** Connects Wi-Fi and grants permissions; doorIp:doorPort is delivered to 127.0.0.1:realPort. */
    public static Network install(Application app, String doorIp, int doorPort, int realPort) throws Exception {
        AndroidKeyStoreProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(wi);
        s.setSSID(SSID);
        s.setBSSID("02:00:00:aa:bb:cc");
        s.setInetAddress(InetAddress.getByName(PHONE_IP));
        s.setSupplicantState(SupplicantState.COMPLETED);
        s.setNetworkId(7);
        s.setRssi(-45);
        s.setFrequency(5180);
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        shadowOf(wm).setConnectionInfo(wi);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager scm = shadowOf(cm);
        // setActiveNetworkInfo makes a fresh Network (netId 1) under this test's shadow of Network
        scm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = cm.getActiveNetwork();
        if (!(Shadow.extract(wifi) instanceof ShadowNetworkDns)) {
            throw new IllegalStateException("ShadowNetworkDns is not registered: run the test with @RunWith(DoorTestRunner.class)");
        }
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        lp.addLinkAddress(new LinkAddress(PHONE_IP + "/24"));
        scm.setLinkProperties(wifi, lp);
        shadowOf(wifi).setSocketFactory(new LoopbackRedirectSocketFactory(InetAddress.getByName(doorIp), doorPort, realPort));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // a Wi-Fi NetworkRequest on SDK 35 asks for NOT_VCN_MANAGED; without it no request matches
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).setTransportInfo(wi);
        scm.setNetworkCapabilities(wifi, caps);
        return wifi;
    }
}
