package com.drabelor.http;

import com.drabelor.data.SFGoal;
import com.drabelor.util.SFLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Goals parsed from one response. Every key in the unarchived map is also a key in the full map,
 * but not the other way round.
 */
public class SFGoalListResponse {
  private final Map<String, SFGoal> mGoals;
  private final Map<String, SFGoal> mUnarchivedGoals;

  private SFGoalListResponse(Map<String, SFGoal> goals, Map<String,
          SFGoal> unarchivedGoals) {
    mGoals = goals;
    mUnarchivedGoals = unarchivedGoals;
  }

  /**
   * Create a new instance from an array of goal objects. Goals that fail to
   * parse are skipped; archived goals are left out of the unarchived map.
   */
  public static SFGoalListResponse fromJson(JSONArray json) {
    Map<String, SFGoal> goals = new HashMap<>();
    Map<String, SFGoal> unarchivedGoals = new HashMap<>();
    for (int i = 0; i < json.length(); i++) {
      try {
        SFGoal goal = new SFGoal.Builder(json.getJSONObject(i)).build();
        // Keyed by id, so a later goal with the same id replaces an earlier one in each map it is
        // added to.
        goals.put(goal.getId(), goal);
        if (!goal.isArchived()) {
          unarchivedGoals.put(goal.getId(), goal);
        }

      } catch (JSONException e) {
        SFLog.e("Failed to parse goal... Skipping!", e);
      }
    }

    return new SFGoalListResponse(goals, unarchivedGoals);
  }

  public Map<String, SFGoal> getGoals() {
    return mGoals;
  }

  public Map<String, SFGoal> getUnarchivedGoals() {
    return mUnarchivedGoals;
  }
}
