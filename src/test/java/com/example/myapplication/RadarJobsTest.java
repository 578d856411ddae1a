/*
 * Covers the radar jobs on the inside-exit and approach-routes screens: calibration and rule
 * switching, copying the outside-side diagnostic package, and recording, renaming and deleting a
 * route. Every test pairs an administrator phone before opening the screen. The screens poll on
 * timers, so poll advances the main looper's clock as well as waiting in real time. inDialog finds
 * a view in the topmost showing dialog, and click refuses disabled views. Each result is checked
 * both on screen and in the door's admin state.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.example.stubs.host.DoorTestRunner;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Jobs J11–J13: approach routes, the inside-exit rule and the radar diagnostic package. */
@RunWith(DoorTestRunner.class)
public class RadarJobsTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    private <A extends Activity> A open(Class<A> screen) {
        // These are administrator screens, so the member is made an administrator before the phone
        // is paired.
        t.door.member.administrator = true;
        t.pair(t.door.member);
        return t.open(screen, null);
    }

    /** Lets the screen's polls run: the looper clock moves 50 ms per 20 ms of real time. */
    private static void poll(BooleanSupplier condition) {
        // The 30-second limit is measured in real time; each pass also moves the looper clock 50
        // ms, which fires the screen's scheduled polls.
        long end = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than letting the wait spin on.
                throw new AssertionError(e);
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(View v) {
        // performClick runs the listener even on a disabled view, so the check makes a disabled
        // control fail the test.
        assertTrue(v.isEnabled());
        v.performClick();
    }

    private static View inDialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the newest shown dialog and skipping dismissed ones finds the view in the
        // dialog on top of the stack.
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).isShowing() ? shown.get(i).findViewById(id) : null;
            if (v != null) return v;
        }
        throw new AssertionError("no dialog shows view " + id);
    }

    /** J12: calibrate, watch the preview, then switch to the intent rule; the door holds the new mode. */
    @Test
    public void insideExitRule() {
        DoorInsideExitActivity a = open(DoorInsideExitActivity.class);
        poll(() -> text(a, R.id.textInsideExitStatus).equals("已更新门内规则。"));
        // Before calibration, only the legacy rule can be picked; the intent rule stays disabled.
        assertTrue(a.findViewById(R.id.radioInsideExitLegacy).isEnabled());
        assertTrue(!a.findViewById(R.id.radioInsideExitIntent).isEnabled());
        click(a.findViewById(R.id.btnInsideExitCalibrate));
        inDialog(R.id.refuDialogPrimary).performClick();
        poll(() -> text(a, R.id.textInsideExitStatus).startsWith("门内位置已校准"));
        // The calibration must reach the door's radar state, not just the status text.
        assertTrue(t.admin.radar.configured);
        click(a.findViewById(R.id.btnInsideExitPreview));
        poll(() -> text(a, R.id.textInsideExitStatus).equals("已更新门内规则。"));
        // Clicking the intent radio also asserts that calibration enabled it.
        click(a.findViewById(R.id.radioInsideExitIntent));
        inDialog(R.id.refuDialogPrimary).performClick();
        poll(() -> text(a, R.id.textInsideExitStatus).equals("门内开门规则已更新。"));
        // The door holds the new mode once the confirmation succeeds.
        assertEquals("intent", t.admin.radar.mode);
    }

    /** J13: the diagnostic package for the outside side lands on the clipboard. */
    @Test
    public void radarDiagnosticCopy() throws Exception {
        DoorInsideExitActivity a = open(DoorInsideExitActivity.class);
        // The copy button is enabled only after the screen's data loads.
        poll(() -> a.findViewById(R.id.btnInsideExitCopyDiagnostic).isEnabled());
        click(a.findViewById(R.id.radioInsideExitDiagnosticOutside));
        click(a.findViewById(R.id.btnInsideExitCopyDiagnostic));
        poll(() -> text(a, R.id.textInsideExitDiagnosticCopy).startsWith("诊断包已复制"));
        JSONObject copied = new JSONObject(t.app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("REFU_RADAR_DIAGNOSTIC_V1", copied.getString("format"));
        assertEquals("outside", copied.getString("side"));
        assertEquals("outside", copied.getJSONObject("replay").getJSONArray("samples").getJSONObject(0).getString("side"));
        // The trace's boot id must match the admin side's boot sequence, tying the package to the
        // current run.
        assertEquals(t.admin.bootSequence, copied.getJSONObject("bleTrace").getInt("bootId"));
    }

    private static void typeAndConfirm(String value) {
        ((EditText) inDialog(R.id.refuTextInputValue)).setText(value);
        inDialog(R.id.refuTextInputConfirm).performClick();
    }

    private static void chooseRouteAction(DoorApproachRoutesActivity a, int action) {
        // Row 0 is the only route; in the action sheet, item 0 renames and item 2 deletes.
        click(((ViewGroup) a.findViewById(R.id.approachRoutesContainer)).getChildAt(0));
        ((ViewGroup) inDialog(R.id.refuChoiceItems)).getChildAt(action).performClick();
        inDialog(R.id.refuChoiceConfirm).performClick();
    }

    /** J11: record a route (the door captures it in phases), rename it, delete it. */
    @Test
    public void approachRoutes() {
        DoorApproachRoutesActivity a = open(DoorApproachRoutesActivity.class);
        // The summary starting at 0 of 8 confirms an empty route list before recording.
        poll(() -> text(a, R.id.textApproachRoutesSummary).equals("已保存 0 / 8 条靠近路线"));
        click(a.findViewById(R.id.btnApproachRoutesAdd));
        typeAndConfirm("前门通道");
        // Recording runs through the door's capture phases; only the final status shows that it
        // finished.
        poll(() -> text(a, R.id.textApproachRoutesStatus).equals("路线已录制。"));
        assertEquals("已保存 1 / 8 条靠近路线", text(a, R.id.textApproachRoutesSummary));
        assertEquals("前门通道", t.admin.radar.routes.get(0).name);

        chooseRouteAction(a, 0);
        typeAndConfirm("侧门");
        poll(() -> text(a, R.id.textApproachRoutesStatus).equals("路线已重命名。"));
        assertEquals("侧门", t.admin.radar.routes.get(0).name);

        chooseRouteAction(a, 2);
        // Delete asks for confirmation before the door call.
        inDialog(R.id.refuDialogPrimary).performClick();
        poll(() -> text(a, R.id.textApproachRoutesStatus).equals("路线已删除。"));
        assertTrue(t.admin.radar.routes.isEmpty());
    }
}
