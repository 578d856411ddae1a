/*
 * Captures the stored door identity, credential, key alias, endpoint, TLS pins, staged rotation id
 * and Wi-Fi network at one moment, so that a later check can tell whether any of them changed.
 * capture reads the values from DoorLocalCredentials and the WifiSession. stillCurrent takes a
 * fresh capture and compares it with equals, so a change to any single field ends the scope.
 */
package com.example.myapplication;

import android.content.Context;
import android.net.Network;

import java.util.Arrays;
import java.util.Locale;

/**
 * Snapshot of the local credentials and Wi-Fi network that one local
 * authentication attempt was started with.
 */
final class DoorLocalAuthSessionScope {
    private final String doorUuid;
    private final String credentialId;
    private final String keyAlias;
    private final String endpoint;
    private final String[] pins;
    private final String stagedRotationId;
    private final Network network;

    private DoorLocalAuthSessionScope(String doorUuid,
                                      String credentialId,
                                      String keyAlias,
                                      String endpoint,
                                      String[] pins,
                                      String stagedRotationId,
                                      Network network) {
        // Null strings become "" so that equals and hashCode never dereference null. A missing
        // value therefore compares equal to an empty one, while network may stay null.
        this.doorUuid = doorUuid == null ? "" : doorUuid;
        this.credentialId = credentialId == null ? "" : credentialId;
        this.keyAlias = keyAlias == null ? "" : keyAlias;
        this.endpoint = endpoint == null ? "" : endpoint;
        this.pins = DoorTlsPinSet.normalizeAll(pins);
        this.stagedRotationId = stagedRotationId == null ? "" : stagedRotationId;
        this.network = network;
    }

    static DoorLocalAuthSessionScope capture(Context context,
                                             DoorLocalHttpsClient.WifiSession wifiSession) {
        if (context == null || wifiSession == null) {
            throw new IllegalArgumentException("LOCAL_SESSION_SCOPE_INVALID");
        }
        // The door UUID is stored as hex text so that it can be compared as a string.
        return new DoorLocalAuthSessionScope(
                DoorLocalCredentials.toHex(DoorLocalCredentials.doorUuid(context)),
                DoorLocalCredentials.credentialKey(context),
                DoorLocalCredentials.activeKeyAlias(context),
                DoorLocalCredentials.httpsBaseUrl(context),
                DoorLocalCredentials.httpsCertificateSha256Pins(context),
                DoorLocalCredentials.stagedRotationId(context),
                wifiSession.network());
    }

    /**
     * Returns false for null inputs or when the Wi-Fi session is no longer available. Otherwise it
     * compares against a fresh capture, so a credential change, a pending rotation or a network
     * switch all give false.
     */
    boolean stillCurrent(Context context,
                         DoorLocalHttpsClient.WifiSession wifiSession) {
        if (context == null || wifiSession == null) return false;
        try {
            wifiSession.requireAvailable();
        } catch (Exception ignored) {
            return false;
        }
        return equals(capture(context, wifiSession));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DoorLocalAuthSessionScope)) return false;
        DoorLocalAuthSessionScope that = (DoorLocalAuthSessionScope) other;
        // The UUID and credential are compared ignoring case, so hex written in a different case
        // is not treated as a change. The other strings compare exactly, and pins compare element
        // by element in order.
        return doorUuid.equalsIgnoreCase(that.doorUuid)
                && credentialId.equalsIgnoreCase(that.credentialId)
                && keyAlias.equals(that.keyAlias)
                && endpoint.equals(that.endpoint)
                && Arrays.equals(pins, that.pins)
                && stagedRotationId.equals(that.stagedRotationId)
                && (network == null ? that.network == null : network.equals(that.network));
    }

    @Override
    public int hashCode() {
        // Upper-casing with Locale.ROOT keeps hashCode consistent with the case-insensitive equals
        // above.
        int result = doorUuid.toUpperCase(Locale.ROOT).hashCode();
        result = 31 * result + credentialId.toUpperCase(Locale.ROOT).hashCode();
        result = 31 * result + keyAlias.hashCode();
        result = 31 * result + endpoint.hashCode();
        result = 31 * result + Arrays.hashCode(pins);
        result = 31 * result + stagedRotationId.hashCode();
        result = 31 * result + (network == null ? 0 : network.hashCode());
        return result;
    }
}
