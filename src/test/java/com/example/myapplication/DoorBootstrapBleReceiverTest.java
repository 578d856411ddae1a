/*
 * Calls DoorBootstrapBleReceiver directly against the door's BLE side. read() turns its callback
 * into a blocking call that returns either the DoorBootstrapInfo or the Failure. Pairing-code mode
 * is tried with no code, with a current code, and with a code another phone has begun to redeem.
 * Signed-takeover and bootstrap modes are tried before and after BOOT presses.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;

import com.example.stubs.door.Door;
import com.example.stubs.host.DoorTestRunner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** DoorBootstrapBleReceiver against the door stand-in's BLE face: one read per mode, and the refusals. */
@RunWith(DoorTestRunner.class)
public class DoorBootstrapBleReceiverTest {
    @Rule public final DoorTestSupport t = new DoorTestSupport();

    /** Runs one receiver attempt to its end: the info read, or the failure. */
    private Object read(Consumer<DoorBootstrapBleReceiver.Callback> start) {
        // Progress is ignored. The wait ends on the first result or failure delivered on the main
        // looper.
        AtomicReference<Object> end = new AtomicReference<>();
        start.accept(new DoorBootstrapBleReceiver.Callback() {
            @Override public void onProgress(DoorBootstrapBleReceiver.Progress progress) {}
            @Override public void onResult(DoorBootstrapInfo info) { end.set(info); }
            @Override public void onFailure(DoorBootstrapBleReceiver.Failure failure) { end.set(failure); }
        });
        DoorTestSupport.waitInTime(() -> end.get() != null);
        return end.get();
    }

    @Test
    public void pairingInfoIsTheCurrentCodeUnlessNoneOrAnotherPhoneIsPairing() throws Exception {
        DoorBootstrapBleReceiver receiver = new DoorBootstrapBleReceiver(t.app);
        // Before any code is issued, the door has no pairing info to give.
        assertEquals(DoorBootstrapBleReceiver.Failure.PAIRING_INFO_NOT_AVAILABLE,
                read(cb -> receiver.request("", DoorBootstrapInfo.Mode.PAIRING_CODE, cb)));

        Door.PairingCode code = t.door.issuePairingCode(t.door.member.id);
        DoorBootstrapInfo info = (DoorBootstrapInfo) read(cb -> receiver.request("", DoorBootstrapInfo.Mode.PAIRING_CODE, cb));
        // The info must carry the door's uuid, the issued code's discovery token, and the door's
        // certificate pin as the SHA-256 field.
        assertEquals(t.door.uuid, info.doorUuid());
        assertEquals(code.discoveryToken, info.discoveryToken());
        assertEquals(t.door.pin, info.certificateSha256());

        // a second phone redeems the code; while its pairing is open the door answers busy
        DoorLocalHttpsClient.post(DoorLocalHttpsClient.openWifiSession(t.app), info.httpsBaseUrl(), t.door.pin,
                "/api/v1/pairing-codes/exchange", new JSONObject().put("generation", code.generation)
                        .put("discoveryToken", code.discoveryToken).put("code", code.code), null, true, 5_000, 5_000);
        // The code was redeemed directly over HTTPS, outside the receiver, so the door now answers
        // busy while that pairing is open.
        assertEquals(DoorBootstrapBleReceiver.Failure.PAIRING_INFO_BUSY,
                read(cb -> receiver.request("", DoorBootstrapInfo.Mode.PAIRING_CODE, cb)));
    }

    @Test
    public void takeoverInfoAfterAuthorisedBootAndRecoveryInfoAfterArmedBoot() throws Exception {
        DoorBootstrapBleReceiver receiver = new DoorBootstrapBleReceiver(t.app);
        // With no authorisation and no BOOT press, the door offers no takeover info.
        assertEquals(DoorBootstrapBleReceiver.Failure.BOOTSTRAP_NOT_AVAILABLE,
                read(cb -> receiver.request(t.door.uuid, DoorBootstrapInfo.Mode.SIGNED_TAKEOVER, cb)));

        // A random 32-byte hex value, used below as the bootstrap key hash.
        String hash = Door.hex(32);
        t.ble.authorizeTakeover("{\"format\":\"REFU_ADMIN_TAKEOVER_REQUEST_V1\",\"doorUuid\":\"" + t.door.uuid
                + "\",\"memberId\":\"" + Door.hex(16) + "\",\"credentialId\":\"" + Door.hex(16)
                + "\",\"publicKeySha256\":\"" + hash + "\"}");
        t.ble.pressBoot();
        DoorBootstrapInfo takeover = (DoorBootstrapInfo) read(
                cb -> receiver.request(t.door.uuid, DoorBootstrapInfo.Mode.SIGNED_TAKEOVER, cb));
        assertEquals(t.door.takeover.id, takeover.takeoverId());

        // The bootstrap request must be in flight before BOOT is pressed. The press therefore
        // happens inside the start lambda, once the BLE side is armed.
        DoorBootstrapInfo bootstrap = (DoorBootstrapInfo) read(cb -> {
            receiver.requestBootstrap(Door.unhex(hash), cb);
            DoorTestSupport.waitInTime(t.ble::armed);
            t.ble.pressBoot();
        });
        assertEquals(DoorBootstrapInfo.Mode.BOOTSTRAP, bootstrap.mode());
        assertEquals(t.door.bootstrapGrant.grant, bootstrap.grantForRequest());
        // The grant is bound to the key hash the phone sent.
        assertEquals(hash, t.door.bootstrapGrant.publicKeySha256);
    }
}
