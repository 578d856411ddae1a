/*
 * Exercises pairing flows on the pairing screen that get door information over BLE. The first is
 * code pairing that falls back to nearby BLE when LAN discovery finds nothing. The second is
 * administrator recovery with the BOOT button, and the third a takeover authorised by a computer.
 * Dialogs are reached through ShadowDialog, and waits use waitInTime so BLE timers advance.
 * Results are checked at the door by looking up which member the phone's stored credential belongs
 * to.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.widget.EditText;
import android.widget.TextView;
import com.example.stubs.door.Door;
import com.example.stubs.host.DoorTestRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** J18, J19 and J21 on DoorPairingActivity: the pairing jobs that read their info from the door over BLE. */
@RunWith(DoorTestRunner.class)
public class DoorBlePairingJobsTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    private static String text(DoorPairingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The member the phone's stored credential belongs to at the door. */
    private Door.Member pairedMember() {
        // Reads the door's state under its monitor. It returns null while the door has no active
        // credential for the phone's key, which is what the recovery test polls on.
        synchronized (t.door) {
            Door.Credential c = t.door.activeCredential(DoorLocalCredentials.credentialKey(t.app));
            return c == null ? null : t.door.members.get(c.memberId);
        }
    }

    @Test
    public void pairByCodeOverNearbyBleWhenTheLanFindsNoDoor() {
        DoorPairingActivity a = t.open(DoorPairingActivity.class, null);
        ((EditText) a.findViewById(R.id.inputPairingCode)).setText(t.door.issuePairingCode(t.door.member.id).code);
        a.findViewById(R.id.btnPairClaim).performClick();
        // no mDNS answer: after the discovery window the app offers its fallbacks, nearby BLE first
        DoorTestSupport.waitInTime(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.refuChoiceConfirm) != null);
        // Confirming the choice dialog takes the nearby BLE option.
        ShadowDialog.getLatestDialog().findViewById(R.id.refuChoiceConfirm).performClick();
        DoorTestSupport.waitInTime(() -> text(a, R.id.textPairStatus).equals("此手机已完成绑定，现在可以使用近距离 BLE 开门。"));
        assertEquals(t.door.member, pairedMember());
        // The LAN PAKE endpoint received no request, so pairing ran over BLE.
        assertFalse(t.door.requestLog.contains("POST /api/v1/pairing-codes/lan-pake"));
    }

    @Test
    public void physicalAdministratorRecoveryWithTheBootButton() {
        DoorPairingActivity a = t.open(DoorPairingActivity.class, null);
        // Starts recovery. The text dialog takes the name the new member gets, which is checked at
        // the end.
        a.findViewById(R.id.btnPairBootstrap).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.refuTextInputValue)).setText("王工");
        ShadowDialog.getLatestDialog().findViewById(R.id.refuTextInputConfirm).performClick();
        // BOOT is pressed only after the BLE side reports armed.
        DoorTestSupport.waitInTime(t.ble::armed);
        t.ble.pressBoot();
        // A six-digit code appears once the door answers, and Check confirms it.
        DoorTestSupport.waitInTime(() -> text(a, R.id.textPairSas).matches("[0-9]{6}"));
        a.findViewById(R.id.btnPairCheck).performClick();
        DoorTestSupport.waitInTime(() -> pairedMember() != null);
        assertEquals("王工", pairedMember().name);
        assertTrue(pairedMember().administrator);
    }

    @Test
    public void computerAuthorisedTakeoverMakesThisCredentialAnAdministrator() throws Exception {
        t.pair(t.door.member);
        DoorPairingActivity a = t.open(DoorPairingActivity.class, null);
        // With a credential already paired, both takeover buttons are shown.
        assertTrue(a.findViewById(R.id.btnCopyAdminTakeoverRequest).isShown());
        assertTrue(a.findViewById(R.id.btnCompleteAdminTakeover).isShown());
        a.findViewById(R.id.btnCopyAdminTakeoverRequest).performClick();
        // the computer authorises the copied request; the administrator then presses BOOT
        t.ble.authorizeTakeover(t.app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        t.ble.pressBoot();
        // tapped twice, both confirmations accepted: the second finds the takeover running and is ignored
        a.findViewById(R.id.btnCompleteAdminTakeover).performClick();
        // Kept, because the second tap opens another dialog that becomes the latest one.
        Dialog first = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.btnCompleteAdminTakeover).performClick();
        // The first dialog is confirmed before the second, so the second confirmation arrives
        // while the takeover runs.
        first.findViewById(R.id.refuDialogPrimary).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.refuDialogPrimary).performClick();
        // Completion shows at the door: the paired member becomes administrator, and the
        // credential still maps to it.
        DoorTestSupport.waitInTime(() -> t.door.member.administrator);
        assertEquals(t.door.member, pairedMember());
    }
}
