package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.example.stubs.door.AdminApi;
import com.example.stubs.door.Door;
import com.example.stubs.door.DoorBle;
import com.example.stubs.door.LanPakeApi;
import com.example.stubs.door.MemberApi;
import com.example.stubs.door.PairingApi;
import com.example.stubs.host.AndroidKeyStoreProvider;
import com.example.stubs.host.HostWifi;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;

/**
 * Shared set-up for tests that talk to the door: `@Rule public final DoorTestSupport door = new
 * DoorTestSupport();` starts the door stand-in with all its endpoints, connects the host's Wi-Fi
 * to it and grants permissions; pair() gives a paired phone through the app's own enrollment.
 */
public final class DoorTestSupport extends ExternalResource {
    public Door door;
    public Application app;
    public DoorBle ble;
    public AdminApi admin;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        door = new Door();
        PairingApi.install(door);
        LanPakeApi.install(door);
        MemberApi.install(door);
        admin = AdminApi.install(door);
        HostWifi.install(app, Door.ADDRESS, Door.LAN_PORT, door.port());
        ble = new DoorBle(app, door);
    }

    @Override
    protected void after() {
        // closes the screens open() started, so their network leases do not outlive the test
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        DoorAttendanceClient.clearAllInMemorySessions();
        DoorAppAdminClient.clearAllInMemorySessions();
        door.close();
        AndroidKeyStoreProvider.uninstall();
    }

    /** Starts a screen as the system would (create … resume); after() closes it again. */
    public <A extends Activity> A open(Class<A> screen, Intent intent) {
        return start(screen, intent).get();
    }

    /** As open(), giving the controller, so a test can leave the screen and come back to it. */
    public <A extends Activity> ActivityController<A> start(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** Pairs this phone to member m with an invitation, through DoorPairingCodeEnrollmentClient. */
    public void pair(Door.Member m) {
        DoorPairingInvitation invitation = DoorPairingInvitation.parse(door.invitation(door.issuePairingCode(m.id)));
        AtomicReference<String> outcome = new AtomicReference<>();
        DoorPairingCodeEnrollmentClient.enroll(app, DoorPairingCodeEnrollmentClient.newAttempt(invitation.discovery(),
                invitation.code(), DoorPairingCodeEnrollmentClient.newClientRequestId()),
                new DoorPairingCodeEnrollmentClient.Callback() {
                    @Override public void onSuccess() { outcome.set("ok"); }
                    @Override public void onFailure(DoorPairingCodeEnrollmentClient.Failure f) { outcome.set(f.code); }
                });
        waitFor(() -> outcome.get() != null);
        if (!"ok".equals(outcome.get())) throw new AssertionError("pairing failed: " + outcome.get());
    }

    /** Runs the main looper until condition holds (the app's workers post their results there); 20 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As waitFor, with the main looper's clock running alongside real time (BLE timers, advertising, retries). */
    public static void waitInTime(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
