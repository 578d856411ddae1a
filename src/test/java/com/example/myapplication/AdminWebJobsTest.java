package com.example.myapplication;

import static com.example.myapplication.DoorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.example.stubs.door.Door;
import com.example.stubs.host.DoorTestRunner;
import java.io.InputStream;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** Jobs J22–J25 on the account screen: administrator status, the admin-web window, the admin page. */
@RunWith(DoorTestRunner.class)
public class AdminWebJobsTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    private DoorPairingActivity adminScreen() {
        t.door.member.administrator = true;
        t.pair(t.door.member);
        DoorPairingActivity a = t.open(DoorPairingActivity.class, null);
        waitFor(() -> text(a, R.id.textConfiguredCredential).contains("管理员") && a.findViewById(R.id.switchAdminWeb).isEnabled());
        return a;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** GET of an admin page URL the way the WebView would: pinned TLS over the Wi-Fi network; status + body. */
    private String fetch(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) t.app.getSystemService(ConnectivityManager.class)
                .getActiveNetwork().openConnection(new URL(url));
        c.setSSLSocketFactory(DoorLocalHttpsClient.pinnedContext(t.door.pin).getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** J22 + J23: live role and window state, the window switched on and off, a demoted member. */
    @Test
    public void adminStatusAndWindowOnOff() {
        DoorPairingActivity a = adminScreen();
        assertTrue(text(a, R.id.textAdminWebStatus).contains("当前未开放"));
        ((CompoundButton) a.findViewById(R.id.switchAdminWeb)).setChecked(true);
        waitFor(() -> text(a, R.id.textAdminWebStatus).startsWith("已开放 · 剩余 30:00"));
        assertTrue(t.admin.web.open());
        a.findViewById(R.id.btnDisableAdminWeb).performClick();
        waitFor(() -> text(a, R.id.textAdminWebStatus).contains("当前未开放"));
        assertFalse(t.admin.web.open());

        synchronized (t.door) {
            t.door.member.administrator = false;
        }
        a.findViewById(R.id.btnRefreshAdminWebStatus).performClick();
        waitFor(() -> text(a, R.id.textConfiguredCredential).contains("普通成员"));
        assertEquals(View.GONE, a.findViewById(R.id.btnUserManagement).getVisibility());
    }

    /** J24: with the window opened, the in-app admin page gets a one-time grant; the door's page takes it once. */
    @Test
    public void openAdminPageInApp() throws Exception {
        DoorPairingActivity a = adminScreen();
        a.findViewById(R.id.switchAdminWeb).performClick();
        waitFor(() -> a.findViewById(R.id.btnOpenAdminWeb).isEnabled());
        a.findViewById(R.id.btnOpenAdminWeb).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent page = shadowOf(a).getNextStartedActivity();
        ActivityController<AdminWebActivity> screen = t.start(AdminWebActivity.class, page);
        AdminWebActivity web = screen.get();
        // left while the pinned connection is being checked and come back to: the check runs again
        screen.pause().stop().restart().resume();
        waitFor(() -> text(web, R.id.textAdminWebContainerStatus).equals("固定证书已验证"));
        String url = shadowOf((WebView) web.findViewById(R.id.adminWebView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://" + Door.ADDRESS + "/admin?grant="));
        String first = fetch(url);
        assertTrue(first, first.startsWith("200 ") && first.contains(t.door.id) && first.contains("林晓（管理员）"));
        assertTrue(fetch(url).startsWith("403 "));
    }

    /** J25: the desktop link on the clipboard is the admin page with a fresh grant. */
    @Test
    public void copyDesktopLink() throws Exception {
        DoorPairingActivity a = adminScreen();
        a.findViewById(R.id.btnCopyDesktopAdminWebLink).performClick();
        ClipboardManager clipboard = t.app.getSystemService(ClipboardManager.class);
        waitFor(() -> clipboard.hasPrimaryClip());
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(url, url.startsWith("https://" + Door.ADDRESS + "/admin?grant="));
        assertTrue(fetch(url).startsWith("200 "));
        assertTrue(t.admin.web.open());
    }
}
