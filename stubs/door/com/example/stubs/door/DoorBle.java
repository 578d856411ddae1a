package com.example.stubs.door;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stands in for the door's BLE face, played through Robolectric's stock Bluetooth shadows:
 * the version-3 advertisement (service data under 0xFFF0) delivered to the app's
 * running scans, and for each connection the GATT service fff0 (fff1 challenge, fff2 commands,
 * fff3 status + CCCD) with a relay in front of the app's callback, so the door answers each write
 * before the app hears of it. It shares the Door with the HTTPS face: requests are verified
 * against the credentials paired there, check-ins land in the door's records, and the BOOT button
 * issues the grants the recovery endpoints redeem.
 */
public final class DoorBle {
    public static final String ADDRESS = "C0:FF:EE:D0:0E:01";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CHALLENGE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID STATUS = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADVERTISING_INTERVAL_MS = 100L;
    static final long CHALLENGE_LIFETIME_MS = 10_000L;
    static final long RELAY_COOLDOWN_MS = 3_000L;
    static final long BOOT_WINDOW_MS = 120_000L;

    private final Door door;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private final Set<Long> unlockedCycles = new HashSet<>();
    /** The radar cycle: a fresh id and advertised challenge whenever someone approaches or leaves. */
    private long cycleId = Door.RANDOM.nextInt() & 0xffffffffL;
    private final byte[] advertisedChallenge = new byte[16];
    private boolean intentReady;
    private long relayOpenedAt = -RELAY_COOLDOWN_MS;
    /** Largest ATT MTU the door's radio takes; below 103 the signed request arrives in F3 fragments. */
    public int maxMtu = 247;
    /** Door hardware states: someone stands in the doorway (SENSOR_BLOCKED), the lock output fails (OPEN_OUTPUT_ERROR). */
    public boolean sensorBlocked;
    public boolean outputFault;
    /** The member id of each opening of the relay, in order. */
    public final List<String> openings = new ArrayList<>();

    /** Switches the phone's Bluetooth on and puts the door in radio range. */
    public DoorBle(Context context, Door door) {
        this.door = door;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        Door.RANDOM.nextBytes(advertisedChallenge);
        shadowOf(device).setGattConnectionInterceptor(gatt -> links.add(new Link(gatt)));
        main.post(this::advertise);
    }

    /** Simulated radar: someone walks up. A new cycle starts and linked phones hear INTENT_READY. */
    public void approach() {
        newCycle(true);
        for (Link link : new ArrayList<>(links)) {
            if (link.credential != null) link.status("INTENT_READY");
        }
    }

    /** Simulated radar: the person has gone; the next cycle waits for an approach. */
    public void depart() {
        newCycle(false);
        for (Link link : new ArrayList<>(links)) {
            if (link.credential != null) link.status("INTENT_WAITING");
        }
    }

    private void newCycle(boolean ready) {
        cycleId = (cycleId + 1) & 0xffffffffL;
        Door.RANDOM.nextBytes(advertisedChallenge);
        intentReady = ready;
    }

    /** A phone has armed physical recovery (operation 10) and waits for BOOT. */
    public boolean armed() {
        return links.stream().anyMatch(link -> link.armedKeySha256 != null);
    }

    /**
     * The computer's authorisation of the takeover request the app exported (the JSON the app
     * copies): it names this door, the member, the credential and its key's SHA-256.
     */
    public void authorizeTakeover(String requestJson) throws Exception {
        JSONObject r = new JSONObject(requestJson);
        synchronized (door) {
            if (!door.uuid.equalsIgnoreCase(r.getString("doorUuid"))) throw new IllegalArgumentException("WRONG_DOOR");
            door.takeover = new Door.Takeover(door.generation, r.getString("memberId").toUpperCase(Locale.ROOT),
                    r.getString("credentialId").toUpperCase(Locale.ROOT),
                    r.getString("publicKeySha256").toUpperCase(Locale.ROOT));
        }
    }

