package com.example.myapplication.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import com.example.myapplication.DoorTestSupport;
import com.example.myapplication.MainActivity;
import com.example.stubs.door.Door;
import com.example.stubs.door.DoorBle;
import com.example.stubs.door.DoorNsd;
import com.example.stubs.host.DoorTestRunner;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test of the suite (its name does not match surefire's patterns): AppLauncher runs it to
 * play the host for the app. The door stand-in runs with one administrator who holds an active
 * pairing code; MainActivity starts from the manifest's launcher entry; then one action a line
 * (click, type, tap, back, wait, screen, shot, door) is played on the top window, and activities
 * the app starts are started, and finished ones destroyed, as the system would.
 */
@RunWith(DoorTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class LaunchMainActivity {
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents started for a result; the activity below hears the result when its target finishes. */
    private final Set<Intent> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<NsdManager.DiscoveryListener> answered = new ArrayList<>();
    private File out;
    private int toasts;
    private int failed;

    @Test
    public void launch() throws Exception {
        out = new File(System.getProperty("launch.out", "target/launch"));
        out.mkdirs();
        Door.PairingCode code;
        synchronized (t.door) {
            t.door.member.administrator = true;
            code = t.door.issuePairingCode(t.door.member.id);
        }
        System.out.println("door " + t.door.id + " at https://" + Door.ADDRESS + ":" + Door.LAN_PORT + " (127.0.0.1:"
                + t.door.port() + "), BLE " + DoorBle.ADDRESS);
        System.out.println("administrator " + t.door.member.name + " (" + t.door.member.id + "), pairing code " + code.code);
        String invitation = t.door.invitation(code);
        System.out.println("invitation " + invitation);
        start(MainActivity.class, t.app.getPackageManager().getLaunchIntentForPackage(t.app.getPackageName()));
        screen();
        shot("main.png");
        String script = System.getProperty("launch.script", "");
        try (BufferedReader in = script.isEmpty() ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(script))) {
            for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
                // {code} and {invitation} stand for the seeded ones
                line = line.trim().replace("{code}", code.code).replace("{invitation}", invitation);
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] a = line.split("\\s+", 3);
                try {
                    play(a[0], a.length > 1 ? a[1] : "", a.length > 2 ? a[2] : "");
                } catch (IllegalArgumentException e) {
                    System.out.println("!! " + e.getMessage());
                    failed++;
                }
                settle();
            }
        }
        if (failed > 0) throw new AssertionError(failed + " action(s) could not be played");
    }

    private void play(String action, String arg, String rest) throws Exception {
        switch (action) {
            case "click":
                view(arg).performClick();
                break;
            case "type":
                if (!(view(arg) instanceof EditText)) throw new IllegalArgumentException(arg + " is not a text field");
                ((EditText) view(arg)).setText(rest);
                break;
            case "tap":
                View v = find(top(), (arg + " " + rest).trim());
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performClick();
                break;
            case "back":
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                // the looper's clock runs with real time while the app's workers run
                long last = System.currentTimeMillis();
                for (long end = last + Long.parseLong(arg); last < end; ) {
                    answerMdns();
                    Thread.sleep(10);
                    long now = System.currentTimeMillis();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                    last = now;
                    settle();
                }
                return;
            case "screen":
                screen();
                return;
            case "shot":
                shot(arg);
                return;
            case "door":
                door(arg);
                return;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with that id name in the top window, if a finger can reach it (shown and enabled). */
    private View view(String idName) {
        int id = t.app.getResources().getIdentifier(idName, "id", t.app.getPackageName());
        View v = id == 0 ? null : top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " in the top window");
        if (!v.isShown() || !v.isEnabled()) throw new IllegalArgumentException(idName + " is not shown or not enabled");
        return v;
    }

    /** The shown text view whose text is the given one, else the first that contains it. */
    private static View find(View root, String text) {
        List<View> shown = new ArrayList<>();
        collect(root, shown);
        for (View v : shown) if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return v;
        for (View v : shown) if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        throw new IllegalArgumentException("no text \"" + text + "\" in the top window");
    }

    /** The shown text views and the shown clickable views with an id of the app, in drawing order. */
    private static void collect(View v, List<View> into) {
        if (!v.isShown()) return;
        if (v instanceof TextView || v.isClickable() && v.getId() >>> 24 == 0x7f) into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    /** The top window: the root added last that is visible (a dialog, sheet or popup over its activity). */
    private static View top() {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).getVisibility() == View.VISIBLE) return roots.get(i);
        }
        throw new IllegalStateException("no window");
    }

    /** The system's part after an action: finished activities go, started ones come, toasts show. */
    private void settle() throws ClassNotFoundException {
        while (true) {
            ActivityController<? extends Activity> top = stack.peek();
            Intent next;
            if (top != null && top.get().isFinishing()) {
                stack.pop();
                Activity done = top.pause().get();
                ActivityController<? extends Activity> below = stack.peek();
                if (below != null) {
                    if (forResult.remove(done.getIntent())) {
                        ShadowActivity s = shadowOf(done);
                        shadowOf(below.get()).receiveResult(done.getIntent(), s.getResultCode(), s.getResultIntent());
                    }
                    below.restart().resume().topActivityResumed(true);
                }
                top.stop().destroy();
                System.out.println(below == null ? "== the app has finished" : "== back to " + below.get().getClass().getSimpleName());
            } else if ((next = shadowOf(t.app).getNextStartedActivity()) != null) {
                for (ShadowActivity.IntentForResult r; top != null
                        && (r = shadowOf(top.get()).getNextStartedActivityForResult()) != null; ) {
                    forResult.add(r.intent);
                }
                ComponentName c = next.getComponent();
                if (c != null && c.getPackageName().equals(t.app.getPackageName())) {
                    start(Class.forName(c.getClassName()).asSubclass(Activity.class), next);
                } else {
                    System.out.println("== not followed (outside the app): " + next);
                }
            } else {
                break;
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Starts the activity the intent names, as the system would; the one below pauses, then stops. */
    private void start(Class<? extends Activity> c, Intent intent) {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        stack.push(Robolectric.buildActivity(c, intent).setup());
        if (below != null) below.stop();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== started " + c.getSimpleName());
    }

    /** The Wi-Fi's mDNS: the door answers each new browse of the app. */
    private void answerMdns() throws Exception {
        List<NsdManager.DiscoveryListener> browsing =
                shadowOf(t.app.getSystemService(NsdManager.class)).getDiscoveryListeners(DoorNsd.TYPE);
        if (browsing != null && !answered.containsAll(browsing)) {
            answered.addAll(browsing);
            DoorNsd.answer(t.app, t.door);
        }
    }

    /** The current activity and each shown text of the top window: [id] text, or (hint) of an empty field. */
    private void screen() {
        View root = top();
        Activity a = stack.peek().get();
        System.out.println("== " + a.getClass().getSimpleName() + (root == a.getWindow().getDecorView() ? "" : " + dialog"));
        List<View> shown = new ArrayList<>();
        collect(root, shown);
        for (View v : shown) {
            String text = v instanceof TextView ? ((TextView) v).getText().toString().trim().replace('\n', '|') : "";
            if (text.isEmpty() && v instanceof EditText) text = "(" + ((EditText) v).getHint() + ")";
            String id = v.getId() >>> 24 == 0x7f ? "[" + a.getResources().getResourceEntryName(v.getId()) + "]" : "";
            if (!v.isEnabled()) id += "(disabled)";
            if (text.isEmpty() && v instanceof TextView) continue;
            System.out.println("  " + id + (id.isEmpty() || text.isEmpty() ? "" : " ") + text);
        }
    }

    /** Draws every visible window, bottom to top, placed by its gravity (dimming behind dialogs). */
    private void shot(String name) throws Exception {
        File file = new File(name).isAbsolute() ? new File(name) : new File(out, name);
        DisplayMetrics screen = t.app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() != View.VISIBLE) continue;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            Rect at = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + file);
    }

    /** Prints the door stand-in's state: members, records, codes (pairing codes) or openings (BLE relay). */
    private void door(String what) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        time.setTimeZone(Door.SHANGHAI);
        synchronized (t.door) {
            switch (what) {
                case "members":
                    for (Door.Member m : t.door.members.values()) {
                        long phones = t.door.credentials.values().stream()
                                .filter(c -> c.memberId.equals(m.id) && c.status.equals("active")).count();
                        System.out.println("  " + m.id + " " + m.name + " " + m.employeeNo + " " + m.department
                                + (m.administrator ? " administrator" : m.attendanceOfficer ? " attendance-officer" : " member")
                                + (m.enabled ? "" : " disabled") + ", phones " + phones);
                    }
                    break;
                case "records":
                    for (Door.Record r : t.door.records) {
                        System.out.println("  " + r.recordId + " " + t.door.members.get(r.memberId).name + " "
                                + time.format(new Date(r.occurredAt * 1000L)) + " window " + r.windowId + " " + r.source);
                    }
                    break;
                case "codes":
                    for (Door.PairingCode c : t.door.pairingCodes) {
                        System.out.println("  " + c.code + " " + t.door.members.get(c.memberId).name + " attempts left "
                                + c.attemptsLeft + (c.used ? " used" : "") + " until " + time.format(new Date(c.expiresAtMillis)));
                    }
                    break;
                case "openings":
                    for (String memberId : t.ble.openings) System.out.println("  " + t.door.members.get(memberId).name);
                    break;
                default:
                    throw new IllegalArgumentException("door members|records|codes|openings");
            }
        }
    }
}
