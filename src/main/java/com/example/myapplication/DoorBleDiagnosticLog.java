/*
 * Keeps a bounded, process-wide buffer of BLE diagnostic events and assembles them into one JSON
 * report. Each event is stored as a one-line JSON object string. record captures the GATT gate's
 * operation, link state and an optional DoorBleOperationContext snapshot, while
 * recordManualMilestone adds short manual-unlock entries from a fixed set of names. Both share one
 * deque and drop its oldest entry when it is full. export copies the deque under the same class
 * lock, so the report lists events oldest first.
 */
package com.example.myapplication;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small in-memory BLE diagnostic export for field troubleshooting.
 */
final class DoorBleDiagnosticLog {
    /**
     * Capacity of the event buffer; once it is reached, each new entry evicts the oldest, so the
     * report holds at most the last 64 events.
     */
    private static final int MAX_EVENTS = 64;
    /**
     * Shared deque of preformatted entries; it is read and written only inside static synchronized
     * methods, which serialize access on the class lock because ArrayDeque has no locking of its
     * own.
     */
    private static final ArrayDeque<String> EVENTS = new ArrayDeque<>(MAX_EVENTS);

    private DoorBleDiagnosticLog() {
    }

    /**
     * Appends one entry built from the arguments; strings pass through escape, and numbers and
     * booleans are written unquoted. The GATT operation is written quoted as-is, so a null
     * gattOperation appears as the text null inside quotes.
     */
    static synchronized void record(String event, String stage, int expectedOperation, int actualOperation,
            DoorBleGattOperationGate.Operation gattOperation, boolean linkAuthenticated, boolean signatureWriteStarted,
            int mtu, int rssi, int retryCount, String detail, DoorBleOperationContext operationContext) {
        StringBuilder item = new StringBuilder();
        item.append('{')
                .append("\"at\":\"").append(escape(timestamp())).append("\",")
                .append("\"event\":\"").append(escape(event)).append("\",")
                .append("\"stage\":\"").append(escape(stage)).append("\",")
                .append("\"expectedOperation\":").append(expectedOperation).append(',')
                .append("\"actualOperation\":").append(actualOperation).append(',')
                .append("\"gattOperation\":\"").append(gattOperation).append("\",")
                .append("\"linkAuthenticated\":").append(linkAuthenticated).append(',')
                .append("\"signatureWriteStarted\":").append(signatureWriteStarted).append(',')
                .append("\"mtu\":").append(mtu).append(',')
                .append("\"rssi\":").append(rssi).append(',')
                .append("\"retry\":").append(retryCount);
        // Context fields are added only when a context is given, so entries without one carry just
        // the base fields.
        if (operationContext != null) {
            item.append(',')
                    .append("\"sessionGeneration\":").append(operationContext.sessionGeneration).append(',')
                    .append("\"operationGeneration\":").append(operationContext.operationGeneration).append(',')
                    .append("\"operationContext\":").append(operationContext.operation).append(',')
                    .append("\"cycleId\":").append(operationContext.cycleId).append(',')
                    .append("\"operationStage\":\"").append(operationContext.stage).append("\",")
                    .append("\"anyFrameSubmitted\":").append(operationContext.anyFrameSubmitted).append(',')
                    .append("\"finalWriteAcknowledged\":").append(operationContext.finalWriteAcknowledged).append(',')
                    .append("\"terminalDelivered\":").append(operationContext.terminalDelivered);
            // attemptId is written only when it is non-null and non-empty; the other context
            // fields are always present once a context is passed.
            if (operationContext.attemptId != null && !operationContext.attemptId.isEmpty()) {
                item.append(",\"attemptId\":\"").append(escape(operationContext.attemptId)).append('"');
            }
        }
        // A null or empty detail leaves the key out instead of writing an empty string.
        if (detail != null && !detail.isEmpty()) {
            item.append(",\"detail\":\"").append(escape(detail)).append('"');
        }
        item.append('}');
        // Evicting before adding keeps the size at MAX_EVENTS: with 64 entries present, the oldest
        // is dropped and the new one becomes the 64th.
        if (EVENTS.size() == MAX_EVENTS) {
            EVENTS.removeFirst();
        }
        EVENTS.addLast(item.toString());
    }

