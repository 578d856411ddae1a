/*
 * Drives the main screen and the auto-unlock service end to end against the door's BLE side, using
 * the rule's door, app context and BLE simulator. Robolectric does not run started services by
 * itself. services() therefore drains the shadow application's start and stop queues into one
 * ServiceController. Every wait that involves the service calls it inside the wait condition, so
 * each poll also delivers pending commands. Assertions read the door's openings list and its
 * attendance records, counted per source for the paired member.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;
import com.example.stubs.host.DoorTestRunner;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** J1, J2, J3 on the main screen and J40, the auto-unlock service's intent API, against the door's BLE face. */
@RunWith(DoorTestRunner.class)
public class DoorBleJobsTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();
    /**
     * Null until the first start intent arrives, and set back to null when a stop is seen, so a
     * later start builds a fresh instance.
     */
    private ServiceController<AutoDoorUnlockService> service;

    /** Plays the system's part for the app's service: each start reaches the one instance, a stop destroys it. */
    private boolean services() {
        Intent started;
        // Each queued start intent is taken once. The first one both creates the service and is
        // delivered as a command, the same order as onCreate followed by onStartCommand.
        while ((started = shadowOf(t.app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(AutoDoorUnlockService.class, started).create();
            service.withIntent(started).startCommand(0, 0);
        }
        // At most one stop is handled per call, after all the starts queued in the same poll have
        // been delivered.
        if (shadowOf(t.app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        // Always true, so it can lead a && wait condition purely for its side effect.
        return true;
    }

    /** The system ends the service with the test, so no later test waits for its link to go quiet. */
    @After
    public void destroyService() {
        // Idling after the destroy runs any callbacks the teardown posted to the main looper
        // within this test.
        if (service != null) service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Network work still running from an earlier screen pauses the scanner; the service starts once it is done. */
    private static void awaitNoScanPause() {
        // Polls, with the looper clock advancing, until the service's static pause flag reads
        // false. Both tests that start the service call this first.
        DoorTestSupport.waitInTime(() -> !AutoDoorUnlockService.isScanPausedForNetworkWork());
    }

    private MainActivity mainScreen() {
        // Pairing happens before the activity is created, so the screen starts with a stored
        // credential.
        t.pair(t.door.member);
        return t.open(MainActivity.class, null);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int records(String source) {
        // Counts under the door's monitor, so the stream reads the records list without another
        // thread holding that lock changing it.
        synchronized (t.door) {
            return (int) t.door.records.stream().filter(r -> r.source.equals(source) && r.memberId.equals(t.door.member.id)).count();
        }
    }

    /** Taps the open button once it is usable again and waits for the result bar to show the failure's message. */
    private void openAndExpect(MainActivity a, DoorBleClient.Failure failure) {
        // The button is disabled while an earlier attempt is in progress. The tap waits until that
        // attempt's result has re-enabled it.
        DoorTestSupport.waitInTime(() -> a.findViewById(R.id.btnOpenDoor).isEnabled());
        a.findViewById(R.id.btnOpenDoor).performClick();
        // The expected text comes from the same failure-to-resource mapping the app uses, so a
        // wording change does not break the test.
        String message = a.getString(DoorBleFailureMessages.resource(failure));
        DoorTestSupport.waitInTime(() -> text(a, R.id.textOpenResult).equals(message));
    }

    @Test
    public void unlockFromTheMainScreenThenRefusedOnceRevokedAndWithBluetoothOff() {
        // pairs on the account screen opened from the profile tab, then comes back to the main screen
        ActivityController<MainActivity> main = t.start(MainActivity.class, null);
        MainActivity a = main.get();
        // The settings tap only records a start request. The pairing screen is opened from that
        // intent by hand, and the main screen is paused and stopped to mirror leaving it.
        a.findViewById(R.id.btnNavProfile).performClick();
        a.findViewById(R.id.btnProfileSettings).performClick();
        main.pause().stop();
        DoorPairingActivity pairing = t.open(DoorPairingActivity.class, shadowOf(a).getNextStartedActivity());
        // The invitation goes on the clipboard so the paste button fills it in.
        t.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("invitation",
                t.door.invitation(t.door.issuePairingCode(t.door.member.id))));
        pairing.findViewById(R.id.btnPairPasteInvitation).performClick();
        pairing.findViewById(R.id.btnPairClaim).performClick();
        // The main screen resumes only after the credential is stored, so its resume sees a paired
        // phone.
        DoorTestSupport.waitFor(() -> DoorLocalCredentials.isConfigured(t.app));
        main.restart().resume();
        a.findViewById(R.id.btnNavHome).performClick();
        // Both door controls must be enabled once a credential exists.
        assertTrue(a.findViewById(R.id.btnOpenDoor).isEnabled() && a.findViewById(R.id.switchAutoUnlock).isEnabled());
        a.findViewById(R.id.btnOpenDoor).performClick();
        DoorTestSupport.waitInTime(() -> text(a, R.id.textLockState).equals(a.getString(R.string.door_unlocked)));
        assertEquals(List.of(t.door.member.id), t.ble.openings);

        // Revoking the stored key at the door makes the next signed open fail with
        // AUTHENTICATION_FAILED.
        t.door.revoke(DoorLocalCredentials.credentialKey(t.app));
        openAndExpect(a, DoorBleClient.Failure.AUTHENTICATION_FAILED);
        // With the adapter disabled, the failure is BLUETOOTH_OFF.
        shadowOf(t.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        openAndExpect(a, DoorBleClient.Failure.BLUETOOTH_OFF);
        // Neither refused attempt added an opening.
        assertEquals(1, t.ble.openings.size());
    }

    @Test
    public void manualCheckInIsRecordedByTheDoor() {
        MainActivity a = mainScreen();
        a.findViewById(R.id.btnManualCheckin).performClick();
        DoorTestSupport.waitInTime(() -> text(a, R.id.textOpenResult).equals(a.getString(R.string.attendance_checkin_success)));
        assertEquals(1, records("ble"));
        // A check-in writes one "ble" record and opens nothing.
        assertEquals(List.of(), t.ble.openings);
    }

    @Test
    public void autoUnlockSwitchRunsTheServiceThatUnlocksOnTheRadarIntent() {
        t.pair(t.door.member);
        ActivityController<MainActivity> main = t.start(MainActivity.class, null);
        MainActivity a = main.get();
        // A 64-byte MTU forces each signed request to be split into several fragments.
        t.ble.maxMtu = 64; // the signed requests go out in F3 fragments
        awaitNoScanPause();
        // Turning the switch on asks the app to start the service, and services() inside the wait
        // delivers that start.
        a.findViewById(R.id.switchAutoUnlock).performClick();
        String waiting = a.getString(R.string.auto_status_waiting_for_intent);
        DoorTestSupport.waitInTime(() -> services() && text(a, R.id.textAutoUnlockStatus).equals(waiting));
        assertEquals(List.of(), t.ble.openings);

        // Simulates the phone approaching the door. The service answers by unlocking without any
        // tap.
        t.ble.approach();
        String success = a.getString(R.string.auto_status_success);
        DoorTestSupport.waitInTime(() -> services() && text(a, R.id.textAutoUnlockStatus).equals(success));
        assertEquals(List.of(t.door.member.id), t.ble.openings);
        // The automatic unlock is recorded under source "radar".
        assertEquals(1, records("radar"));

        // the open button's answer comes while the screen is away; back on it, the button is usable again
        String rearmed = a.getString(R.string.auto_status_rearmed);
        // The button is tapped only after the status reports rearmed following the success.
        DoorTestSupport.waitInTime(() -> services() && text(a, R.id.textAutoUnlockStatus).equals(rearmed));
        a.findViewById(R.id.btnOpenDoor).performClick();
        // The screen is stopped before the open's answer arrives. The wait ends when the door
        // counts the second opening.
        main.pause().stop();
        DoorTestSupport.waitInTime(() -> services() && t.ble.openings.size() == 2);
        main.restart().resume();
        // After resuming, the button must be clickable and show its idle label.
        assertTrue(a.findViewById(R.id.btnOpenDoor).isClickable());
        assertEquals(a.getString(R.string.nearby_ble_open), text(a, R.id.btnOpenDoor));
    }

    @Test
    public void serviceIntentApiUnlocksAndChecksInOverThePersistentLink() {
        t.pair(t.door.member);
        // Broadcast results arrive in order, so index 0 is the unlock and index 1 the check-in.
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AutoDoorUnlockService.ACTION_MANUAL_UNLOCK_RESULT);
        filter.addAction(AutoDoorUnlockService.ACTION_MANUAL_CHECKIN_RESULT);
        t.app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        awaitNoScanPause();
        // Started through the service's static API rather than the switch. services() then builds
        // the instance.
        AutoDoorUnlockService.start(t.app);
        DoorTestSupport.waitInTime(() -> services() && AutoDoorUnlockService.PHASE_WAITING_FOR_INTENT
                .equals(AutoDoorUnlockService.getLastPhase(t.app)));

        // The generation 7 is sent with the request and must come back in the result, letting a
        // caller match answer to request.
        AutoDoorUnlockService.requestManualUnlock(t.app, 7L);
        DoorTestSupport.waitInTime(() -> services() && results.size() == 1);
        assertEquals(true, results.get(0).getBooleanExtra(AutoDoorUnlockService.EXTRA_MANUAL_UNLOCK_SUCCEEDED, false));
        assertEquals(7L, results.get(0).getLongExtra(AutoDoorUnlockService.EXTRA_MANUAL_REQUEST_GENERATION, 0L));
        assertEquals(List.of(t.door.member.id), t.ble.openings);

        AutoDoorUnlockService.requestManualCheckin(t.app);
        DoorTestSupport.waitInTime(() -> services() && results.size() == 2);
        assertEquals(true, results.get(1).getBooleanExtra(AutoDoorUnlockService.EXTRA_MANUAL_CHECKIN_SUCCEEDED, false));
        // The check-in over the same link adds one "ble" record.
        assertEquals(1, records("ble"));
    }
}
