/*
 * Maps member, device and pairing-code operations onto REST calls through one authorized admin
 * session held for the client's lifetime. The two list calls hand the raw response to the parser's
 * list validators, and every other call passes it through requireOk with USER_MANAGEMENT_FAILED as
 * the fallback code. The void methods discard the body once that check passes.
 */
package com.example.myapplication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

final class DoorUserManagementClient {
    private final DoorAppAdminClient.Session session;

    DoorUserManagementClient(@NonNull DoorAppAdminClient.Session session) {
        this.session = session;
    }

    JSONArray users() throws Exception {
        JSONObject response = session.request("GET", "/api/v1/users", null);
        return DoorUserManagementResponseParser.requireUsers(response);
    }

    JSONObject upsert(@NonNull JSONObject user) throws Exception {
        return requireOk(session.request("POST", "/api/v1/users", user));
    }

    void archive(@NonNull String memberId) throws Exception {
        requireOk(session.request("DELETE", "/api/v1/users/" + memberId, null));
    }

    JSONArray devices(@NonNull String memberId) throws Exception {
        JSONObject response = session.request(
                "GET", "/api/v1/devices?memberId=" + memberId, null);
        return DoorUserManagementResponseParser.requireDevices(response);
    }

    void revokeDevice(@NonNull String credentialId) throws Exception {
        requireOk(session.request("DELETE", "/api/v1/devices/" + credentialId, null));
    }

    JSONObject createPairingCode(@NonNull String memberId,
                                 @Nullable String deviceName) throws Exception {
        // A null deviceName is replaced by a fixed default label, so the request always carries a
        // label.
        return requireOk(session.request("POST", "/api/v1/pairing-codes",
                new JSONObject()
                        .put("memberId", memberId)
                        .put("label", deviceName == null ? "手机" : deviceName)));
    }

    JSONObject currentPairingCode() throws Exception {
        // Reads the single current pairing code; cancelPairingCode deletes that same resource.
        return requireOk(session.request("GET", "/api/v1/pairing-codes/current", null));
    }

    void cancelPairingCode() throws Exception {
        requireOk(session.request("DELETE", "/api/v1/pairing-codes/current", null));
    }

    private static JSONObject requireOk(JSONObject response) {
        return DoorUserManagementResponseParser.requireOk(response, "USER_MANAGEMENT_FAILED");
    }
}