    /**
     * Builds the full report: a header with format, schema version, capture time and fixed app
     * build fields, followed by eventCount and the events array.
     */
    static synchronized String export() {
        // Snapshot of the buffer, so eventCount and the array are taken from the same list.
        List<String> copy = new ArrayList<>(EVENTS);
        StringBuilder output = new StringBuilder();
        output.append("{\n")
                .append("  \"format\": \"REFU_APP_BLE_DIAGNOSTIC_V1\",\n")
                .append("  \"schemaVersion\": 5,\n")
                .append("  \"capturedAt\": \"").append(escape(timestamp())).append("\",\n")
                .append("  \"app\": {\n")
                .append("    \"versionName\": \"").append(escape("2.55")).append("\",\n")
                .append("    \"versionCode\": ").append(155).append(",\n")
                .append("    \"gitShortHash\": \"").append(escape("0b896844371e-dirty")).append("\",\n")
                .append("    \"protocolCapabilities\": \"")
                .append(escape("explicit_challenge_select,operation_generation,post_write_confirmation,gatt_poisoning,nonblocking_initialization,purpose_scoped_status_timeout,bounded_write_enqueue_retry,soft_status_read_recovery,cycle_context_quarantine,persistent_reconnect_backoff,persistent_gatt_health_backoff,persistent_gatt_direct_recovery,persistent_gatt_recovery_scan,disconnect_initiator_diagnostics,balanced_idle_priority,persistent_gatt_intent_tracking_prewarm,route_tracking_prewarm_keepalive,staged_ble_timing_diagnostics,admin_web_access,app_user_management,app_approach_route_management,app_inside_exit_management,pinned_endpoint_recovery,typed_endpoint_transport_recovery,pinned_endpoint_multi_address_recovery,endpoint_recovery_diagnostics,endpoint_recovery_single_flight,local_session_reuse,attendance_snapshot,attendance_mobile_export,attendance_xlsx_export,attendance_export_diagnostics,attendance_csv_sync_correlation,attendance_csv_progress_aware,attendance_report_explicit_sync,attendance_report_offline_export,attendance_page_scan_pause,wifi_preflight_after_scan_pause,keystore_generated_attendance_cache_iv,account_snapshot_modes,foreground_snapshot_bootstrap,operation_scoped_scan_lease,scan_only_network_lease,scan_pause_acknowledged,radio_network_diagnostics,pairing_code_discovery,lan_pairing_invitation,lan_pairing_pake,lan_pairing_rate_retry,member_self_revocation,member_credential_reconciliation,physical_admin_recovery,target_bound_admin_takeover,interactive_ble_quiescence,bootstrap_ble_diagnostics,app_admin_ota")).append("\"\n")
                .append("  },\n")
                .append("  \"eventCount\": ").append(copy.size()).append(",\n")
                .append("  \"events\": [\n");
        // Joins entries with a comma after every element except the last; for three events, commas
        // follow only the first two.
        for (int index = 0; index < copy.size(); index++) {
            output.append("    ").append(copy.get(index));
            if (index + 1 < copy.size()) {
                output.append(',');
            }
            output.append('\n');
        }
        output.append("  ]\n}");
        return output.toString();
    }

    /** Records a lightweight manual-unlock milestone; event names outside the known set are ignored. */
    static synchronized void recordManualMilestone(String event, long manualRequestGeneration) {
        // Names outside this list return without recording anything, so only these fixed strings
        // reach the buffer; this is why event can be concatenated below without escaping.
        if (!"manual_request_received".equals(event)
                && !"background_https_preempt_requested".equals(event)
                && !"background_https_preempt_completed".equals(event)
                && !"waiting_for_persistent_gatt".equals(event)
                && !"manual_recovery_scan_started".equals(event)
                && !"persistent_gatt_ready".equals(event)
                && !"manual_frame_submitted".equals(event)
                && !"manual_terminal_delivered".equals(event)
                && !"manual_ui_watchdog".equals(event)) {
            return;
        }
        // Negative generations are clamped to 0, so -5 is recorded as 0.
        String item = "{\"at\":\"" + escape(timestamp()) + "\",\"event\":\"" + event
                + "\",\"stage\":\"manual_unlock\",\"manualRequestGeneration\":" + Math.max(0L, manualRequestGeneration) + '}';
        if (EVENTS.size() == MAX_EVENTS) {
            EVENTS.removeFirst();
        }
        EVENTS.addLast(item);
    }

    /**
     * Current local time with millisecond precision and a numeric zone offset; a new formatter is
     * built on each call because SimpleDateFormat holds mutable state.
     */
    private static String timestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date());
    }

    /**
     * Escapes only backslash and double quote for embedding in a JSON string, and maps null to an
     * empty string.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes must be doubled before quotes are escaped: for input a"b this order gives
        // a\"b, while the reverse order would double the newly added backslash and give a\\"b.
        String escaped = value.replace("\\", "\\\\");
        return escaped.replace("\"", "\\\"");
    }
}
