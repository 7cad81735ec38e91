package com.drabelor.http;

import com.drabelor.data.SFPayment;
import com.drabelor.util.SFLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class provides an easy way to access the next payments data that the server returns.
 */
public class SFNextPaymentsResponse {
  private final Map<String, SFPayment> mPayments;

  /**
   * Shouldn't be called directly. Use {@link #fromJson}.
   */
  private SFNextPaymentsResponse(Map<String, SFPayment> payments) {
    mPayments = payments;
  }

  /**
   * Load payments from JSONArray object.
   * @param json array of payments to parse
   * @return parsed payments
   */
  public static SFNextPaymentsResponse fromJson(JSONArray json) {
    HashMap<String, SFPayment> payments = new HashMap<>();
    for (int i = 0; i < json.length(); i++) {
      try {
        SFPayment payment = new SFPayment.Builder(json.getJSONObject(i)).build();
        // Keyed by id, so a duplicate id keeps the last payment seen. An unparseable entry is
        // logged and dropped, so the map can be empty.
        payments.put(payment.getId(), payment);
      } catch (JSONException e) {
        SFLog.e("Failed to parse payment!", e);
      }
    }

    return new SFNextPaymentsResponse(payments);
  }

  /**
   *
   * @return map of payments by id
   */
  public Map<String, SFPayment> getPayments() {
    return mPayments;
  }
}
