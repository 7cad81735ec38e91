/*
 * The kinds an SFScheduledActivity reports through getType.
 */
package com.drabelor.data;

public enum SFScheduledActivityType {
  TRANSFER,
  PAYMENT
}