    /**
     * The BOOT button: an armed phone gets a physical-recovery grant (v1 bootstrap info on its
     * link); otherwise an authorised takeover opens its window, read with operation 7.
     */
    public void pressBoot() {
        long expires = System.currentTimeMillis() + BOOT_WINDOW_MS;
        synchronized (door) {
            for (Link link : new ArrayList<>(links)) {
                if (link.armedKeySha256 == null) continue;
                door.bootstrapGrant = new Door.BootstrapGrant(door.generation, link.armedKeySha256, expires);
                link.armedKeySha256 = null;
                link.info(String.format(Locale.ROOT, "{\"version\":1,\"doorUuid\":\"%s\",\"https\":\"%s\","
                        + "\"certificateSha256\":\"%s\",\"bootstrapGrant\":\"%s\",\"generation\":%d}",
                        door.uuid, https(), door.pin, door.bootstrapGrant.grant, door.bootstrapGrant.generation));
                return;
            }
            if (door.takeover != null) door.takeover.windowExpiresAtMillis = expires;
        }
    }

    private static String https() {
        return "https://" + Door.ADDRESS;
    }

    /** 22 bytes under 0xFFF0: version 3, flags (intent ready, presence, explicit select), challenge, cycle id LE32. */
    private byte[] serviceData() {
        byte[] data = new byte[22];
        data[0] = 3;
        data[1] = (byte) ((intentReady ? 0b011 : 0) | 0b100);
        System.arraycopy(advertisedChallenge, 0, data, 2, 16);
        le32(data, 18, cycleId);
        return data;
    }

