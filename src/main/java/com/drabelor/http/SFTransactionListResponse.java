/*
 * Parses a transaction array and the HTTP Last-Modified header into active and inactive maps keyed
 * by id, plus a timestamp in epoch milliseconds. The header is optional: when it is missing or
 * cannot be parsed, a warning is logged and the timestamp stays 0. Transactions that fail to parse
 * are logged and skipped.
 */
package com.drabelor.http;

import com.drabelor.data.SFTransaction;
import com.drabelor.util.SFDateUtils;
import com.drabelor.util.SFLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.threeten.bp.format.DateTimeParseException;

/**
 * This class takes the JSON that the server returns and makes accessing the
 * data super easy (and less error-prone).
 */
public class SFTransactionListResponse {
  private final long mLastUpdatedTimestamp;
  private final Map<String, SFTransaction> mTransactions;
  private final Map<String, SFTransaction> mInactiveTransactions;

  public static SFTransactionListResponse fromJson(JSONArray transactionsJson, String
          lastModifiedHeader) {
    // 0 marks that no usable header was received.
    long lastUpdated = 0;
    if (lastModifiedHeader != null) {
      try {
        // getTime turns the parsed date into milliseconds since the epoch; only
        // DateTimeParseException is caught here, so other runtime failures from the parser
        // propagate.
        lastUpdated = SFDateUtils.parseHttpDate(lastModifiedHeader).getTime();

      } catch (DateTimeParseException e) {
        SFLog.w("Failed to parse the last updated timestamp!", e);
      }
    } else {
      // Report responses that arrive without a last modified header.
      SFLog.w("++ Warning: transactions response did not include last modified header");
    }

    Map<String, SFTransaction> transactions = new HashMap<>();
    Map<String, SFTransaction> inactive = new HashMap<>();
    for (int i = 0; i < transactionsJson.length(); i++) {
      try {
        SFTransaction transaction = new SFTransaction.Builder(transactionsJson.getJSONObject(i)).build();
        if (transaction.isActive()) {
          transactions.put(transaction.getId(), transaction);
        } else {
          inactive.put(transaction.getId(), transaction);
        }
      } catch (JSONException e) {
        SFLog.e("Failed to parse transaction!", e);
      }
    }

    return new SFTransactionListResponse(transactions, inactive, lastUpdated);
  }

  /**
   * The constructor keeps the given maps as they are, while the getters below copy them on each
   * call, so callers can change the returned maps without touching this response.
   */
  public SFTransactionListResponse(
          Map<String, SFTransaction> transactions,
          Map<String, SFTransaction> inactiveTransactions,
          long lastUpdated) {
    mLastUpdatedTimestamp = lastUpdated;
    mTransactions = transactions;
    mInactiveTransactions = inactiveTransactions;
  }

  public long getLastUpdatedTimestamp() {
    return mLastUpdatedTimestamp;
  }

  public Map<String, SFTransaction> getTransactions() {
    return new HashMap<>(mTransactions);
  }

  public Map<String, SFTransaction> getInactiveTransactions() {
    return new HashMap<>(mInactiveTransactions);
  }
}
