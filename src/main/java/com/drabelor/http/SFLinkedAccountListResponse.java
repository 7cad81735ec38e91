/*
 * Builds a snapshot of linked accounts from an object holding an "accounts" array and an optional
 * "advice" block with a "settlement" object inside. Each account is parsed on its own, and its
 * transfers and scheduled transfers are merged into flat maps keyed by id. When the settlement
 * block parses, inbound and outbound transfer schedules sharing one expiry are attached; otherwise
 * both schedule fields are null.
 */
package com.drabelor.http;

import com.drabelor.data.SFLinkedAccount;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.util.SFLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFLinkedAccountListResponse {
  private final Map<String, SFLinkedAccount> mLinkedAccounts;
  private final Map<String, SFLinkedAccountTransfer> mLinkedAccountTransfers;
  private final Map<String, SFLinkedAccountTransfer> mScheduledLinkedAccountTransfers;
  /**
   * Null when the response has no advice or settlement block, or when that block fails to parse,
   * so callers must check these two before use.
   */
  private SFTransferSchedulesResponse mInboundSchedules;
  private SFTransferSchedulesResponse mOutboundSchedules;

  private SFLinkedAccountListResponse(Map<String, SFLinkedAccount> linkedAccounts,
                                      Map<String, SFLinkedAccountTransfer> transfers,
                                      Map<String, SFLinkedAccountTransfer> scheduledTransfers,
                                      SFTransferSchedulesResponse inboundSchedules,
                                      SFTransferSchedulesResponse outboundSchedules) {
    mLinkedAccounts = linkedAccounts;
    mLinkedAccountTransfers = transfers;
    mScheduledLinkedAccountTransfers = scheduledTransfers;
    mInboundSchedules = inboundSchedules;
    mOutboundSchedules = outboundSchedules;
  }

  public static SFLinkedAccountListResponse fromJson(JSONObject json) throws JSONException {
    // getJSONArray throws when "accounts" is missing, so unlike a single bad account this aborts
    // the whole parse with JSONException.
    JSONArray accountsJson = json.getJSONArray("accounts");
    Map<String, SFLinkedAccount> accounts = new HashMap<>();
    Map<String, SFLinkedAccountTransfer> transfers = new HashMap<>();
    Map<String, SFLinkedAccountTransfer> scheduledTransfers = new HashMap<>();

    for (int i = 0; i < accountsJson.length(); ++i) {
      try {
        SFLinkedAccount account = new SFLinkedAccount.Builder(accountsJson.getJSONObject(i)).build();
        accounts.put(account.getId(), account);
        // putAll means a transfer id that shows up under two accounts keeps the value from the
        // later account in array order.
        transfers.putAll(account.getTransfers());
        scheduledTransfers.putAll(account.getScheduledTransfers());
      } catch (JSONException e) {
        SFLog.e("Failed to parse linked account!", e);
      }
    }

    // fetch the advised transfer schedules
    JSONObject advice = json.optJSONObject("advice");
    if (advice != null) {
      JSONObject settlement = advice.optJSONObject("settlement");
      if (settlement != null) {
        try {
          // All three of these fields must be present; any missing one jumps to the catch below,
          // which drops both schedule sets rather than keeping one.
          long expiration = settlement.getLong("valid_until");
          JSONArray inbound = settlement.getJSONArray("inbound");
          JSONArray outbound = settlement.getJSONArray("outbound");
          SFTransferSchedulesResponse inboundSchedules = SFTransferSchedulesResponse
                  .fromJson(inbound, expiration, "inbound");
          SFTransferSchedulesResponse outboundSchedules = SFTransferSchedulesResponse
                  .fromJson(outbound, expiration, "outbound");
          // Returning from inside the try means the null-schedule fallback below is reached only
          // when the advice is absent or failed to parse.
          return new SFLinkedAccountListResponse(
                  accounts, transfers, scheduledTransfers, inboundSchedules, outboundSchedules);
        } catch (JSONException e) {
          SFLog.e("Failed to parse transfer scheduling advice!", e);
        }
      }
    }

    return new SFLinkedAccountListResponse(accounts, transfers, scheduledTransfers, null, null);

  }

  public Map<String, SFLinkedAccount> getLinkedAccounts() {
    return mLinkedAccounts;
  }

  public Map<String, SFLinkedAccountTransfer> getLinkedAccountTransfers() {
    return mLinkedAccountTransfers;
  }

  public Map<String, SFLinkedAccountTransfer> getScheduledAccountTransfers() {
    return mScheduledLinkedAccountTransfers;
  }

  public SFTransferSchedulesResponse getInboundSchedules() {
    return mInboundSchedules;
  }

  public SFTransferSchedulesResponse getOutboundSchedules() {
    return mOutboundSchedules;
  }
}
