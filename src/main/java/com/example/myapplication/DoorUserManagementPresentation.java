/*
 * Pure helpers that decide how member records are filtered, matched and displayed, taking JSON
 * records or plain strings and tolerating null for every argument. Search drops archived users,
 * then applies an enabled or disabled status filter and a case-insensitive substring keyword
 * match. matchingNewMembers works out which members a create request produced: it removes ids that
 * existed before the create and keeps only records whose profile fields equal the submitted ones.
 * Formatting helpers turn pairing codes and credential ids into short display text with fixed
 * placeholders for unusable values.
 */
package com.example.myapplication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class DoorUserManagementPresentation {
    private DoorUserManagementPresentation() {
    }

    static boolean matchesUser(@Nullable JSONObject user, @Nullable String keyword,
                               @Nullable String statusFilter) {
        // Missing name, employeeNo, department or id read as empty strings, and a missing enabled
        // flag counts as enabled.
        return user != null
                && !user.optBoolean("archived", false)
                && matchesUser(
                user.optString("name"), user.optString("employeeNo"), user.optString("department"),
                user.optString("id"), user.optBoolean("enabled", true),
                keyword, statusFilter);
    }

    static boolean matchesUser(@Nullable String name, @Nullable String employeeNo,
                               @Nullable String department, @Nullable String id, boolean enabled,
                               @Nullable String keyword, @Nullable String statusFilter) {
        // Only ENABLED and DISABLED restrict; null or any other filter value lets both states
        // through.
        if ("ENABLED".equals(statusFilter) && !enabled) return false;
        if ("DISABLED".equals(statusFilter) && enabled) return false;
        String normalized = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return true;
        // Fields are joined with single spaces, so a keyword can span two fields: name Li and
        // employeeNo 42 give li 42, which matches the keyword i 4.
        String searchable = (safe(name) + " " + safe(employeeNo) + " "
                + safe(department) + " " + safe(id)).toLowerCase(Locale.ROOT);
        return searchable.contains(normalized);
    }

    static String formatPairingCode(@Nullable String value) {
        // Only exactly six digits are split into two groups of three, so 123456 becomes 123 456;
        // anything else shows a fixed placeholder.
        if (value == null || !value.matches("\\d{6}")) return "——— ———";
        return value.substring(0, 3) + " " + value.substring(3);
    }

    static String shortCredentialId(@Nullable String value) {
        if (value == null || value.isEmpty()) return "凭据编号不可用";
        // Ids of up to 8 characters are shown whole; a 12-character id shows its first 8 followed
        // by an ellipsis.
        return value.length() <= 8 ? value : value.substring(0, 8) + "…";
    }

    @NonNull
    static List<JSONObject> matchingNewMembers(@Nullable List<JSONObject> currentUsers,
                                               @Nullable Set<String> idsBeforeCreate,
                                               @Nullable JSONObject submittedProfile) {
        List<JSONObject> matches = new ArrayList<>();
        if (currentUsers == null || submittedProfile == null) return matches;
        Set<String> before = new HashSet<>();
        if (idsBeforeCreate != null) {
            // Ids are upper-cased on both sides, so a case change between the two listings does
            // not make an old member look new; a null id becomes an empty string.
            for (String id : idsBeforeCreate) before.add(normalizeMemberId(id));
        }
        for (JSONObject user : currentUsers) {
            if (user == null) continue;
            if (before.contains(normalizeMemberId(user.optString("id", "")))) continue;
            if (matchesSubmittedProfile(user, submittedProfile)) matches.add(user);
        }
        return matches;
    }

    static boolean matchesSubmittedProfile(@Nullable JSONObject user,
                                           @Nullable JSONObject submittedProfile) {
        // Archived records are never counted as the new member.
        if (user == null || submittedProfile == null || user.optBoolean("archived", false)) {
            return false;
        }
        // Text fields compare after trimming but stay case-sensitive, administrators never match,
        // and attendanceOfficer is compared only when the submitted profile contains it.
        return sameText(user.optString("name", ""), submittedProfile.optString("name", ""))
                && sameText(user.optString("employeeNo", ""), submittedProfile.optString("employeeNo", ""))
                && sameText(user.optString("department", ""), submittedProfile.optString("department", ""))
                && user.optBoolean("enabled", true) == submittedProfile.optBoolean("enabled", true)
                && !user.optBoolean("administrator", false)
                && (!submittedProfile.has("attendanceOfficer")
                || user.optBoolean("attendanceOfficer", false)
                == submittedProfile.optBoolean("attendanceOfficer", false));
    }

    private static boolean sameText(@Nullable String left, @Nullable String right) {
        return safe(left).trim().equals(safe(right).trim());
    }

    @NonNull
    private static String normalizeMemberId(@Nullable String value) {
        return safe(value).toUpperCase(Locale.ROOT);
    }

    @NonNull
    private static String safe(@Nullable String value) {
        return value == null ? "" : value;
    }
}
