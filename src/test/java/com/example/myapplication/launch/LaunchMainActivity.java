package com.example.myapplication.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.example.myapplication.DoorTestSupport;
import com.example.myapplication.MainActivity;
import com.example.stubs.door.Door;
import com.example.stubs.door.DoorBle;
import com.example.stubs.door.DoorNsd;
import com.example.stubs.host.DoorTestRunner;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test of the suite (its name does not match surefire's patterns): AppLauncher runs it to
 * play the host for the app. The door stand-in runs with one administrator who holds an active
 * pairing code; MainActivity starts from the manifest's launcher entry; then one action a line
 * (click, type, tap, back, wait, screen, shot, date, door, scan, pick, save, cancel, clip, wifi) is
 * played on the top window or by the host, and activities and services the app starts are started,
 * and finished or stopped ones destroyed, as the system would.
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
    /** The running services by class name. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** A screen outside the app (scanner, picker, settings) that waits for its answer, and the activity that asked. */
    private Intent outside;
    private ActivityController<? extends Activity> asker;
    private boolean mdns = true;
    /** The door's Wi-Fi while the phone is off it. */
    private Network wifi;
    private NetworkInfo wifiInfo;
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
                // {code} is the door's newest active pairing code, {invitation} the seeded one
                line = line.trim().replace("{code}", newestCode(code).code).replace("{invitation}", invitation);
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
                door(arg, rest);
                return;
            case "date":
                Dialog shown = ShadowDialog.getLatestDialog();
                if (!(shown instanceof DatePickerDialog) || !shown.isShowing()) throw new IllegalArgumentException("no date picker is shown");
                String[] ymd = arg.split("-");
                ((DatePickerDialog) shown).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                break;
            case "scan":
                answer(CaptureActivity.class.getName(), Activity.RESULT_OK, new Intent()
                        .putExtra(Intents.Scan.RESULT, (arg + " " + rest).trim()).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
                break;
            case "pick":
                // the document provider serves the file's content under a content: address
                if (!new File(arg).isFile()) throw new IllegalArgumentException("no file " + arg);
                byte[] content = Files.readAllBytes(Paths.get(arg));
                Uri picked = Uri.parse("content://launch.documents/" + Uri.encode(new File(arg).getName()));
                shadowOf(t.app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(content));
                answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, new Intent().setData(picked));
                break;
            case "save":
                // the document provider creates the file; what the app writes lands there
                Uri saved = Uri.parse("content://launch.documents/" + Uri.encode(arg));
                shadowOf(t.app.getContentResolver()).registerOutputStream(saved, new FileOutputStream(new File(out, arg)));
                answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, new Intent().setData(saved));
                break;
            case "cancel":
                answer(null, Activity.RESULT_CANCELED, null);
                break;
            case "clip":
                if (arg.isEmpty()) {
                    System.out.println("  " + (clipboard() == null ? "(empty)" : clipboard()));
                    return;
                }
                t.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", (arg + " " + rest).trim()));
                break;
            case "wifi":
                wifi(arg);
                break;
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

    /** The system's part after an action: finished activities and stopped services go, started ones come, toasts show. */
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
                if (c != null && c.getPackageName().equals(t.app.getPackageName()) && !c.getClassName().equals(CaptureActivity.class.getName())) {
                    start(Class.forName(c.getClassName()).asSubclass(Activity.class), next);
                } else if (top != null && forResult.remove(next)) {
                    // a screen outside the app (or the scanner, which needs a camera) covers the app until it answers
                    outside = next;
                    asker = top.pause().stop();
                    System.out.println("== outside the app, waiting for scan|pick|save|cancel: " + next);
                } else {
                    System.out.println("== not followed (outside the app): " + next);
                }
            } else if ((next = shadowOf(t.app).getNextStartedService()) != null) {
                // the first start creates the service; each start delivers its intent to onStartCommand
                String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
                    System.out.println("== service " + Class.forName(name).getSimpleName() + " created");
                }
                services.get(name).withIntent(next).startCommand(0, ++startId);
            } else if ((next = shadowOf(t.app).getNextStoppedService()) != null) {
                stopService(next.getComponent().getClassName());
            } else {
                String stopped = services.keySet().stream()
                        .filter(name -> shadowOf(services.get(name).get()).isStoppedBySelf()).findFirst().orElse(null);
                if (stopped == null) break;
                stopService(stopped);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Destroys the running service of that class, if any (stopService, or stopSelf). */
    private void stopService(String name) {
        ServiceController<? extends Service> s = services.remove(name);
        if (s != null) {
            s.destroy();
            System.out.println("== service " + s.get().getClass().getSimpleName() + " destroyed");
        }
    }

    /** The outside screen waiting for an answer (of that action or class, if given) returns it; the app comes back. */
    private void answer(String expected, int resultCode, Intent data) {
        boolean waits = outside != null && (expected == null || expected.equals(outside.getAction())
                || outside.getComponent() != null && expected.equals(outside.getComponent().getClassName()));
        if (!waits) throw new IllegalArgumentException("no outside screen waits for this: " + (outside == null ? "none is shown" : outside));
        Intent request = outside;
        outside = null;
        shadowOf(asker.get()).receiveResult(request, resultCode, data);
        asker.restart().resume().topActivityResumed(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone leaves (off) or rejoins (on) the door's Wi-Fi; the app's network callbacks hear of it. */
    private void wifi(String state) {
        ConnectivityManager cm = t.app.getSystemService(ConnectivityManager.class);
        if (state.equals("off") && wifi == null) {
            wifi = cm.getActiveNetwork();
            wifiInfo = cm.getNetworkInfo(wifi);
            shadowOf(cm).removeNetwork(wifi);
            for (ConnectivityManager.NetworkCallback c : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) c.onLost(wifi);
        } else if (state.equals("on") && wifi != null) {
            shadowOf(cm).addNetwork(wifi, wifiInfo);
            for (ConnectivityManager.NetworkCallback c : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                c.onAvailable(wifi);
                c.onCapabilitiesChanged(wifi, cm.getNetworkCapabilities(wifi));
            }
            wifi = null;
        } else if (!state.equals("off") && !state.equals("on")) {
            throw new IllegalArgumentException("wifi off|on");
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

    /** The Wi-Fi's mDNS: the door answers each new browse of the app (unless told to stay silent). */
    private void answerMdns() throws Exception {
        if (!mdns) return;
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
            AccessibilityNodeInfo node = v.createAccessibilityNodeInfo();
            if (node.isCheckable()) text = (text + (node.isChecked() ? " (on)" : " (off)")).trim();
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

    /** The clipboard's text, or null. */
    private String clipboard() {
        ClipData clip = t.app.getSystemService(ClipboardManager.class).getPrimaryClip();
        return clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(t.app).toString();
    }

    /** The door's newest active pairing code, else the seeded one. */
    private Door.PairingCode newestCode(Door.PairingCode seeded) {
        Door.PairingCode newest = seeded;
        synchronized (t.door) {
            for (Door.PairingCode c : t.door.pairingCodes) {
                if (!c.used && c.attemptsLeft > 0 && c.expiresAtMillis > System.currentTimeMillis()) newest = c;
            }
        }
        return newest;
    }

    /**
     * Plays the world at the door (approach, depart, boot, takeover, mdns, https, revoke) or prints
     * the door stand-in's state: members, records, codes (pairing codes), openings (BLE relay) or
     * requests (supplementary).
     */
    private void door(String what, String state) throws Exception {
        switch (what) {
            case "approach":
                t.ble.approach();
                return;
            case "depart":
                t.ble.depart();
                return;
            case "boot":
                t.ble.pressBoot();
                return;
            case "takeover":
                // the computer authorises the request the app copied to the clipboard
                if (clipboard() == null) throw new IllegalArgumentException("the clipboard is empty");
                t.ble.authorizeTakeover(clipboard());
                return;
            case "mdns":
                mdns = state.equals("on");
                return;
            case "https":
                t.door.answering = state.equals("on");
                return;
            default:
                break;
        }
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
                case "requests":
                    for (Door.SupplementaryRequest r : t.door.supplementaryRequests) {
                        System.out.println("  " + r.requestId + " " + t.door.members.get(r.memberId).name + " " + r.localDate
                                + " window " + r.windowId + " " + r.reason + " " + r.state
                                + (r.decisionReason == null ? "" : " (" + r.decisionReason + ")"));
                    }
                    break;
                case "revoke":
                    // an administrator elsewhere revokes the newest active phone: this one
                    Door.Credential phone = null;
                    for (Door.Credential c : t.door.credentials.values()) if (c.status.equals("active")) phone = c;
                    if (phone == null) throw new IllegalArgumentException("no active phone to revoke");
                    t.door.revoke(phone.id);
                    break;
                default:
                    throw new IllegalArgumentException("door approach|depart|boot|takeover|mdns off|on|https off|on|revoke"
                            + "|members|records|codes|openings|requests");
            }
        }
    }
}
