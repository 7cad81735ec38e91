/*
 * Groups static nested message types about transactions, their attachments and categories. Most
 * requests are reported by a Failed and a Completed type holding an int response code, and the
 * loaded data travels separately in an Available type. Some of these pairs also carry a
 * transaction id, so a receiver can tell which request finished. Fields are set in the constructor
 * and read only through getters, and collection arguments are stored by reference.
 */
package com.drabelor.event;

import com.drabelor.data.SFAsset;
import com.drabelor.data.SFCategory;
import com.drabelor.data.SFTransaction;

import java.util.List;
import java.util.Map;

public class TransactionEvents {
    /**
     * A private constructor keeps the outer class a pure namespace. The nested classes are static,
     * so they can be created without an instance of it.
     */
    private TransactionEvents() {

    }

    /**
     * The transaction id and the code together tell a receiver which update failed and what code
     * it got.
     */
    public static class AttachmentUpdateFailed {
        private final String mTransactionId;

        private final int mResponseCode;

        public AttachmentUpdateFailed(String transactionId, int responseCode) {
            mTransactionId = transactionId;
            mResponseCode = responseCode;
        }

        public String getTransactionId() {
            return mTransactionId;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class AttachmentUpdateCompleted {
        private final String mTransactionId;

        public AttachmentUpdateCompleted(String transactionId) {
            mTransactionId = transactionId;
        }

        public String getTransactionId() {
            return mTransactionId;
        }
    }

    /**
     * Same shape as AttachmentUpdateFailed but for the attachment list request, so receivers can
     * tell the two apart only by their type.
     */
    public static class AttachmentsFailed {
        private final String mTransactionId;

        private final int mResponseCode;

        public AttachmentsFailed(String transactionId, int responseCode) {
            mTransactionId = transactionId;
            mResponseCode = responseCode;
        }

        public String getTransactionId() {
            return mTransactionId;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class AttachmentsCompleted {
        private final String mTransactionId;

        public AttachmentsCompleted(String transactionId) {
            mTransactionId = transactionId;
        }

        public String getTransactionId() {
            return mTransactionId;
        }
    }

    /**
     * The map, keyed by String, is held by reference, so changes made to it after construction are
     * visible through getAttachments.
     */
    public static class AttachmentsAvailable {
        private final Map<String, List<SFAsset>> mAttachments;

        public AttachmentsAvailable(Map<String, List<SFAsset>> attachments) {
            mAttachments = attachments;
        }

        public Map<String, List<SFAsset>> getAttachments() {
            return mAttachments;
        }
    }

    /**
     * Has no fields, so its type alone carries the meaning, and receivers can only check the
     * class.
     */
    public static class TransactionLimitReachedEvent {

    }

    public static class NewTransactionsRequestFailedEvent {

        private final int mResponseCode;

        public NewTransactionsRequestFailedEvent(int responseCode) {

            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * The completed event also keeps the response code, so receivers can inspect it even on
     * success.
     */
    public static class NewTransactionsRequestCompletedEvent {

        private final int mResponseCode;

        public NewTransactionsRequestCompletedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class TransactionListRequestFailedEvent {

        private final int mResponseCode;

        public TransactionListRequestFailedEvent(int responseCode) {

            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class TransactionListRequestCompletedEvent {

        private final int mResponseCode;

        public TransactionListRequestCompletedEvent(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * Takes the code first and the id second, the reverse of the attachment events' argument
     * order, so callers must pass them in this order.
     */
    public static class TransactionRequestFailedEvent {

        private final int mResponseCode;
        private final String mId;

        public TransactionRequestFailedEvent(int responseCode, String id) {

            mResponseCode = responseCode;
            mId = id;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public String getId() {
            return mId;
        }
    }

    public static class TransactionRequestCompletedEvent {

        private final int mResponseCode;
        private final String mId;

        public TransactionRequestCompletedEvent(int responseCode, String id) {
            mResponseCode = responseCode;
            mId = id;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public String getId() {
            return mId;
        }
    }

    public static class TransactionUpdatedEvent {
        private final SFTransaction mTransaction;

        public TransactionUpdatedEvent(SFTransaction transaction) {
            mTransaction = transaction;
        }

        public SFTransaction getTransaction() {
            return mTransaction;
        }
    }

    /**
     * The field is not final, but it has no setter and is assigned only in the constructor.
     */
    public static class TransactionAvailableEvent {
        private SFTransaction mTransaction;

        public TransactionAvailableEvent(SFTransaction transaction) {
            mTransaction = transaction;
        }

        public SFTransaction getTransaction() {
            return mTransaction;
        }
    }

    /**
     * The map is held by reference, as in AttachmentsAvailable, and null or empty maps pass
     * through unchecked.
     */
    public static class TransactionsAvailableEvent {
        private Map<String, SFTransaction> mTransactions;

        public TransactionsAvailableEvent(Map<String, SFTransaction> transactions) {
            mTransactions = transactions;
        }

        public Map<String, SFTransaction> getTransactions() {
            return mTransactions;
        }
    }

    /**
     * Category list failure and completion carry only a response code and no id, unlike the
     * single-transaction events.
     */
    public static class CategoryListRequestFailed {
        private final int mResponseCode;

        public CategoryListRequestFailed(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    public static class CategoryListRequestCompleted {
        private final int mResponseCode;

        public CategoryListRequestCompleted(int responseCode) {
            mResponseCode = responseCode;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
    }

    /**
     * The list reference is stored as given and returned unchanged by getCategories.
     */
    public static class CategoriesAvailable {
        private List<SFCategory> mCategories;

        public CategoriesAvailable(List<SFCategory> categories) {
            mCategories = categories;
        }

        public List<SFCategory> getCategories() {
            return mCategories;
        }
    }
}
