/*
 * Checks invitation parsing. invitation() builds the JSON payload with fixed door fields,
 * Base64url-encodes it and puts the prefix in front. parse() runs against the fixed clock NOW, so
 * expiry results do not depend on the date. Failures are told apart by the exception message.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline invitation that a scanned or pasted RFPAIR-I1 text carries (pairing jobs). */
@RunWith(RobolectricTestRunner.class)
public class DoorPairingInvitationTest {
    /**
     * A fixed clock in epoch seconds, passed to every parse.
     */
    private static final long NOW = 1_800_000_000L;
    private static final String UUID = "00112233445566778899aabbccddeeff";
    private static final String HEX64 = "ab".repeat(32);

    private static String invitation(String code, long expiry, String extra) {
        String json = "{\"v\":1,\"u\":\"" + UUID + "\",\"h\":\"https://10.213.0.2\",\"p\":\"" + HEX64
                + "\",\"g\":7,\"t\":\"" + HEX64 + "\",\"c\":\"" + code + "\",\"k\":1,\"e\":" + expiry
                + extra + "}";
        return DoorPairingInvitation.PREFIX + DoorUrlBase64.encode(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String failure(String value) {
        return assertThrows(IllegalArgumentException.class,
                () -> DoorPairingInvitation.parse(value, NOW)).getMessage();
    }

    @Test
    public void parsesAValidInvitationAndReencodesItTheSame() {
        // The expiry is 300 seconds after NOW.
        String text = invitation("004217", NOW + 300, "");
        DoorPairingInvitation parsed = DoorPairingInvitation.parse(text, NOW);
        assertEquals("004217", parsed.code());
        // The uuid comes back upper case.
        assertEquals(UUID.toUpperCase(), parsed.discovery().doorUuid());
        assertEquals(7L, parsed.discovery().generation());
        assertEquals(NOW + 300, parsed.expiresAtEpochSeconds());
        // Re-encoding and parsing again must give the same code.
        assertEquals(DoorPairingInvitation.parse(parsed.encode(), NOW).code(), "004217");
    }

    @Test
    public void rejectsExpiredMalformedAndWidenedInvitations() {
        // An expiry equal to NOW already counts as expired.
        assertEquals("PAIRING_INVITATION_EXPIRED", failure(invitation("004217", NOW, "")));
        // NOW + 86401 lies one second beyond a day ahead and is refused as invalid, not expired.
        assertEquals("PAIRING_INVITATION_EXPIRY_INVALID", failure(invitation("004217", NOW + 86401, "")));
        // Two digits instead of six.
        assertEquals("PAIRING_INVITATION_CODE_INVALID", failure(invitation("42", NOW + 300, "")));
        // One extra key is enough to refuse the field set.
        assertEquals("PAIRING_INVITATION_FIELDS_INVALID", failure(invitation("004217", NOW + 300, ",\"x\":1")));
        assertEquals("PAIRING_INVITATION_INVALID", failure("RFPAIR-I1:not base64!"));
    }
}
