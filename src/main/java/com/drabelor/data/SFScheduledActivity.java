/*
 * Contract for a scheduled item whose type is TRANSFER or PAYMENT, exposing its id, amount, credit
 * flag, date and display texts, two of which need a Context.
 */
package com.drabelor.data;

import android.content.Context;

import com.drabelor.util.SFAmount;

import java.util.Date;

public interface SFScheduledActivity {

  SFScheduledActivityType getType();

  String getId();

  SFAmount getAmount();

  boolean isCredit();

  Date getDate();

  String getDisplayTitle(Context context);

  String getDisplayDescription();

  String getCategory(Context context);
}
