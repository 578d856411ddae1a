/*
 * Helpers for recovering a pinned door endpoint. They decide which failures call for recovery,
 * which health reply counts as a door, and how to read a member id from a user-create reply.
 */
package com.example.myapplication;

import java.util.Locale;

import org.json.JSONObject;

final class DoorPinnedEndpointRecoveryPolicy {
    private DoorPinnedEndpointRecoveryPolicy() {
    }

    static boolean shouldRecover(Throwable failure) {
        // Recovery applies only to failures that DoorLocalHttpsClient classifies as endpoint
        // transport failures or TLS pin mismatches.
        return DoorLocalHttpsClient.isEndpointTransportFailure(failure)
                || DoorLocalHttpsClient.isTlsPinMismatchFailure(failure);
    }

    static boolean isExpectedHealth(JSONObject health) {
        // A missing "ok" or "service" field fails the check, and so does a service name other than
        // "refu-door".
        return health != null && health.optBoolean("ok", false)
                && "refu-door".equals(health.optString("service", ""));
    }

    /**
     * Returns the upper-cased member id from a user-create response. "ok" and "created" must be
     * JSON booleans set to true, and the id must be 16 or 32 hex digits.
     */
    static String createdMemberId(JSONObject response) {
        // "ok" and "created" must both be JSON booleans that are true.
        if (response == null ||
                !(response.opt("ok") instanceof Boolean) || !response.optBoolean("ok", false) ||
                !(response.opt("created") instanceof Boolean) ||
                !response.optBoolean("created", false)) {
            throw new IllegalStateException("USER_CREATE_RESPONSE_INVALID");
        }
        JSONObject user = response.optJSONObject("user");
        // The id is read from the "user" object. The top-level "id" is used only when the "user"
        // key is absent. A "user" key that is not an object gives an empty id, which fails the
        // check below.
        String memberId = user != null
                ? user.optString("id", "")
                : (!response.has("user") ? response.optString("id", "") : "");
        // The match ignores case, so a 16- or 32-digit hex id such as "00ab…" is accepted and a
        // 24-digit one is rejected.
        if (!memberId.matches("(?i)[0-9a-f]{16}(?:[0-9a-f]{16})?")) {
            throw new IllegalStateException("USER_CREATE_RESPONSE_INVALID");
        }
        return memberId.toUpperCase(Locale.ROOT);
    }
}
