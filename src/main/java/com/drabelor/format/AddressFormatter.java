/*
 * Maps full state names to their abbreviations using two parallel string-array resources. They are
 * loaded lazily into one static map on the first lookup, and every later call reuses that map.
 */
package com.drabelor.format;

import android.content.res.Resources;

import com.drabelor.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class to format addresses
 */
public class AddressFormatter {
    private static Map<String, String> sAbbreviationMap = new HashMap<>();

    private AddressFormatter() {}

    /**
     * Lookup ignores case because keys are stored lower-cased with Locale.US. An unknown name is
     * returned unchanged, and a null state returns null.
     */
    public static String getStateAbbreviation(Resources resources, String state) {
        populateStates(resources);

        String abbreviatedState;
        if (state == null) {
            abbreviatedState = null;
        } else {
            abbreviatedState = sAbbreviationMap.get(state.toLowerCase(Locale.US));
        }

        return abbreviatedState != null ? abbreviatedState : state;
    }

    private static synchronized void populateStates(Resources resources) {
        if (sAbbreviationMap.isEmpty()) {
            synchronized (AddressFormatter.class) {
                if (sAbbreviationMap.isEmpty()) {
                    String[] states = resources.getStringArray(R.array.state_names);
                    String[] abbreviations = resources.getStringArray(R.array.state_abbreviations);
                    // Names and abbreviations are paired by index, so the abbreviations array
                    // needs at least as many entries as the names array. An empty names array
                    // leaves the map empty, so the load repeats on the next call.
                    for (int i = 0; i < states.length; i++) {
                        sAbbreviationMap.put(states[i].toLowerCase(Locale.US), abbreviations[i]);
                    }
                }
            }
        }
    }
}
