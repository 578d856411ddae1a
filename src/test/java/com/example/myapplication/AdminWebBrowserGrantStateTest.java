package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.ViewModelProvider;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The one-time admin page grant survives a re-created AdminWebActivity (J24). */
@RunWith(RobolectricTestRunner.class)
public class AdminWebBrowserGrantStateTest {
    private static final String GRANT = "0123456789abcdef0123456789abcdef";

    @Test
    public void aRecreatedActivityKeepsTheGrantUntilItIsDeliveredOrExpires() {
        Context app = RuntimeEnvironment.getApplication();
        // No Wi-Fi, so the preflight fails at once and never reaches the network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        app.getSharedPreferences("local_door_credentials", Context.MODE_PRIVATE).edit()
                .putString("https_base_url", "https://127.0.0.1:9")
                .putString("https_certificate_sha256", "ab".repeat(32))
                .commit();
        Intent intent = new Intent(app, AdminWebActivity.class)
                .putExtra(AdminWebActivity.EXTRA_BROWSER_GRANT, GRANT)
                .putExtra(AdminWebActivity.EXTRA_BROWSER_GRANT_DEADLINE_ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 60_000L);
        ActivityController<AdminWebActivity> controller =
                Robolectric.buildActivity(AdminWebActivity.class, intent).setup();
        AdminWebBrowserGrantState first = state(controller);

        // The re-created activity reads stripped extras (null and 0) and must keep the grant.
        controller.recreate();
        AdminWebBrowserGrantState state = state(controller);
        assertEquals(first, state);
        assertFalse(controller.get().isFinishing());
        assertTrue(state.hasActiveGrant());
        assertEquals(GRANT, state.browserGrant());

        // Once handed to the WebView it is never sent again, yet the page may still reload.
        state.markDeliveredToWebView();
        assertFalse(state.hasActiveGrant());
        assertTrue(state.canLoadBrowser());

        // An undelivered grant stops loading at its deadline.
        AdminWebBrowserGrantState fresh = new AdminWebBrowserGrantState();
        fresh.acceptLaunchGrant(GRANT, SystemClock.elapsedRealtime() + 1_000L);
        assertTrue(fresh.canLoadBrowser());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(fresh.canLoadBrowser());
        controller.pause().stop().destroy();
    }

    private static AdminWebBrowserGrantState state(ActivityController<AdminWebActivity> controller) {
        return new ViewModelProvider(controller.get()).get(AdminWebBrowserGrantState.class);
    }
}
