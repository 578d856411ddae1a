/*
 * Normalizes TLS pin strings by stripping colons and upper-casing them, then requiring exactly 64
 * hex digits. Any other input becomes an empty string and is dropped from every comparison.
 */
package com.example.myapplication;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class DoorTlsPinSet {
    private DoorTlsPinSet() {}

    static String normalize(String pin) {
        if (pin == null) return "";
        String value = pin.replace(":", "").toUpperCase(Locale.ROOT);
        return value.matches("[0-9A-F]{64}") ? value : "";
    }

    /**
     * Without a valid active pin the result is empty, even if the staged pin is valid. A staged
     * pin equal to the active one collapses to a single entry.
     */
    static String[] activeAndStaged(String activePin, String stagedPin) {
        String active = normalize(activePin);
        if (active.isEmpty()) return new String[0];
        String staged = normalize(stagedPin);
        if (staged.isEmpty() || active.equals(staged)) return new String[]{active};
        return new String[]{active, staged};
    }

    /**
     * The accepted pins are normalized before comparing, so a colon-separated lower-case entry
     * matches the same digits in upper case.
     */
    static boolean contains(String[] acceptedPins, String actualPin) {
        String actual = normalize(actualPin);
        if (actual.isEmpty() || acceptedPins == null) return false;
        Set<String> accepted = new LinkedHashSet<>();
        for (String pin : acceptedPins) {
            String normalized = normalize(pin);
            if (!normalized.isEmpty()) accepted.add(normalized);
        }
        return accepted.contains(actual);
    }

    /**
     * The comparison ignores order, duplicates and invalid entries, because both sides are
     * normalized, filtered, deduplicated and sorted first.
     */
    static boolean samePins(String[] left, String[] right) {
        return Arrays.equals(normalizeAll(left), normalizeAll(right));
    }

    static String[] normalizeAll(String[] pins) {
        if (pins == null) return new String[0];
        return Arrays.stream(pins).map(DoorTlsPinSet::normalize)
                .filter(pin -> !pin.isEmpty()).distinct().sorted().toArray(String[]::new);
    }
}
