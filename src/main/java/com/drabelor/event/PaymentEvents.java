/*
 * Defines the payload classes for payment events: each nested class takes its data in its
 * constructor, keeps it in private fields with no setters, and hands it back through getters. Most
 * network outcomes come in pairs, a completed event and a failed event, that each carry the
 * response code. The failed create event adds a message text, and the failed fetch events add the
 * id that was requested. Other events carry what a user picked, such as an amount, a recurrence
 * choice or a schedule, or data that has become available, such as a payment request, a contact or
 * a map of payments.
 */
package com.drabelor.event;

import android.support.annotation.NonNull;

import com.drabelor.data.SFPayment;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.data.SFPaymentRequest;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.http.SFPaymentSchedulesResponse;
import com.drabelor.util.SFAmount;

import java.util.Map;

/**
 * Serves only as a namespace; the nested classes are static, so each is built with new
 * PaymentEvents.X(...) and needs no outer instance.
 */
public class PaymentEvents {

  /**
   * Private so the grouping class itself cannot be instantiated.
   */
  private PaymentEvents() {
  }

  /**
   * This event is sent when a new payment request is ready
   */
  public static class PaymentRequestAvailableEvent {

    private SFPaymentRequest mPaymentRequest;

    public PaymentRequestAvailableEvent(SFPaymentRequest paymentRequest) {
      mPaymentRequest = paymentRequest;
    }

    public SFPaymentRequest getPaymentRequest() {
      return mPaymentRequest;
    }

  }

  /**
   * This event is sent when a payment recurrence is selected
   */
  public static class PaymentRecurrenceSelectedEvent {

    /**
     * The choice is a plain int; this class puts no range on it and does not map it to a
     * recurrence, so sender and receiver must agree on the values.
     */
    private int mRecurrenceChoice;

    public PaymentRecurrenceSelectedEvent(int recurrenceChoice) {
      mRecurrenceChoice = recurrenceChoice;
    }

    public int getRecurrenceChoice() {
      return mRecurrenceChoice;
    }

  }

  /**
   * This event is sent when a payment recurrence is ready
   */
  public static class PaymentRecurrenceAvailableEvent {

    /**
     * Text describing the recurrence, held as given; no formatting or null check happens here.
     */
    private String mRecurrenceDescription;

    public PaymentRecurrenceAvailableEvent(String recurrenceDescription) {
      mRecurrenceDescription = recurrenceDescription;
    }

    public String getRecurrenceDescription() {
      return mRecurrenceDescription;
    }

  }

  /**
   * This event is sent when a payment detail item is clicked
   */
  public static class PaymentDetailItemClickedEvent {

    /**
     * Stored exactly as passed with no validation, so a receiver has to compare it against the ids
     * it expects.
     */
    private int mClickedResId;

    public PaymentDetailItemClickedEvent(int clickedResId) {
      mClickedResId = clickedResId;
    }

    public int getClickedResId() {
      return mClickedResId;
    }

  }

  /**
   * This event is sent when an existing payment contact is available
   */
  public static class PaymentContactAvailableEvent {

    private SFPaymentContact mContact;

    public PaymentContactAvailableEvent(SFPaymentContact contact) {
      mContact = contact;
    }

    public SFPaymentContact getContact() {
      return mContact;
    }

  }

  /**
   * This event is sent when a payment amount is selected
   */
  public static class PaymentAmountSelectedEvent {

    private SFAmount mAmount;
    /**
     * Flag given by the sender alongside the amount; the event only reports it back through
     * isModal() and attaches no behaviour to it.
     */
    private boolean mIsModal;

    public PaymentAmountSelectedEvent(SFAmount amount, boolean isModal) {
      mAmount = amount;
      mIsModal = isModal;
    }

    public SFAmount getAmount() {
      return mAmount;
    }

    public boolean isModal() {
      return mIsModal;
    }

  }

  /**
   * This event is sent when an existing payment amount is available
   */
  public static class PaymentAmountAvailableEvent {

    private SFAmount mAmount;

    public PaymentAmountAvailableEvent(SFAmount amount) {
      mAmount = amount;
    }

    public SFAmount getAmount() {
      return mAmount;
    }

  }

  /**
   * This event is sent when payment update request completes
   */
  public static class PaymentUpdateRequestCompletedEvent {

    /**
     * Unlike the response codes in the contact events, this one is final and has no default, so it
     * always equals what the constructor received.
     */
    private final int mResponseCode;

    public PaymentUpdateRequestCompletedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when new payment update request fails
   */
  public static class PaymentUpdateRequestFailedEvent {

    private final int mResponseCode;

    public PaymentUpdateRequestFailedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when new payment create request completes
   */
  public static class PaymentCreateRequestCompletedEvent {

    private final int mResponseCode;

    public PaymentCreateRequestCompletedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when new payment create request fails
   */
  public static class PaymentCreateRequestFailedEvent {

    private final int mResponseCode;
    /**
     * The failed create event is the only failure here that carries a message text next to the
     * code; the message is stored as given and nothing checks it for null.
     */
    private final String mResponseMessage;

    public PaymentCreateRequestFailedEvent(int responseCode, String responseMessage) {
      mResponseCode = responseCode;
      mResponseMessage = responseMessage;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

    public String getResponseMessage() {
      return mResponseMessage;
    }

  }

  /**
   * This event is sent when payment schedules are available
   */
  public static class PaymentSchedulesAvailableEvent {

    /**
     * Check and electronic schedules are two separate responses held by one event; either may be
     * null, because the constructor accepts any value.
     */
    private SFPaymentSchedulesResponse mCheckPaymentSchedules;
    private SFPaymentSchedulesResponse mElectronicPaymentSchedules;

