/*
 * Runs the firmware update and TLS certificate rotation jobs through their screens as an
 * administrator paired by the rule. Files reach the screen by answering its document-picker
 * request with a content URI whose stream the test registers. Confirmations go through
 * primaryOfDialog, which finds the dialog by title. Results are checked both in the screen's text
 * and in the admin API's recorded firmware, boot sequence and TLS phase.
 */
package com.example.myapplication;

import static com.example.myapplication.DoorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import com.example.stubs.host.DoorTestRunner;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J33 (firmware update) and J34 (TLS certificate rotation). */
@RunWith(DoorTestRunner.class)
public class FirmwareTlsJobsTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void primaryOfDialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans newest first and skips dismissed dialogs, so an older dialog with the same title
        // is not tapped. It throws if none matches.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View titleView = shown.get(i).findViewById(R.id.refuDialogTitle);
            if (shown.get(i).isShowing() && titleView != null && ((TextView) titleView).getText().toString().equals(title)) {
                shown.get(i).findViewById(R.id.refuDialogPrimary).performClick();
                return;
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /** An ESP32 app image: magic 0xE9, app descriptor (0xABCD5432) at 32 with sequence and version. */
    private static byte[] firmwareImage(String version, int sequence) {
        byte[] image = new byte[8192];
        // The filler is i * 31 cut to a byte, and the header fields below overwrite parts of it.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31);
        image[0] = (byte) 0xE9;
        image[1] = 4;
        int[] words = {0xABCD5432, sequence};
        // Each word is written little-endian, so 0xABCD5432 fills bytes 32 to 35 as 32 54 CD AB,
        // and the sequence fills bytes 36 to 39.
        for (int w = 0; w < 2; w++) for (int b = 0; b < 4; b++) image[32 + 4 * w + b] = (byte) (words[w] >>> (8 * b));
        byte[] v = version.getBytes(StandardCharsets.US_ASCII);
        // Version text fills bytes 48 to 79, zero-padded. Text longer than 32 bytes is cut.
        for (int i = 0; i < 32; i++) image[48 + i] = i < v.length ? v[i] : 0;
        return image;
    }

    /** Picks a file in the system picker the screen opened. */
    private void pick(DoorFirmwareUpdateActivity a, String name, byte[] content) {
        a.findViewById(R.id.btnFirmwareSelect).performClick();
        // The tap only records a request for a result, which the test then answers itself.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = Uri.parse("content://com.example.files/" + name);
        // The screen's read of this URI returns the given bytes.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** J33: a non-firmware file is refused; a generated image installs and the door reboots into it. */
    @Test
    public void firmwareUpdate() {
        // Set before pairing, so the credential belongs to an administrator.
        t.door.member.administrator = true;
        t.pair(t.door.member);
        DoorFirmwareUpdateActivity a = t.open(DoorFirmwareUpdateActivity.class, null);
        waitFor(() -> a.findViewById(R.id.btnFirmwareSelect).isEnabled());
        assertTrue(text(a, R.id.textFirmwareDoor).startsWith("当前：1.0.0 · sequence 1"));

        // Plain text without 0xE9 as its first byte is refused as not an app image.
        pick(a, "notes.txt", "门禁维护记录：更换门磁。\n".repeat(40).getBytes(StandardCharsets.UTF_8));
        waitFor(() -> text(a, R.id.textFirmwareStatus).equals("这不是可识别的 ESP32 应用镜像。请选择官方签名构建输出。"));

        pick(a, "firmware.local-ota.signed.bin", firmwareImage("1.1.0", 2));
        waitFor(() -> a.findViewById(R.id.btnFirmwareInstall).isEnabled());
        assertTrue(text(a, R.id.textFirmwareFile).startsWith("已选：1.1.0 · sequence 2"));
        a.findViewById(R.id.btnFirmwareInstall).performClick();
        primaryOfDialog("确认安装固件");
        waitFor(() -> text(a, R.id.textFirmwareProgress).equals("更新完成 · 1.1.0 · sequence 2"));
        // The door now runs 1.1.0, and its boot sequence is 2.
        assertEquals("1.1.0", t.admin.firmware.runningVersion);
        assertEquals(2, t.admin.bootSequence);

        // an install cancelled on the phone keeps its reason in view after the role is checked again
        pick(a, "firmware.local-ota.signed.bin", firmwareImage("1.2.0", 3));
        waitFor(() -> a.findViewById(R.id.btnFirmwareInstall).isEnabled());
        a.findViewById(R.id.btnFirmwareInstall).performClick();
        primaryOfDialog("确认安装固件");
        // Cancel follows the confirmation. Once refresh is enabled again, the progress line must
        // still give the cancel reason.
        a.findViewById(R.id.btnFirmwareCancel).performClick();
        waitFor(() -> a.findViewById(R.id.btnFirmwareRefresh).isEnabled());
        assertTrue(text(a, R.id.textFirmwareProgress).startsWith("更新未完成：本机已取消更新请求"));
    }

    /** J34: stage and acknowledge, activate (the door serves the candidate), confirm; the phone pins the new certificate. */
    @Test
    public void tlsRotation() throws Exception {
        t.door.member.administrator = true;
        t.pair(t.door.member);
        // Saved to show that activation changes the door's pin.
        String oldPin = t.door.pin;
        DoorPairingActivity a = t.open(DoorPairingActivity.class, null);
        // Waits until the rotation button is visible and the credential text shows the
        // administrator role.
        waitFor(() -> a.findViewById(R.id.btnTlsCertificateRotation).getVisibility() == View.VISIBLE
                && text(a, R.id.textConfiguredCredential).contains("管理员"));
        a.findViewById(R.id.btnTlsCertificateRotation).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        primaryOfDialog("安全轮换门禁证书");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.refuChoiceConfirm) != null);
        // The choice dialog's message must contain "1 / 1" before it is confirmed.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.refuChoiceMessage)).getText().toString().contains("1 / 1"));
        ShadowDialog.getLatestDialog().findViewById(R.id.refuChoiceConfirm).performClick();
        primaryOfDialog("确认重启门禁");
        waitFor(() -> "门禁正在重启；请稍候再次点击“安全轮换门禁证书”完成验证。".equals(ShadowToast.getTextOfLatestToast()));
        // After activation, the door already has a different pin.
        assertNotEquals(oldPin, t.door.pin);

        // Real time passes so the door's reboot finishes before the second tap.
        Thread.sleep(1000);   // the door's reboot
        a.findViewById(R.id.btnTlsCertificateRotation).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.refuDialogTitle) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.refuDialogTitle)).getText().toString().equals("确认新的门禁证书"));
        primaryOfDialog("确认新的门禁证书");
        // Rotation is done once the admin API reports idle and the phone's stored pin equals the
        // door's new one.
        waitFor(() -> "idle".equals(t.admin.tls.phase) && t.door.pin.equals(DoorLocalCredentials.httpsCertificateSha256(t.app)));
        // pinned to the new certificate alone, the phone still reaches the door
        a.findViewById(R.id.btnRefreshAdminWebStatus).performClick();
        // The status text is expected after the refresh, fetched with the phone pinned to the new
        // certificate alone.
        waitFor(() -> text(a, R.id.textAdminWebStatus).equals("当前未开放；打开后固定有效 30 分钟"));
    }
}