    /** Each interval the current advertisement reaches every running scan whose filters match it. */
    private void advertise() {
        main.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) return;
        byte[] data = serviceData();
        byte[] adv = new byte[7 + data.length];
        adv[0] = 2; adv[1] = 0x01; adv[2] = 0x06;
        adv[3] = (byte) (3 + data.length); adv[4] = 0x16; adv[5] = (byte) 0xF0; adv[6] = (byte) 0xFF;
        System.arraycopy(data, 0, adv, 7, data.length);
        ScanResult result = new ScanResult(device, 0x1, 1, 0, 0xFF, 127, -55, 0,
                ScanRecord.parseFromBytes(adv), SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    static void le32(byte[] out, int offset, long value) {
        for (int i = 0; i < 4; i++) out[offset + i] = (byte) (value >>> (8 * i));
    }

    static long le32(byte[] in, int offset) {
        return (in[offset] & 0xffL) | (in[offset + 1] & 0xffL) << 8 | (in[offset + 2] & 0xffL) << 16
                | (in[offset + 3] & 0xffL) << 24;
    }

    /** One phone's connection: the door's characteristics for it and the protocol state on it. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic fff1;
        final BluetoothGattCharacteristic fff3;
        boolean notifying;
        int mtu = 23;
        byte[] challenge;
        long contextId;
        int operation;
        long issuedAt;
        /** Set once operation 3 is accepted: the credential this persistent link speaks for. */
        Door.Credential credential;
        final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
        String armedKeySha256;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            fff1 = new BluetoothGattCharacteristic(CHALLENGE, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            fff3 = new BluetoothGattCharacteristic(STATUS,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            fff3.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            // under the shadow a null value gives no read callback at all
            fff1.setValue(new byte[0]);
            fff3.setValue((intentReady ? "INTENT_READY" : "INTENT_WAITING").getBytes(StandardCharsets.US_ASCII));
            service.addCharacteristic(fff1);
            service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(fff3);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(fff3);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            // connectGatt reports nothing itself; the stack reports the link after it returns
            main.post(() -> shadow.notifyConnection(ADDRESS));
        }

        /** The door's handling of one write on fff2. */
        void command(byte[] w) {
            int op = w.length >= 2 && (w[0] & 0xff) == 0xA5 ? w[1] & 0xff : 0;
            if (w.length == 100) {
                verify(w);
            } else if (w.length > 4 && w.length < 100 && (w[0] & 0xff) == 0xF3) {
                fragment(w);
            } else if (w.length == 1 && (w[0] & 0xff) == 0xA4) {
                issue(3);
            } else if (w.length == 2 && (op == 1 || op == 2 || op == 3 || op == 9)) {
                issue(op);
            } else if (w.length == 2 && op == 8) {
                pairingInfo();
            } else if (w.length == 2 && op == 7) {
                Door.Takeover t = door.takeover;
                if (t == null || t.windowExpiresAtMillis <= System.currentTimeMillis()) {
                    status("BOOTSTRAP_NOT_AVAILABLE");
                    return;
                }
                info(String.format(Locale.ROOT, "{\"version\":2,\"mode\":\"signed_takeover\",\"doorUuid\":\"%s\","
                        + "\"takeoverId\":\"%s\",\"generation\":%d,\"bootstrapGrant\":\"%s\",\"https\":\"%s\","
                        + "\"certificateSha256\":\"%s\",\"expiresInMs\":%d}", door.uuid, t.id, t.generation, t.grant,
                        https(), door.pin, t.windowExpiresAtMillis - System.currentTimeMillis()));
            } else if (w.length == 50 && op == 10) {
                armedKeySha256 = Door.hexUpper(Arrays.copyOfRange(w, 18, 50));
            } else {
                status("PROTOCOL_ERROR");
            }
        }

        /** Challenge frame on fff1: challenge | context id LE32 (the cycle id for operation 1) | operation. */
        void issue(int op) {
            challenge = new byte[16];
            Door.RANDOM.nextBytes(challenge);
            contextId = op == 1 ? cycleId : Door.RANDOM.nextInt() & 0xffffffffL;
            operation = op;
            issuedAt = SystemClock.elapsedRealtime();
            fragments.reset();
            byte[] frame = Arrays.copyOf(challenge, 21);
            le32(frame, 16, contextId);
            frame[20] = (byte) op;
            fff1.setValue(frame);
        }

        /** F3 | index | offset | total (100) | chunk, in order. */
        void fragment(byte[] w) {
            int received = fragments.size();
            if ((w[2] & 0xff) != received || (w[3] & 0xff) != 100 || received + w.length - 4 > 100) {
                fragments.reset();
                status("FRAGMENT_MISMATCH");
                return;
            }
            fragments.write(w, 4, w.length - 4);
            if (fragments.size() == 100) verify(fragments.toByteArray());
        }

        /** credential (16) | challenge (16) | context id LE32 | signature r‖s (64) over the RFACC-V3 transcript. */
        void verify(byte[] request) {
            byte[] issued = challenge;
            challenge = null;
            fragments.reset();
            if (issued == null) {
                status("CHALLENGE_REPLAY");
                return;
            }
            if (!Arrays.equals(issued, Arrays.copyOfRange(request, 16, 32)) || le32(request, 32) != contextId) {
                status("CHALLENGE_MISMATCH");
                return;
            }
            if (SystemClock.elapsedRealtime() - issuedAt > CHALLENGE_LIFETIME_MS) {
                status("AUTH_EXPIRED");
                return;
            }
            byte[] credentialId = Arrays.copyOf(request, 16);
            Door.Credential c = door.credentials.get(Door.hexUpper(credentialId));
            if (c == null) {
                status("WRONG_DOOR");
                return;
            }
            Door.Member member = door.members.get(c.memberId);
            if (door.activeCredential(c.id) == null || member == null || !member.enabled) {
                status("ACCESS_DENIED");
                return;
            }
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            t.writeBytes("RFACC-V3".getBytes(StandardCharsets.US_ASCII));
            t.write(operation);
            t.writeBytes(Door.unhex(door.uuid));
            t.writeBytes(Door.memberId16(c.memberId));
            t.writeBytes(credentialId);
            t.writeBytes(issued);
            t.writeBytes(Arrays.copyOfRange(request, 32, 36));
            if (!signedBy(c, t.toByteArray(), Arrays.copyOfRange(request, 36, 100))) {
                status("SIGNATURE_ERROR");
                return;
            }
            if (operation == 3) {
                credential = c;
                status("LINK_AUTH_ACCEPTED");
            } else if (operation == 9) {
                door.recordCheckIn(c.memberId, System.currentTimeMillis(), "ble");
                status("ATTENDANCE_ACCEPTED");
            } else if (operation == 2) {
                open(c.memberId);
            } else if (credential == null || !intentReady || contextId != cycleId) {
                status("INTENT_EXPIRED");
            } else if (unlockedCycles.contains(cycleId)) {
                status("ALREADY_UNLOCKED_FOR_CYCLE");
            } else if (open(c.memberId)) {
                // a radar unlock also counts as the member's attendance
                unlockedCycles.add(cycleId);
                door.recordCheckIn(c.memberId, System.currentTimeMillis(), "radar");
            }
        }

        /** Drives the door's relay: UNLOCK_ACCEPTED, or why it stayed shut. */
        boolean open(String memberId) {
            long now = SystemClock.elapsedRealtime();
            if (sensorBlocked) {
                status("SENSOR_BLOCKED");
            } else if (now - relayOpenedAt < RELAY_COOLDOWN_MS) {
                status("RELAY_COOLDOWN");
            } else if (outputFault) {
                status("OPEN_OUTPUT_ERROR");
            } else {
                relayOpenedAt = now;
                openings.add(memberId);
                status("UNLOCK_ACCEPTED");
                return true;
            }
            return false;
        }

        /**
         * Operation 8: the newest usable pairing code's discovery info; busy while another phone is
         * part way through a pairing, not available without a code.
         */
        void pairingInfo() {
            if (door.pairings.values().stream().anyMatch(p -> !p.state.equals("approved"))) {
                status("PAIRING_INFO_BUSY");
                return;
            }
            long now = System.currentTimeMillis();
            Door.PairingCode code = null;
            for (Door.PairingCode c : door.pairingCodes) {
                if (!c.used && c.attemptsLeft > 0 && c.expiresAtMillis > now) code = c;
            }
            if (code == null) {
                status("PAIRING_INFO_NOT_AVAILABLE");
                return;
            }
            info(String.format(Locale.ROOT, "{\"version\":1,\"mode\":\"pairing_code\",\"doorUuid\":\"%s\","
                    + "\"doorId\":\"%s\",\"https\":\"%s\",\"certificateSha256\":\"%s\",\"generation\":%d,"
                    + "\"discoveryToken\":\"%s\",\"expiresInSeconds\":%d}", door.uuid, door.id, https(), door.pin,
                    code.generation, code.discoveryToken, Math.max(1L, (code.expiresAtMillis - now) / 1000L)));
        }

        /** JSON as F4 | index | count | chunk notifications, each at most MTU - 3 bytes. */
        void info(String json) {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            int chunk = mtu - 3 - 3;
            int count = (bytes.length + chunk - 1) / chunk;
            for (int i = 0; i < count; i++) {
                byte[] part = Arrays.copyOfRange(bytes, i * chunk, Math.min(bytes.length, (i + 1) * chunk));
                byte[] frame = new byte[3 + part.length];
                frame[0] = (byte) 0xF4;
                frame[1] = (byte) i;
                frame[2] = (byte) count;
                System.arraycopy(part, 0, frame, 3, part.length);
                notify(frame);
            }
        }

        void status(String s) {
            notify(s.getBytes(StandardCharsets.US_ASCII));
        }

        /** fff3 takes the value at once; the app hears it after the callbacks already queued. */
        void notify(byte[] value) {
            fff3.setValue(value);
            if (notifying) main.post(() -> app.onCharacteristicChanged(gatt, fff3, value));
        }

        // ---- relay: the door acts first, then the app's callback runs on the main looper, as from the stack ----

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            byte[] w = c.getValue() == null ? new byte[0] : c.getValue().clone();
            main.post(() -> app.onCharacteristicWrite(g, c, s));
            if (COMMAND.equals(c.getUuid())) {
                synchronized (door) {
                    command(w);
                }
            }
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            if (CCCD.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            main.post(() -> app.onDescriptorWrite(g, d, s));
        }

        @Override public void onMtuChanged(BluetoothGatt g, int m, int s) {
            mtu = Math.min(m, maxMtu);
            main.post(() -> app.onMtuChanged(g, mtu, s));
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) {
            if (n == BluetoothGatt.STATE_DISCONNECTED) links.remove(this);
            main.post(() -> app.onConnectionStateChange(g, s, n));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int s) {
            main.post(() -> app.onServicesDiscovered(g, s));
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) {
            main.post(() -> app.onCharacteristicRead(g, c, v, s));
        }
    }

    private static boolean signedBy(Door.Credential c, byte[] transcript, byte[] signature) {
        try {
            return Door.verify(c.publicKey, transcript, signature);
        } catch (Exception e) {
            return false;
        }
    }
}
