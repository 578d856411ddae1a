/*
 * Persists door attendance data in one private SharedPreferences file: a synced record list with
 * its sync time, a user profile, and a report of daily rows. Writers store JSON text and readers
 * parse it again on each call, dropping malformed entries and capping list sizes, so read failures
 * surface as an empty list or a null profile rather than an exception. Profiles are validated by
 * profileFromJson before they are saved, which also sets a flag that makes later reads apply the
 * same strict parse; clear removes every key at once.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DoorAttendanceStore {
    /**
     * Preference file name and keys; records and report hold JSON array text, profile holds JSON
     * object text, profile_valid is a boolean flag.
     */
    private static final String PREFS = "door_attendance";
    private static final String KEY_RECORDS = "records";
    private static final String KEY_SYNCED_AT = "synced_at";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_PROFILE_VALID = "profile_valid";
    private static final String KEY_REPORT = "report";

    private DoorAttendanceStore() {
    }

    static final class Record {
        final String recordId;
        final long occurredAt;
        final int windowId;
        final String source;

        Record(String recordId, long occurredAt, int windowId, String source) {
            this.recordId = recordId;
            this.occurredAt = occurredAt;
            this.windowId = windowId;
            this.source = source;
        }
    }

    static List<Record> records(Context context) {
        try {
            JSONArray array = new JSONArray(preferences(context).getString(KEY_RECORDS, "[]"));
            List<Record> items = new ArrayList<>();
            // Keeps at most the first 20 usable entries; non-object elements and entries with an
            // empty recordId or a non-positive occurredAt are skipped and do not count toward the
            // cap.
            for (int i = 0; i < array.length() && items.size() < 20; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String recordId = item.optString("recordId", "");
                long occurredAt = item.optLong("occurredAt", 0);
                if (!recordId.isEmpty() && occurredAt > 0) {
                    // A missing windowId becomes 0 and a missing source becomes ble_v3.
                    items.add(new Record(recordId, occurredAt, item.optInt("windowId", 0),
                            item.optString("source", "ble_v3")));
                }
            }
            return items;
        } catch (Exception ignored) {
            // Stored text that is not a JSON array yields an empty list instead of an error.
            return Collections.emptyList();
        }
    }

    static long syncedAt(Context context) {
        // 0 means no sync time has been saved.
        return preferences(context).getLong(KEY_SYNCED_AT, 0);
    }

    static void save(Context context, JSONArray records, long syncedAt) {
        // A null array leaves both the records and the sync time untouched; both keys go into one
        // edit so they are applied together.
        if (records == null) return;
        preferences(context).edit()
                .putString(KEY_RECORDS, records.toString())
                .putLong(KEY_SYNCED_AT, syncedAt)
                .apply();
    }

    static final class Profile {
        final String name;
        final String employeeNo;
        final String department;
        final boolean administrator;
        final boolean attendanceOfficer;

        Profile(String name, String employeeNo, String department, boolean administrator,
                boolean attendanceOfficer) {
            this.name = name;
            this.employeeNo = employeeNo;
            this.department = department;
            this.administrator = administrator;
            // An administrator is never also flagged as attendance officer: passing true for both
            // stores the officer flag as false.
            this.attendanceOfficer = attendanceOfficer && !administrator;
        }
    }

    static final class ReportRow {
        final int localDate;
        final int windowId;
        final String status;
        final String source;

        ReportRow(int localDate, int windowId, String status, String source) {
            this.localDate = localDate;
            this.windowId = windowId;
            this.status = status;
            this.source = source;
        }
    }

    static Profile profile(Context context) {
        try {
            JSONObject json = new JSONObject(preferences(context).getString(KEY_PROFILE, "{}"));
            boolean valid = preferences(context).getBoolean(KEY_PROFILE_VALID, false);
            // Profiles written by either save method set the valid flag and get the strict check;
            // without the flag any stored object with a non-empty trimmed name is accepted and
            // missing flags default to false.
            if (valid) {
                return profileFromJson(json);
            }
            String name = json.optString("name", "").trim();
            if (name.isEmpty()) return null;
            return new Profile(name, json.optString("employeeNo", ""),
                    json.optString("department", ""), json.optBoolean("administrator", false),
                    json.optBoolean("attendanceOfficer", false));
        } catch (Exception ignored) {
            return null;
        }
    }

    static List<ReportRow> report(Context context) {
        try {
            JSONArray array = new JSONArray(preferences(context).getString(KEY_REPORT, "[]"));
            List<ReportRow> rows = new ArrayList<>();
            // Keeps at most 365 rows and skips entries whose localDate is missing or not positive;
            // a missing status becomes missing and a missing source becomes none.
            for (int i = 0; i < array.length() && rows.size() < 365; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                int localDate = item.optInt("localDate", 0);
                if (localDate <= 0) continue;
                rows.add(new ReportRow(localDate, item.optInt("windowId", 0),
                        item.optString("status", "missing"), item.optString("source", "none")));
            }
            return rows;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    static boolean saveProfileAndReport(Context context, JSONObject profile, JSONArray report) {
        // Validation comes first, so a null or invalid profile, or a null report, writes nothing
        // and returns false.
        Profile parsedProfile = profileFromJson(profile);
        if (parsedProfile == null || report == null) {
            return false;
        }
        // The stored copy is rebuilt from the parsed fields, so it carries the trimmed name, empty
        // defaults for employeeNo and department, and the officer flag already cleared for
        // administrators.
        JSONObject normalized = new JSONObject();
        try {
            normalized.put("name", parsedProfile.name);
            normalized.put("employeeNo", parsedProfile.employeeNo);
            normalized.put("department", parsedProfile.department);
            normalized.put("administrator", parsedProfile.administrator);
            normalized.put("attendanceOfficer", parsedProfile.attendanceOfficer);
        } catch (Exception ignored) {
            return false;
        }
        // Profile, valid flag and report go through a single editor so they are applied together.
        preferences(context).edit()
                .putString(KEY_PROFILE, normalized.toString())
                .putBoolean(KEY_PROFILE_VALID, true)
                .putString(KEY_REPORT, report.toString())
                .apply();
        return true;
    }

    static boolean saveProfile(Context context, JSONObject profile) {
        // Same validation and normalization as saveProfileAndReport, but the stored report is left
        // as it is.
        Profile parsedProfile = profileFromJson(profile);
        if (parsedProfile == null) {
            return false;
        }
        JSONObject normalized = new JSONObject();
        try {
            normalized.put("name", parsedProfile.name);
            normalized.put("employeeNo", parsedProfile.employeeNo);
            normalized.put("department", parsedProfile.department);
            normalized.put("administrator", parsedProfile.administrator);
            normalized.put("attendanceOfficer", parsedProfile.attendanceOfficer);
        } catch (Exception ignored) {
            return false;
        }
        preferences(context).edit()
                .putString(KEY_PROFILE, normalized.toString())
                .putBoolean(KEY_PROFILE_VALID, true)
                .apply();
        return true;
    }

    static Profile profileFromJson(JSONObject json) {
        // name must be present and both flags must be real JSON booleans; a string such as "true"
        // or a number is rejected here, unlike the looser read in profile.
        if (json == null
                || !json.has("name")
                || !json.has("administrator")
                || !json.has("attendanceOfficer")
                || !(json.opt("administrator") instanceof Boolean)
                || !(json.opt("attendanceOfficer") instanceof Boolean)) {
            return null;
        }
        String name = json.optString("name", "").trim();
        if (name.isEmpty()) {
            return null;
        }
        return new Profile(name,
                json.optString("employeeNo", ""),
                json.optString("department", ""),
                (Boolean) json.opt("administrator"),
                (Boolean) json.opt("attendanceOfficer"));
    }

    static void clear(Context context) {
        // Removes every key in the file, including the sync time and the valid flag.
        preferences(context).edit().clear().apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
