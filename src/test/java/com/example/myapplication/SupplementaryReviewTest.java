/*
 * An administrator reviews two supplementary requests on MainActivity: one is approved, and the
 * other is rejected after a blank reason is refused. Requests are seeded at the door before
 * pairing. review walks the dialog chain from the review button through the pending list, a
 * request, the decision and the reason. title() reads the title of a choice sheet or text-input
 * dialog, which the waits use to tell the dialogs apart. Results are checked on the door's request
 * objects and in toasts.
 */
package com.example.myapplication;

import static com.example.myapplication.DoorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.example.stubs.door.Door;
import com.example.stubs.host.DoorTestRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J9: an administrator approves one supplementary request and rejects another from the main screen. */
@RunWith(DoorTestRunner.class)
public class SupplementaryReviewTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String title() {
        Dialog d = latest();
        // With no dialog, or a dismissed one, this returns "", so the waits keep polling.
        if (d == null || !d.isShowing()) return "";
        TextView title = d.findViewById(R.id.refuChoiceTitle) != null
                ? d.findViewById(R.id.refuChoiceTitle) : d.findViewById(R.id.refuTextInputTitle);
        return title == null ? "" : title.getText().toString();
    }

    private static void choose(int index) {
        ((ViewGroup) latest().findViewById(R.id.refuChoiceItems)).getChildAt(index).performClick();
        latest().findViewById(R.id.refuChoiceConfirm).performClick();
    }

    /** Review button → the pending list → request → approve or reject → reason. */
    private void review(MainActivity main, int decision, String reason) {
        // The review button is enabled only once the admin state has loaded.
        waitFor(() -> main.findViewById(R.id.btnReviewSupplementaryAttendance).isEnabled());
        main.findViewById(R.id.btnReviewSupplementaryAttendance).performClick();
        waitFor(() -> title().equals("待审批补卡"));
        // Item 0 is the first pending request, which is the only one at that point of each review.
        choose(0);
        choose(decision);
        // Decision 0 approves and 1 rejects; each opens its own reason dialog.
        waitFor(() -> title().equals(decision == 0 ? "通过补卡申请" : "驳回补卡申请"));
        ((EditText) latest().findViewById(R.id.refuTextInputValue)).setText(reason);
        latest().findViewById(R.id.refuTextInputConfirm).performClick();
    }

    @Test
    public void approveAndReject() {
        // 86,400,000 ms is one day, so both requests fall on yesterday's local date.
        int yesterday = Door.localDate(System.currentTimeMillis() - 86_400_000L);
        Door.SupplementaryRequest first = t.door.addSupplementaryRequest(t.door.officer.id, yesterday, 1, "早上忘记打卡");
        Door.SupplementaryRequest second = t.door.addSupplementaryRequest(t.door.officer.id, yesterday, 3, "手机没电");
        t.door.member.administrator = true;
        t.pair(t.door.member);
        MainActivity main = t.open(MainActivity.class, null);
        main.findViewById(R.id.btnNavProfile).performClick();
        // The admin button becomes visible once the door confirms the role, after which the review
        // button can load.
        waitFor(() -> main.findViewById(R.id.btnAdminManagement).getVisibility() == View.VISIBLE);

        review(main, 0, "已核实门禁记录");
        waitFor(() -> "补卡申请已通过".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("approved", first.state);
        assertEquals("已核实门禁记录", first.decisionReason);

        // After the first request is approved, item 0 of the pending list is the second request; a
        // blank reason is submitted here.
        review(main, 1, "  ");
        // The whitespace-only reason is refused in the dialog, which stays open for a corrected
        // entry.
        assertEquals("请填写审批说明。", ((TextView) latest().findViewById(R.id.refuTextInputError)).getText().toString());
        ((EditText) latest().findViewById(R.id.refuTextInputValue)).setText("无证明材料");
        latest().findViewById(R.id.refuTextInputConfirm).performClick();
        waitFor(() -> "补卡申请已驳回".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("rejected", second.state);
    }
}
