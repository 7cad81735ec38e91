/*
 * Keeps a mapping from app widget id to goal UUID, saved in private SharedPreferences as a string
 * set under one key. The single instance is built on first use, and its constructor loads the map
 * from preferences. Each method that changes the map then rewrites the whole set. A null UUID is
 * written as the "safe_to_spend" marker and turned back into null on load, so a null entry marks a
 * safe-to-spend widget rather than a goal.
 */
package com.drabelor.appwidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoalBadgeAppWidgetGoalStore {

    /**
     * Created by the first getInstance call and then shared by every later caller.
     */
    private static GoalBadgeAppWidgetGoalStore sInstance;

    private static final String PREFERENCES_NAME = "goals_widget";

    private static final String GOALS_KEY = "goals";

    /**
     * Written in place of a null goal UUID, because the stored "id uuid" string needs a non-null
     * second token.
     */
    private static final String SAFE_TO_SPEND_VALUE = "safe_to_spend";

    private SharedPreferences mPreferences;

    /**
     * In-memory copy of the stored set, non-null once the constructor has run; a null value means
     * safe-to-spend.
     */
    private Map<Integer, String> mGoals;

    /**
     * Thread-safe method to retrieve the singleton instance.
     *
     * @return the singleton instance.
     */
    public static synchronized GoalBadgeAppWidgetGoalStore getInstance(Context context) {
        // The synchronized check runs the constructor once; only the first caller's Context opens
        // the preferences.
        if (sInstance == null) {
            sInstance = new GoalBadgeAppWidgetGoalStore(context);
        }

        return sInstance;
    }

    private GoalBadgeAppWidgetGoalStore(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        readFromPreferences();
    }

    /**
     * Replaces any existing entry for the id; a null goalUUID is allowed and is saved as the
     * marker.
     */
    public void addWidget(int widgetId, String goalUUID) {
        mGoals.put(widgetId, goalUUID);
        saveToPreferences();
    }

    public void removeWidget(int widgetId) {
        mGoals.remove(widgetId);
        saveToPreferences();
    }

    /**
     * If oldWidgetId has no entry, get returns null, so newWidgetId gets a null entry and is saved
     * as safe-to-spend.
     */
    public void updateWidgetId(int oldWidgetId, int newWidgetId) {
        String goalUUID = mGoals.get(oldWidgetId);
        mGoals.remove(oldWidgetId);
        mGoals.put(newWidgetId, goalUUID);
        saveToPreferences();
    }

    public String getGoalUUID(int widgetId) {
        return mGoals.get(widgetId);
    }

    /**
     * Each entry becomes "widgetId uuid", for example widget 42 with a null goal gives "42
     * safe_to_spend"; the new set replaces the old one, and apply writes it in the background.
     */
    private void saveToPreferences() {
        Set<String> prefItems = new HashSet<>();
        Set<Integer> widgetIds = mGoals.keySet();

        for (int widgetId : widgetIds) {
            String goalUUID = mGoals.get(widgetId);

            if (goalUUID == null) {
                goalUUID = SAFE_TO_SPEND_VALUE;
            }

            String prefItem = Integer.toString(widgetId) + " " + goalUUID;
            prefItems.add(prefItem);
        }

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putStringSet(GOALS_KEY, prefItems);
        editor.apply();
    }

    /**
     * Splits each stored string on a space: token 0 is parsed as the widget id and token 1 is the
     * UUID, with the marker turned back into null; with no stored set the map stays empty.
     */
    private void readFromPreferences() {
        mGoals = new HashMap<>();
        Set<String> prefItems = mPreferences.getStringSet(GOALS_KEY, null);

        if (prefItems != null) {
            for (String s : prefItems) {
                String[] tokens = s.split(" ");
                int widgetId = Integer.parseInt(tokens[0]);
                String goalUUID = tokens[1];

                if (goalUUID.equals(SAFE_TO_SPEND_VALUE)) {
                    goalUUID = null;
                }

                mGoals.put(widgetId, goalUUID);
            }
        }
    }

}
