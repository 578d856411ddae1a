/*
 * Validates member-administration responses before callers use them. JSON input is first copied
 * into plain maps and lists by toMap, then checked by the map-based requireUsers, requireDevices
 * or requireOk. The JSON overloads return the original array or object only after that check
 * passes. Failures are IllegalStateException whose message is the response's trimmed "code" string
 * when present, else a per-call fallback or record-specific code. requireReadArray is the shared
 * gate for list responses: it rejects a present but non-true "ok", a missing or non-list field,
 * and any element that is not an object.
 */
package com.example.myapplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schema boundary for member administration responses.
 *
 * <p>Member and device records must have every required field present and well
 * typed; member ids and device credential ids must be hexadecimal.</p>
 */
final class DoorUserManagementResponseParser {
    /**
     * Exactly 32 hex digits, case-insensitive through (?i); used for device credential ids.
     */
    private static final String HEX_16_BYTES =
            "(?i)[0-9a-f]{32}";
    /**
     * Member ids may have 16 or 32 hex digits; a 24-digit id matches neither alternative and
     * fails.
     */
    private static final String HEX_MEMBER_ID =
            "(?i)(?:[0-9a-f]{16}|[0-9a-f]{32})";

    private DoorUserManagementResponseParser() {
    }

    /**
     * Validation runs on a converted copy, so the returned array is the response's own JSONArray;
     * any invalid record throws before it is returned.
     */
    static JSONArray requireUsers(JSONObject response) {
        requireUsers(toMap(response));
        return response.optJSONArray("users");
    }

    static JSONArray requireDevices(JSONObject response) {
        requireDevices(toMap(response));
        return response.optJSONArray("devices");
    }

    /**
     * fallbackCode is used only when the response carries no non-blank string "code".
     */
    static JSONObject requireOk(JSONObject response, String fallbackCode) {
        requireOk(toMap(response), fallbackCode);
        return response;
    }

    static List<Map<String, Object>> requireUsers(Map<String, Object> response) {
        // "USERS_UNAVAILABLE" is the message for a null response, a non-true "ok" or a missing
        // list, unless the response supplies its own code.
        List<Map<String, Object>> users = requireReadArray(response, "users", "USERS_UNAVAILABLE");
        for (Map<String, Object> user : users) {
            if (!isMember(user)) throw new IllegalStateException("USER_RECORD_INVALID");
        }
        return users;
    }

    static List<Map<String, Object>> requireDevices(Map<String, Object> response) {
        List<Map<String, Object>> devices = requireReadArray(response, "devices", "DEVICES_UNAVAILABLE");
        for (Map<String, Object> device : devices) {
            // Each device needs a string label, a 32-hex-digit credentialId, and Boolean enabled
            // and pending; a missing or non-string credentialId becomes "" and fails the pattern.
            if (device == null ||
                    !isString(device, "label") ||
                    !isHex16Bytes(stringValue(device, "credentialId")) ||
                    !isBoolean(device, "enabled") ||
                    !isBoolean(device, "pending")) {
                throw new IllegalStateException("DEVICE_RECORD_INVALID");
            }
        }
        return devices;
    }

    static void requireOk(Map<String, Object> response, String fallbackCode) {
        // Only an "ok" that is Boolean true passes; a missing "ok", the string "true" or false all
        // fail.
        if (response == null ||
                !(response.get("ok") instanceof Boolean) ||
                !((Boolean) response.get("ok"))) {
            throw failure(response, fallbackCode);
        }
    }

    private static List<Map<String, Object>> requireReadArray(Map<String, Object> response,
                                                            String field,
                                                            String fallbackCode) {
        if (response == null) throw new IllegalStateException(fallbackCode);
        // Unlike requireOk, a list response with no "ok" key at all is accepted; only an "ok" that
        // is present and not Boolean true fails.
        if (response.containsKey("ok") && !Boolean.TRUE.equals(response.get("ok"))) {
            throw failure(response, fallbackCode);
        }
        Object value = response.get(field);
        // A missing field or a JSON null also fails here, since neither is a List.
        if (!(value instanceof List)) throw failure(response, fallbackCode);
        List<?> values = (List<?>) value;
        List<Map<String, Object>> records = new ArrayList<>(values.size());
        for (Object item : values) {
            // Non-object elements get a record-level code instead of the fallback, chosen by field
            // name: any field other than "users" is reported as a device record.
            if (!(item instanceof Map)) {
                throw new IllegalStateException(
                        "users".equals(field) ? "USER_RECORD_INVALID" : "DEVICE_RECORD_INVALID");
            }
            // The cast checks no key or value types; each record's fields are checked afterwards
            // by the caller's loop.
            Map<String, Object> record = (Map<String, Object>) item;
            records.add(record);
        }
        return records;
    }

    private static IllegalStateException failure(Map<String, Object> response, String fallbackCode) {
        // Example: {"ok":false,"code":"  DENIED "} yields "DENIED"; a blank or non-string code
        // yields fallbackCode.
        String code = response == null ? "" : stringValue(response, "code").trim();
        return new IllegalStateException(code.isEmpty() ? fallbackCode : code);
    }

    private static boolean isMember(Map<String, Object> user) {
        // name must contain non-whitespace, while employeeNo and department may be empty strings;
        // attendanceOfficer may be absent but, if present, must be Boolean.
        return user != null &&
                isMemberId(stringValue(user, "id")) &&
                isNonEmptyString(user, "name") &&
                isString(user, "employeeNo") &&
                isString(user, "department") &&
                isBoolean(user, "enabled") &&
                isBoolean(user, "administrator") &&
                isOptionalBoolean(user, "attendanceOfficer") &&
                isBoolean(user, "archived");
    }

    private static boolean isHex16Bytes(String value) {
        return value.matches(HEX_16_BYTES);
    }

    private static boolean isMemberId(String value) {
        return value.matches(HEX_MEMBER_ID);
    }

    private static boolean isNonEmptyString(Map<String, Object> object, String key) {
        return isString(object, key) && !stringValue(object, key).trim().isEmpty();
    }

    private static boolean isString(Map<String, Object> object, String key) {
        return object.get(key) instanceof String;
    }

    private static boolean isBoolean(Map<String, Object> object, String key) {
        return object.get(key) instanceof Boolean;
    }

    private static boolean isOptionalBoolean(Map<String, Object> object, String key) {
        // A key that is present with a null or non-Boolean value fails; only a missing key is
        // accepted.
        return !object.containsKey(key) || isBoolean(object, key);
    }

    private static String stringValue(Map<String, Object> object, String key) {
        Object value = object.get(key);
        // Missing or non-string values become "", so the regex checks reject them instead of
        // throwing a NullPointerException.
        return value instanceof String ? (String) value : "";
    }

    /**
     * LinkedHashMap keeps the JSON key order; nested objects and arrays are converted too, so the
     * map-based checks see the whole tree as maps and lists.
     */
    private static Map<String, Object> toMap(JSONObject object) {
        if (object == null) return null;
        Map<String, Object> values = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, toValue(object.opt(key)));
        }
        return values;
    }

    private static List<Object> toList(JSONArray array) {
        List<Object> values = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            values.add(toValue(array.opt(index)));
        }
        return values;
    }

    /**
     * Scalars pass through unchanged, including JSONObject.NULL, which then fails every String and
     * Boolean check.
     */
    private static Object toValue(Object value) {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) return toList((JSONArray) value);
        return value;
    }
}
