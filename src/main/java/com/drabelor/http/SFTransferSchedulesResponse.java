/*
 * Indexes advised transfer schedules for one direction into three sorted maps, keyed by initiation
 * date, local withdrawal date and local deposit date, all sharing one expiry date. Lookups by any
 * of the three dates return the schedule on that date or the next later one, or null past the
 * last. Entries that fail JSON or date parsing are logged and skipped.
 */
package com.drabelor.http;

import com.drabelor.data.SFTransferSchedule;
import com.drabelor.util.SFLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFTransferSchedulesResponse {
  /**
   * Built from the caller's validUntil taken as epoch milliseconds; this class does not compare it
   * with the current time.
   */
  private final Date mExpiration;
  private final NavigableMap<Date, SFTransferSchedule> mSchedulesByInitiateOn;
  private final NavigableMap<Date, SFTransferSchedule> mSchedulesByWithdrawalDate;
  private final NavigableMap<Date, SFTransferSchedule> mSchedulesByDepositDate;

  private SFTransferSchedulesResponse(List<SFTransferSchedule> schedules, Date expiration) {
    mSchedulesByInitiateOn = new TreeMap<>();
    mSchedulesByWithdrawalDate = new TreeMap<>();
    mSchedulesByDepositDate = new TreeMap<>();
    mExpiration = expiration;
    // Schedules sharing a key in one map replace each other there, with the last in list order
    // winning, so the three maps can differ in size.
    for (SFTransferSchedule schedule : schedules) {
      mSchedulesByInitiateOn.put(schedule.getInitiateOn(), schedule);
      mSchedulesByWithdrawalDate.put(schedule.getLocalWithdrawal(), schedule);
      mSchedulesByDepositDate.put(schedule.getLocalDeposit(), schedule);
    }
  }

  public static SFTransferSchedulesResponse fromJson(JSONArray json, long validUntil, String direction) {
    ArrayList<SFTransferSchedule> schedules = new ArrayList<>();

    Date expiration = new Date(validUntil);

    for (int i = 0; i < json.length(); ++i) {
      try {
        JSONObject schedule = json.getJSONObject(i);
        // The direction string is passed unchanged to every schedule's builder;
        // SFLinkedAccountListResponse passes "inbound" or "outbound".
        schedules.add(new SFTransferSchedule.Builder(direction, schedule).build());
      } catch (JSONException e) {
        SFLog.e("Couldn't parse transfer schedule advice... skipping", e);
      } catch (ParseException e) {
        SFLog.e("Couldn't parse transfer schedule advice... skipping", e);
      }
    }

    return new SFTransferSchedulesResponse(schedules, expiration);
  }

  public Date getExpiration() {
    return mExpiration;
  }

  public SFTransferSchedule getScheduleForInitiateOn(Date initiateOn) {
    // Picks the schedule on or after the given date. When no later date exists, this returns
    // null.
    Map.Entry<Date, SFTransferSchedule> entry = mSchedulesByInitiateOn.ceilingEntry(initiateOn);
    return entry == null ? null : entry.getValue();
  }

  public SFTransferSchedule getScheduleForWithdrawalDate(Date withdrawal) {
    // With withdrawals on the 2nd and the 9th, asking for the 4th returns the 9th's schedule,
    // asking for the 9th returns that same schedule, and asking for the 10th returns null.
    Map.Entry<Date, SFTransferSchedule> entry = mSchedulesByWithdrawalDate.ceilingEntry(withdrawal);
    return entry == null ? null : entry.getValue();
  }

  public SFTransferSchedule getScheduleForDepositDate(Date deposit) {
    Map.Entry<Date, SFTransferSchedule> entry = mSchedulesByDepositDate.ceilingEntry(deposit);
    return entry == null ? null : entry.getValue();
  }

  public boolean initiateOnExists(Date initiateOn) {
    return mSchedulesByInitiateOn.containsKey(initiateOn);
  }

  public boolean withdrawalDateExists(Date withdrawal) {
    return mSchedulesByWithdrawalDate.containsKey(withdrawal);
  }

  public boolean depositDateExists(Date deposit) {
    return mSchedulesByDepositDate.containsKey(deposit);
  }

  /**
   * These six first and last getters throw NoSuchElementException on an empty map, which happens
   * when the array was empty or every entry failed.
   */
  public Date getFirstInitiateOn() {
    return mSchedulesByInitiateOn.firstKey();
  }

  public Date getLastInitiateOn() {
    return mSchedulesByInitiateOn.lastKey();
  }

  public Date getFirstWithdrawalDate() {
    return mSchedulesByWithdrawalDate.firstKey();
  }

  public Date getLastWithdrawalDate() {
    return mSchedulesByWithdrawalDate.lastKey();
  }

  public Date getFirstDepositDate() {
    return mSchedulesByDepositDate.firstKey();
  }

  public Date getLastDepositDate() {
    return mSchedulesByDepositDate.lastKey();
  }
}
