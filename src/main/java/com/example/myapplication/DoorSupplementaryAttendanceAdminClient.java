/*
 * Lists and decides supplementary attendance requests through one admin API path. Reads authorize
 * a session, GET the list and pass the response to parsePending, which keeps only well-formed
 * entries. The background variant checks a cancellation flag around authorization, and the retry
 * wrapper repeats that variant once after an interrupted response. decide posts a single approval
 * or rejection and throws with the server's code if the server does not report ok.
 */
package com.example.myapplication;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class DoorSupplementaryAttendanceAdminClient {
    private static final String PATH = "/api/v1/app-admin/attendance/supplementary-requests";

    private DoorSupplementaryAttendanceAdminClient() {}

    /**
     * Foreground read: there are no cancellation checks and no retry.
     */
    static List<Request> loadPending(Context context) throws Exception {
        DoorAppAdminClient.Session session = DoorAppAdminClient.authorize(context);
        JSONObject response = session.request("GET", PATH, null);
        return parsePending(response);
    }

    /** Background refresh path: drops the read when cancelled before or after authorization. */
    static List<Request> loadPending(Context context,
            DoorLocalHttpsClient.WifiSession expectedNetwork, BooleanSupplier cancelled)
            throws Exception {
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new IllegalStateException("BACKGROUND_READ_PREEMPTED");
        }
        DoorAppAdminClient.Session session =
                DoorAppAdminClient.authorizeForReadOperation(context, expectedNetwork, cancelled);
        // cancelled is not passed to session.request, so this is the last point where a
        // cancellation stops the GET.
        if (cancelled != null && cancelled.getAsBoolean()) {
            throw new IllegalStateException("BACKGROUND_READ_PREEMPTED");
        }
        JSONObject response = session.request("GET", PATH, null);
        return parsePending(response);
    }

    /** Retries once when the response was interrupted, unless the read was cancelled. */
    static List<Request> loadPendingWithSingleInterruptedRetry(Context context,
            DoorLocalHttpsClient.WifiSession expectedNetwork, BooleanSupplier cancelled)
            throws Exception {
        try {
            return loadPending(context, expectedNetwork, cancelled);
        } catch (Exception error) {
            // Only this failure code is retried; any other error is rethrown unchanged.
            if (!"LOCAL_HTTPS_RESPONSE_INTERRUPTED"
                    .equals(DoorLocalNetworkPolicy.failureCode(error))) {
                throw error;
            }
            if (cancelled != null && cancelled.getAsBoolean()) throw error;
            DoorRadioNetworkDiagnosticLog.recordSupplementaryReadRetry(1, "retrying");
            // The second attempt is not wrapped, so its failure propagates as is and no third
            // attempt is made.
            return loadPending(context, expectedNetwork, cancelled);
        }
    }

    static void decide(Context context, long requestId, boolean approved, String reason)
            throws Exception {
        // requestId must be positive and reason must contain non-whitespace. The reason is sent
        // trimmed, so "  late  " becomes "late".
        if (requestId <= 0 || reason == null || reason.trim().isEmpty()) {
            throw new IllegalArgumentException("SUPPLEMENTARY_DECISION_INVALID");
        }
        JSONObject response = DoorAppAdminClient.authorize(context).request("POST", PATH,
                new JSONObject().put("requestId", requestId).put("approved", approved)
                        .put("reason", reason.trim()));
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException(response.optString("code", "SUPPLEMENTARY_DECISION_FAILED"));
        }
    }

    /**
     * A missing requests array yields an empty immutable list, and non-object entries are skipped.
     * An entry is kept only if requestId > 0, localDate > 0 and windowId is 1 to 3, so windowId 4
     * is dropped. Kept entries retain their response order. A missing name gets a placeholder, and
     * a missing reason becomes empty.
     */
    static List<Request> parsePending(JSONObject response) {
        if (response == null || !response.optBoolean("ok", false)) {
            throw new IllegalArgumentException("SUPPLEMENTARY_LIST_INVALID");
        }
        JSONArray values = response.optJSONArray("requests");
        if (values == null) return Collections.emptyList();
        List<Request> requests = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) continue;
            long requestId = value.optLong("requestId", 0L);
            int localDate = value.optInt("localDate", 0);
            int windowId = value.optInt("windowId", 0);
            if (requestId > 0 && localDate > 0 && windowId >= 1 && windowId <= 3) {
                requests.add(new Request(requestId, value.optString("name", "未知成员"),
                        localDate, windowId, value.optString("reason", "")));
            }
        }
        return requests;
    }

    static final class Request {
        final long requestId;
        final String name;
        final int localDate;
        final int windowId;
        final String reason;

        Request(long requestId, String name, int localDate, int windowId, String reason) {
            this.requestId = requestId;
            this.name = name;
            this.localDate = localDate;
            this.windowId = windowId;
            this.reason = reason;
        }
    }
}
