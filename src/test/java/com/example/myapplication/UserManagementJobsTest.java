/*
 * Tests the user-management screen against the door's member, phone and pairing-code API: listing,
 * search and filter, adding, editing, archiving, revoking phones, and issuing and cancelling
 * pairing codes. openScreen pairs the officer first and the administrator second, so this phone
 * ends up holding the administrator's credential while the officer has a phone at the door.
 * openMember opens a member's detail sheet by matching row names. Actions go through the newest
 * showing dialog and are confirmed through its primary button. Results are checked in the status
 * line, the list count and the door's state.
 */
package com.example.myapplication;

import static com.example.myapplication.DoorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.example.stubs.door.Door;
import com.example.stubs.host.DoorTestRunner;
import com.google.android.material.button.MaterialButtonToggleGroup;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Jobs J26–J32 on the user-management screen against the door's member, phone and pairing-code API. */
@RunWith(DoorTestRunner.class)
public class UserManagementJobsTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();
    private DoorUserManagementActivity a;

    /** The officer has a phone (paired first); this phone is then the administrator's. */
    private void openScreen() {
        // The officer's pairing comes first, so the later administrator pairing leaves this phone
        // with the administrator's credential.
        t.pair(t.door.officer);
        t.door.member.administrator = true;
        t.pair(t.door.member);
        a = t.open(DoorUserManagementActivity.class, null);
        // Tests act only after the administrator session is established.
        waitFor(() -> status().startsWith("管理员会话已建立"));
    }

    private String status() {
        return ((TextView) a.findViewById(R.id.textUserManagementStatus)).getText().toString();
    }

    private RecyclerView list() {
        return a.findViewById(R.id.listDoorUsers);
    }

    /** The newest showing dialog that holds the view. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T inDialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (v != null) return (T) v;
        }
        throw new AssertionError("no dialog shows view " + id);
    }

    private static String dialogText(int id) {
        return ((TextView) inDialog(id)).getText().toString();
    }

    /** Opens a member's detail sheet from its row and waits for its phones and pairing code. */
    private void openMember(String name) {
        // Idling lets any queued adapter updates land before the rows are built.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list();
        // A RecyclerView creates child rows only during layout, so an explicit 1080x1920 measure
        // and layout makes the rows exist for the name search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textUserName)).getText().toString().equals(name)) row.performClick();
        }
        // The sheet is ready only once the door's phones and pairing code have loaded.
        waitFor(() -> dialogText(R.id.textDetailStatus).equals("成员资料已加载。"));
    }

    private void confirm() {
        inDialog(R.id.refuDialogPrimary).performClick();
    }

    /** J26: the door's members, searched and filtered on the phone. */
    @Test
    public void listSearchAndFilter() {
        synchronized (t.door) {
            // The door is locked while the disabled member is added, giving three members.
            t.door.addMember("王强", "E1003", "后勤部").enabled = false;
        }
        openScreen();
        assertEquals(3, list().getAdapter().getItemCount());
        ((EditText) a.findViewById(R.id.inputUserSearch)).setText("行政");
        // The search text matches one member's department, leaving one row.
        assertEquals(1, list().getAdapter().getItemCount());
        ((EditText) a.findViewById(R.id.inputUserSearch)).setText("");
        ((MaterialButtonToggleGroup) a.findViewById(R.id.userFilterGroup)).check(R.id.filterDisabledUsers);
        // The disabled filter leaves only the added disabled member.
        assertEquals(1, list().getAdapter().getItemCount());
        ((EditText) a.findViewById(R.id.inputUserSearch)).setText("林晓");
        // An enabled member's name under the disabled filter matches nothing, so the empty label
        // shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.textUserManagementEmpty).getVisibility());
        assertEquals("暂无匹配成员", ((TextView) a.findViewById(R.id.textUserManagementEmpty)).getText().toString());
    }

    /** J27: adding a member (first with an empty name, which never reaches the door). */
    @Test
    public void addMember() {
        openScreen();
        a.findViewById(R.id.btnAddUser).performClick();
        inDialog(R.id.btnSaveUserDetail).performClick();
        // The empty-name check sits in the form; the request log proves no create call was made.
        assertEquals("请填写姓名", ((EditText) inDialog(R.id.inputDetailName)).getError().toString());
        assertFalse(t.door.requestLog.contains("POST /api/v1/users"));
        ((EditText) inDialog(R.id.inputDetailName)).setText("赵敏");
        ((EditText) inDialog(R.id.inputDetailEmployeeNo)).setText("E2001");
        inDialog(R.id.btnSaveUserDetail).performClick();
        waitFor(() -> status().equals("成员已创建，现在可以生成配对码。"));
        synchronized (t.door) {
            assertTrue(t.door.members.values().stream().anyMatch(m -> m.name.equals("赵敏") && m.employeeNo.equals("E2001")));
        }
        // Three rows: the two seeded members plus the new one.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    /** J28 + J29: editing a member's profile, then archiving the member. */
    @Test
    public void editThenArchive() {
        openScreen();
        openMember("陈立");
        ((EditText) inDialog(R.id.inputDetailDepartment)).setText("人事部");
        inDialog(R.id.btnSaveUserDetail).performClick();
        waitFor(() -> status().equals("成员资料已保存。"));
        // The edited department must be stored on the door's officer record.
        assertEquals("人事部", t.door.officer.department);
        inDialog(R.id.btnArchiveUser).performClick();
        confirm();
        waitFor(() -> status().equals("成员已归档。"));
        assertTrue(t.door.officer.archived);
        // The archived officer drops out, leaving one row.
        assertEquals(1, list().getAdapter().getItemCount());
    }

    /** J30: a member's phones; revoking the officer's, and the door refusing to revoke the last administrator's. */
    @Test
    public void phonesAndRevoke() {
        openScreen();
        openMember("陈立");
        android.view.ViewGroup devices = inDialog(R.id.detailDeviceList);
        // The officer has exactly one phone, from openScreen's first pairing.
        assertEquals(1, devices.getChildCount());
        devices.getChildAt(0).findViewById(R.id.btnRevokeDevice).performClick();
        confirm();
        waitFor(() -> status().equals("手机凭据已撤销。"));
        // Every credential of the officer must now be revoked.
        assertTrue(t.door.credentials.values().stream().allMatch(c -> !c.memberId.equals(t.door.officer.id) || c.status.equals("revoked")));

        inDialog(R.id.btnCloseUserDetail).performClick();
        openMember("林晓");
        ((android.view.ViewGroup) inDialog(R.id.detailDeviceList)).getChildAt(0).findViewById(R.id.btnRevokeDevice).performClick();
        confirm();
        waitFor(() -> status().equals("操作被拒绝：不能停用、降级或删除最后一位有效管理员"));
    }

    /** J31 + J32: a pairing code with its QR invitation copied, then cancelled. */
    @Test
    public void pairingCodeQrAndCancel() {
        openScreen();
        openMember("陈立");
        inDialog(R.id.btnGeneratePairingCode).performClick();
        waitFor(() -> status().equals("配对码已生成。") && inDialog(R.id.imagePairingInvitationQr).getVisibility() == View.VISIBLE);
        // The list's first entry is the only code issued in this test.
        Door.PairingCode code = t.door.pairingCodes.get(0);
        // The code is shown as its first three characters, a space, then the rest.
        assertEquals(code.code.substring(0, 3) + " " + code.code.substring(3), dialogText(R.id.textPairingCodeValue));
        inDialog(R.id.btnCopyPairingInvitation).performClick();
        String copied = t.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Parsing the clipboard text must give back the same code.
        DoorPairingInvitation invitation = DoorPairingInvitation.parse(copied);
        assertEquals(code.code, invitation.code());
        assertEquals(t.door.officer.id, code.memberId);

        inDialog(R.id.btnCancelPairingCode).performClick();
        confirm();
        waitFor(() -> status().equals("邀请码已取消。"));
        // Cancelling removes the code from the door.
        assertTrue(t.door.pairingCodes.isEmpty());
    }
}
