/*
 * Indexes payment schedules from a JSON object whose keys are arrival dates into two sorted maps,
 * one keyed by withdrawal date and one by arrival date. Lookups return the schedule on the
 * requested date or the next later one. Entries that fail JSON or date parsing are skipped with a
 * log line.
 */
package com.drabelor.http;

import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.util.SFLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SFPaymentSchedulesResponse {
  private final NavigableMap<Date, SFPaymentSchedule> mSchedulesByWithdrawalDate;
  private final NavigableMap<Date, SFPaymentSchedule> mSchedulesByArrivalDate;

  private SFPaymentSchedulesResponse(List<SFPaymentSchedule> schedules) {
    mSchedulesByWithdrawalDate = new TreeMap<>();
    mSchedulesByArrivalDate = new TreeMap<>();
    // Two schedules with the same withdrawal or arrival date collide; the later one in list order
    // wins in that map, so the two maps can differ in size.
    for (SFPaymentSchedule schedule : schedules) {
      mSchedulesByWithdrawalDate.put(schedule.getWithdrawal(), schedule);
      mSchedulesByArrivalDate.put(schedule.getArrival(), schedule);
    }
  }

  public static SFPaymentSchedulesResponse fromJson(JSONObject json) {
    ArrayList<SFPaymentSchedule> schedules = new ArrayList<>();

    Iterator<String> it = json.keys();
    while (it.hasNext()) {
      try {
        // The key string itself is handed to the builder as the arrival date, with the nested
        // object supplying the rest.
        String arrival = it.next();
        JSONObject remainder = json.getJSONObject(arrival);
        schedules.add(new SFPaymentSchedule.Builder(arrival, remainder).build());
      } catch (JSONException | ParseException e) {
        SFLog.e("Couldn't parse scheduled transaction... skipping");
      }
    }

    return new SFPaymentSchedulesResponse(schedules);
  }

  public SFPaymentSchedule getScheduleForWithdrawalDate(Date withdrawal) {
    // Returns the schedule on the given date or the next later one, or null with no date at or
    // after it.
    Date key = mSchedulesByWithdrawalDate.ceilingKey(withdrawal);
    return key == null ? null : mSchedulesByWithdrawalDate.get(key);
  }

  public SFPaymentSchedule getScheduleForArrivalDate(Date arrival) {
    // For example, with arrivals on the 3rd and the 7th, asking for the 5th returns the 7th's
    // schedule and asking for the 8th returns null.
    Date key = mSchedulesByArrivalDate.ceilingKey(arrival);
    return key == null ? null : mSchedulesByArrivalDate.get(key);
  }

  public boolean withdrawalDateExists(Date withdrawal) {
    return mSchedulesByWithdrawalDate.containsKey(withdrawal);
  }

  public boolean arrivalDateExists(Date arrival) {
    return mSchedulesByArrivalDate.containsKey(arrival);
  }

  /**
   * firstKey and lastKey throw NoSuchElementException when no schedule parsed, so these four
   * getters need a non-empty response.
   */
  public Date getFirstWithdrawalDate() {
    return mSchedulesByWithdrawalDate.firstKey();
  }

  public Date getLastWithdrawalDate() {
    return mSchedulesByWithdrawalDate.lastKey();
  }

  public Date getFirstArrivalDate() {
    return mSchedulesByArrivalDate.firstKey();
  }

  public Date getLastArrivalDate() {
    return mSchedulesByArrivalDate.lastKey();
  }
}
