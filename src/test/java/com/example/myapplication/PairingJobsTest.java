/*
 * Exercises DoorPairingActivity's pairing paths against the simulated door: a typed code found
 * through LAN discovery and PAKE, a pasted invitation, and a scanned invitation. It also covers
 * the revocation check run on resume and the safe unbind, including the door refusing to unbind
 * the last administrator's phone. awaitPaired checks both the screen and the stored credential.
 * DoorNsd.answer plays the network-discovery side, which the typed-code path needs before its PAKE
 * requests. Outcomes are read from DoorLocalCredentials, the door's credential table and its
 * request log.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.example.stubs.door.Door;
import com.example.stubs.door.DoorNsd;
import com.example.stubs.host.DoorTestRunner;
import java.time.Duration;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J15–J17 (pairing), J37 (background revocation check) and J35 (safe unbind) on DoorPairingActivity. */
@RunWith(DoorTestRunner.class)
public class PairingJobsTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    private DoorPairingActivity open() {
        return t.open(DoorPairingActivity.class, null);
    }

    /** Waits for the paired screen; checks the stored credential is the door's, for member m, pinned to its certificate. */
    private void awaitPaired(Activity a, Door.Member m) {
        // The status text is the paired screen's signal; the credential checks only make sense
        // after it appears.
        DoorTestSupport.waitFor(() -> ((TextView) a.findViewById(R.id.textPairStatus)).getText().toString()
                .equals("此手机已完成绑定，现在可以使用近距离 BLE 开门。"));
        // The door's credential table is read while holding the door's lock, as the tests do
        // elsewhere around door state.
        synchronized (t.door) {
            Door.Credential c = t.door.activeCredential(DoorLocalCredentials.credentialKey(t.app));
            assertEquals(m.id, c.memberId);
        }
        // The stored certificate hash must equal the door's pin, so later HTTPS calls are tied to
        // that door.
        assertEquals(t.door.pin, DoorLocalCredentials.httpsCertificateSha256(t.app));
    }

    @Test
    public void pairByTypedCodeRunsLanDiscoveryAndPake() throws Exception {
        DoorPairingActivity a = open();
        ((EditText) a.findViewById(R.id.inputPairingCode)).setText(t.door.issuePairingCode(t.door.member.id).code);
        a.findViewById(R.id.btnPairClaim).performClick();
        assertEquals(2, DoorNsd.answer(t.app, t.door)); // browse found, then resolved
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the app's 5 s discovery window
        awaitPaired(a, t.door.member);
        // A successful code claim makes exactly three LAN PAKE posts.
        assertEquals(3, Collections.frequency(t.door.requestLog, "POST /api/v1/pairing-codes/lan-pake"));
    }

    @Test
    public void wrongTypedCodeIsRejectedByThePakeAndCostsAnAttempt() throws Exception {
        DoorPairingActivity a = open();
        Door.PairingCode code = t.door.issuePairingCode(t.door.member.id);
        ((EditText) a.findViewById(R.id.inputPairingCode)).setText(code.code.equals("000000") ? "000001" : "000000");
        a.findViewById(R.id.btnPairClaim).performClick();
        DoorNsd.answer(t.app, t.door);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        DoorTestSupport.waitFor(() -> ((TextView) a.findViewById(R.id.textPairStatus)).getText().toString().equals("绑定未完成"));
        // The failed exchange leaves the code with two attempts.
        assertEquals(2, code.attemptsLeft);
        // A rejected PAKE must store nothing locally.
        assertFalse(DoorLocalCredentials.isConfigured(t.app));
    }

    @Test
    public void pairWithPastedInvitation() {
        DoorPairingActivity a = open();
        // The invitation goes on the system clipboard, where the paste button reads it.
        t.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("invitation",
                t.door.invitation(t.door.issuePairingCode(t.door.officer.id))));
        a.findViewById(R.id.btnPairPasteInvitation).performClick();
        a.findViewById(R.id.btnPairClaim).performClick();
        awaitPaired(a, t.door.officer);
        // The invitation route must skip the LAN PAKE exchange.
        assertFalse(t.door.requestLog.contains("POST /api/v1/pairing-codes/lan-pake"));
    }

    @Test
    public void pairWithScannedInvitation() {
        DoorPairingActivity a = open();
        a.findViewById(R.id.btnPairScanInvitation).performClick();
        Intent scanner = shadowOf(a).getNextStartedActivityForResult().intent;
        // the scanner's answer: the QR text under ZXing's result extra
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", t.door.invitation(t.door.issuePairingCode(t.door.member.id))));
        a.findViewById(R.id.btnPairClaim).performClick();
        awaitPaired(a, t.door.member);
    }

    @Test
    public void revokedCredentialIsWipedByTheBackgroundCheck() {
        t.pair(t.door.member);
        // The revocation happens at the door only; the phone still holds the credential until the
        // screen checks.
        t.door.revoke(DoorLocalCredentials.credentialKey(t.app));
        open(); // onResume reconciles
        DoorTestSupport.waitFor(() -> !DoorLocalCredentials.isConfigured(t.app));
        assertEquals("此手机凭据已被管理员撤销，现已安全解绑。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void safeUnbindRevokesAtTheDoorThenWipes() {
        t.pair(t.door.member);
        // The key is captured before unbinding because the local credential is wiped afterwards.
        String credentialId = DoorLocalCredentials.credentialKey(t.app);
        DoorPairingActivity a = open();
        a.findViewById(R.id.btnLocalUnbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.refuDialogPrimary).performClick();
        DoorTestSupport.waitFor(() -> !DoorLocalCredentials.isConfigured(t.app));
        // The door-side status shows that the revoke reached the door before the local wipe.
        assertEquals("revoked", t.door.credentials.get(credentialId).status);
        assertEquals("门禁与本机凭据均已安全解绑。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void safeUnbindOfTheOnlyAdministratorsOnlyPhoneIsRefusedAndKeepsIt() {
        // With the member as administrator, this phone is the sole administrator's sole phone, so
        // the door refuses the revoke.
        t.door.member.administrator = true;
        t.pair(t.door.member);
        DoorPairingActivity a = open();
        a.findViewById(R.id.btnLocalUnbind).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.refuDialogPrimary).performClick();
        DoorTestSupport.waitFor(() -> "当前手机是最后一名有效管理员，不能直接解绑。请先为其他成员授予管理员权限。"
                .equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the phone and the door both still hold the credential.
        assertTrue(DoorLocalCredentials.isConfigured(t.app));
        assertEquals("active", t.door.credentials.get(DoorLocalCredentials.credentialKey(t.app)).status);
    }
}