    public PaymentSchedulesAvailableEvent(SFPaymentSchedulesResponse checkPaymentSchedules,
                                          SFPaymentSchedulesResponse electronicPaymentSchedules) {
      mCheckPaymentSchedules = checkPaymentSchedules;
      mElectronicPaymentSchedules = electronicPaymentSchedules;
    }

    public SFPaymentSchedulesResponse getCheckPaymentSchedules() {
      return mCheckPaymentSchedules;
    }

    public SFPaymentSchedulesResponse getElectronicPaymentSchedules() {
      return mElectronicPaymentSchedules;
    }

  }


  /**
   * This event is sent when the selected payment schedule is available
   */
  public static class SelectedPaymentScheduleAvailableEvent {

    private SFPaymentSchedule mPaymentSchedule;

    public SelectedPaymentScheduleAvailableEvent(SFPaymentSchedule selectedPaymentSchedule) {
      mPaymentSchedule = selectedPaymentSchedule;
    }

    public SFPaymentSchedule getPaymentSchedule() {
      return mPaymentSchedule;
    }

  }

  /**
   * This event is sent when payment schedules request completes
   */
  public static class PaymentSchedulesRequestCompletedEvent {

    private final int mResponseCode;

    public PaymentSchedulesRequestCompletedEvent(int responseCode) {
      // Only the code travels here; the schedules themselves are held by
      // PaymentSchedulesAvailableEvent.
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when payment schedules request fails
   */
  public static class PaymentSchedulesRequestFailedEvent {

    private final int mResponseCode;

    public PaymentSchedulesRequestFailedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * This event is sent when a payment schedule is selected
   */
  public static class PaymentScheduleSelectedEvent {

    private SFPaymentSchedule mPaymentSchedule;

    public PaymentScheduleSelectedEvent(SFPaymentSchedule paymentSchedule) {
      mPaymentSchedule = paymentSchedule;
    }

    public SFPaymentSchedule getPaymentSchedule() {
      return mPaymentSchedule;
    }

  }

  /**
   * This event is sent when a payment has been deleted
   */
  public static class PaymentDeleted {

    /**
     * Holds the payment request that the deletion applies to; no response code is kept for the
     * success case, unlike PaymentDeleteFailed.
     */
    private final SFPaymentRequest mPaymentRequest;

    public PaymentDeleted(SFPaymentRequest paymentRequest) {
      mPaymentRequest = paymentRequest;
    }

    public SFPaymentRequest getPaymentRequest() {
      return mPaymentRequest;
    }

  }

  /**
   * This event is sent when payment delete request fails
   */
  public static class PaymentDeleteFailed {

    /**
     * Keeps both the request and the response code, so a receiver knows which deletion failed and
     * with what code.
     */
    private final SFPaymentRequest mPaymentRequest;

    private final int mResponseCode;

    public PaymentDeleteFailed(SFPaymentRequest paymentRequest, int responseCode) {
      mPaymentRequest = paymentRequest;
      mResponseCode = responseCode;
    }

    public SFPaymentRequest getPaymentRequest() {
      return mPaymentRequest;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * Carries a map of upcoming payments keyed by String; the map reference is stored as passed, so
   * later changes made to it by the sender are visible through getNextPayments().
   */
  public static class NextPaymentsAvailableEvent {

    private final Map<String, SFPayment> mNextPayments;

    public NextPaymentsAvailableEvent(Map<String, SFPayment> payments) {
      mNextPayments = payments;
    }

    public Map<String, SFPayment> getNextPayments() {
      return mNextPayments;
    }

  }

  /**
   * Carries only the response code; no payments travel with it, unlike NextPaymentsAvailableEvent.
   */
  public static class NextPaymentsRequestCompleteEvent {

    private final int mResponseCode;

    public NextPaymentsRequestCompleteEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  public static class NextPaymentsRequestFailedEvent {

    private final int mResponseCode;

    public NextPaymentsRequestFailedEvent(int responseCode) {
      mResponseCode = responseCode;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  public static class PaymentFetchCompleted {

    private final SFPayment mPayment;

    public PaymentFetchCompleted(@NonNull SFPayment payment) {
      mPayment = payment;
    }

    public SFPayment getPayment() {
      return mPayment;
    }

  }

  /**
   * Failure counterpart of PaymentFetchCompleted: no payment object exists on failure, so the
   * requested id is carried instead, together with the response code.
   */
  public static class PaymentFetchFailed {

    private final String mPaymentId;

    private final int mResponseCode;

    public PaymentFetchFailed(@NonNull String paymentId, int responseCode) {
      mPaymentId = paymentId;
      mResponseCode = responseCode;
    }

    public String getPaymentId() {
      return mPaymentId;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

  /**
   * Success result of fetching one payment request, holding the fetched object.
   */
  public static class PaymentRequestFetchCompleted {

    private final SFPaymentRequest mPaymentRequest;

    public PaymentRequestFetchCompleted(@NonNull SFPaymentRequest paymentRequest) {
      mPaymentRequest = paymentRequest;
    }

    public SFPaymentRequest getPaymentRequest() {
      return mPaymentRequest;
    }

  }

  /**
   * Failure counterpart that carries the requested payment request id and the response code,
   * mirroring PaymentFetchFailed.
   */
  public static class PaymentRequestFetchFailed {

    private final String mPaymentRequestId;

    private final int mResponseCode;

    public PaymentRequestFetchFailed(@NonNull String paymentRequestId, int responseCode) {
      mPaymentRequestId = paymentRequestId;
      mResponseCode = responseCode;
    }

    public String getPaymentRequestId() {
      return mPaymentRequestId;
    }

    public int getResponseCode() {
      return mResponseCode;
    }

  }

}
