/*
 * Holds the session's account data in memory and announces accepted changes on an event bus. Each
 * synchronized setter drops null input and, for most types, input equal to what it already holds.
 * It then replaces the field or refills its concurrent collection and recomputes any derived
 * values: scheduled activity, the daily goal contribution and the support conversation counts.
 * Last, it queues an event through postEvent, which runs the bus post on the main looper.
 * Collection getters hand out copies or empty collections. The @Produce methods rebuild the
 * current event for subscribers that register late, returning null while that data has never been
 * set.
 */
package com.drabelor.session;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.drabelor.data.SFAccountBalance;
import com.drabelor.data.SFAccountFeature;
import com.drabelor.data.SFAccountPreferences;
import com.drabelor.data.SFAsset;
import com.drabelor.data.SFBalances;
import com.drabelor.data.SFBankAccount;
import com.drabelor.data.SFCard;
import com.drabelor.data.SFCategory;
import com.drabelor.data.SFCheckDeposit;
import com.drabelor.data.SFDepositCounts;
import com.drabelor.data.SFDepositMaturity;
import com.drabelor.data.SFDepositVelocity;
import com.drabelor.data.SFGoal;
import com.drabelor.data.SFInstantContact;
import com.drabelor.data.SFInstantVelocityLimits;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.data.SFPayment;
import com.drabelor.data.SFPaymentContact;
import com.drabelor.data.SFPaymentSchedule;
import com.drabelor.data.SFScheduledActivity;
import com.drabelor.data.SFStaticNotification;
import com.drabelor.data.SFSupportConversation;
import com.drabelor.data.SFSupportMessage;
import com.drabelor.data.SFTransaction;
import com.drabelor.data.SFUser;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.event.DepositEvents;
import com.drabelor.event.GoalsEvents;
import com.drabelor.event.InstantContactEvents;
import com.drabelor.event.InstantTransferEvents;
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.event.PaymentContactEvents;
import com.drabelor.event.PaymentEvents;
import com.drabelor.event.ScheduledActivityAvailableEvent;
import com.drabelor.event.StaticNotificationEvents;
import com.drabelor.event.SupportEvents;
import com.drabelor.event.TransactionEvents;
import com.drabelor.event.UserEvents;
import com.drabelor.http.SFPaymentSchedulesResponse;
import com.drabelor.http.SFTransferSchedulesResponse;
import com.drabelor.util.GoalCalculator;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collections are created on their first successful set, so a null field means the data was never
 * loaded and an empty one means it loaded empty. The producers test exactly this to decide between
 * returning null and returning an event.
 */
public class SessionData {

    private SFUser mUser;
    private SFAccountPreferences mAccountPreferences;
    private SFBankAccount mBankAccount;
    private SFBalances mBalances;
    private SFAccountBalance mPrimaryBalance;
    private SFDepositCounts mDepositCounts;
    private SFDepositMaturity mDepositMaturity;
    private SFDepositVelocity mDepositVelocityLimit;
    private SFCheckDeposit mCheckDeposit;
    private SFInstantVelocityLimits mInstantVelocityLimitsMax;
    private SFInstantVelocityLimits mInstantVelocityLimitsRemaining;
    /**
     * Every map field is a ConcurrentHashMap once created, so the unsynchronized getters can copy
     * it while a synchronized setter on another thread is changing it, without a
     * ConcurrentModificationException.
     */
    private Map<String, SFCard> mCards;
    private Map<String, SFAccountFeature> mAccountFeatures;
    private SFPaymentSchedulesResponse mCheckPaymentSchedules;
    private SFPaymentSchedulesResponse mElectronicPaymentSchedules;
    /**
     * A CopyOnWriteArrayList, so getCategories can iterate it for its copy without taking the
     * lock.
     */
    private List<SFCategory> mCategories;
    private Map<String, SFTransaction> mTransactions;
    /**
     * Keyed by transaction id. The stored list is the one passed to putTransactionAttachments, and
     * removeTransactionAttachment removes from that same list in place.
     */
    private Map<String, List<SFAsset>> mTransactionAttachments;
    /**
     * Derived data. updateScheduledActivity rebuilds it from mNextPayments and
     * mScheduledLinkedAccountTransfers after any change to either.
     */
    private Map<String, SFScheduledActivity> mScheduledActivity;
    private Map<String, SFPayment> mNextPayments;
    private Map<String, SFLinkedAccount> mLinkedAccounts;
    private Map<String, SFLinkedAccountTransfer> mLinkedAccountTransfers;
    /**
     * Kept apart from mLinkedAccountTransfers because only this map feeds the scheduled activity
     * view.
     */
    private Map<String, SFLinkedAccountTransfer> mScheduledLinkedAccountTransfers;
    private SFTransferSchedulesResponse mInboundTransferSchedules;
    private SFTransferSchedulesResponse mOutboundTransferSchedules;
    private Map<String, SFGoal> mGoals;
    private List<SFGoal> mRecentGoals;
    /**
     * Sum of the daily contributions of unpaused unarchived goals, recomputed by updateGoalStats.
     * The constructor sets it to zero, so it is non-null before goals ever load.
     */
    private SFAmount mGoalDailyContribution;
    /**
     * Subset of mGoals holding goals that are not archived. setGoals, replaceGoal and removeGoal
     * keep it in step with mGoals.
     */
    private Map<String, SFGoal> mUnarchivedGoals;
    private Map<String, SFPaymentContact> mPaymentContacts;
    private Map<String, SFInstantContact> mInstantContacts;
    private Map<String, SFInstantContact> mInstantContactRequests;
    private Map<String, SFSupportConversation> mSupportConversations;
    /**
     * Resolved conversations go here and unresolved ones go to mUnarchivedSupportConversations.
     * replaceSupportConversation and putSupportMessage move a conversation between the two by its
     * isResolved flag.
     */
    private Map<String, SFSupportConversation> mArchivedSupportConversations;
    private Map<String, SFSupportConversation> mUnarchivedSupportConversations;
    private Map<String, SFStaticNotification> mStaticNotifications;
    /**
     * These three counts are cached by updateSupportConversationCounts, so the event constructors
     * and getters read plain ints instead of walking the maps.
     */
    private int mUnarchivedSupportConversationCount = 0;
    private int mArchivedSupportConversationCount = 0;
    private int mUnreadSupportConversationCount = 0;
    /**
     * Bound to the main looper so each bus post runs on the main thread, whichever thread called
     * the setter.
     */
    private final Handler mHandler;

    public SessionData() {
        mGoalDailyContribution = SFAmount.getZero();
        // Uses getMainLooper rather than the current thread's looper, so the instance can be built
        // on a thread with no looper.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /* --------------------------------------------------
     * Bus Events: posted to the event bus when these types of data are set/replaced
     * -------------------------------------------------- */

    public synchronized void setUser(final SFUser user) {
        // The equality test stops an unchanged refetch from posting again. Null is ignored, so a
        // null result leaves the cached user in place.
        if (user != null && !user.equals(mUser)) {
            mUser = user;
            postEvent(new UserEvents.UserAvailableEvent(getUser()));
        }
    }

    public synchronized void setAccountPreferences(final SFAccountPreferences accountPreferences) {
        if (accountPreferences != null && !accountPreferences.equals(mAccountPreferences)) {
            mAccountPreferences = accountPreferences;
            postEvent(new UserEvents.AccountPreferencesAvailableEvent(getAccountPreferences()));
        }
    }

    public synchronized void setBankAccount(final SFBankAccount bankAccount) {
        if (bankAccount != null && !bankAccount.equals(mBankAccount)) {
            mBankAccount = bankAccount;
            postEvent(new UserEvents.BankAccountAvailableEvent(getBankAccount()));
        }
    }

    /**
     * Stores and logs the balance only. No event is posted and no producer exists for it, so
     * subscribers never see this value.
     */
    public synchronized void setPrimaryBalance(final SFAccountBalance primaryBalance) {
        if (primaryBalance != null && !primaryBalance.equals(mPrimaryBalance)) {
            mPrimaryBalance = primaryBalance;
            SFLog.d(primaryBalance.toString());
        }
    }

    public synchronized void setBalances(final SFBalances balances) {
        if (balances != null && !balances.equals(mBalances)) {
            mBalances = balances;
            postEvent(new BalanceEvents.BalancesAvailableEvent(getBalances()));
        }
    }

    public synchronized void setDepositCounts(final SFDepositCounts depositCounts) {
        if (depositCounts != null && !depositCounts.equals(mDepositCounts)) {
            mDepositCounts = depositCounts;
            postEvent(new DepositEvents.CountsAvailableEvent(getDepositCounts()));
        }
    }

    public synchronized void setDepositMaturity(final SFDepositMaturity depositMaturity) {
        if (depositMaturity != null && !depositMaturity.equals(mDepositMaturity)) {
            mDepositMaturity = depositMaturity;
            postEvent(new DepositEvents.MaturityAvailableEvent(getDepositMaturity()));
        }
    }

    public synchronized void setDepositVelocityLimit(final SFDepositVelocity depositVelocity) {
        if (depositVelocity != null && !depositVelocity.equals(mDepositVelocityLimit)) {
            mDepositVelocityLimit = depositVelocity;
            postEvent(new DepositEvents.VelocityAvailableEvent(getDepositVelocityLimit()));
        }
    }

    public synchronized void setCheckDeposit(final SFCheckDeposit checkDeposit) {
        // The condition is reversed compared with the other setters. Null is accepted: it clears
        // the pending deposit and posts an event that carries null. Because null skips the
        // equality test, each null call posts again. Afterwards produceCheckDeposit returns null.
        if (checkDeposit == null || !checkDeposit.equals(mCheckDeposit)) {
            mCheckDeposit = checkDeposit;
            postEvent(new DepositEvents.PendingDepositAvailableEvent(checkDeposit));
        }
    }

    public synchronized void setInstantVelocityLimitsMax(final SFInstantVelocityLimits limitsMax) {
        if (limitsMax != null && !limitsMax.equals(mInstantVelocityLimitsMax)) {
            mInstantVelocityLimitsMax = limitsMax;
            // The event wraps the argument itself, not a copy. It is the same object now held in
            // the field.
            postEvent(new InstantTransferEvents.MaxLimitsAvailable(limitsMax));
        }
    }

    public synchronized void setInstantVelocityLimitsRemaining(final SFInstantVelocityLimits limitsRemaining) {
        if (limitsRemaining != null && !limitsRemaining.equals(mInstantVelocityLimitsRemaining)) {
            mInstantVelocityLimitsRemaining = limitsRemaining;
            postEvent(new InstantTransferEvents.RemainingLimitsAvailable(limitsRemaining));
        }
    }

    public synchronized void setCards(final Map<String, SFCard> cards) {
        // Map equality compares entries, so a fresh map holding equal cards is treated as
        // unchanged and posts nothing.
        if (cards != null && !cards.equals(mCards)) {
            // The first call wraps a copy of the caller's map. Later calls clear and refill that
            // same ConcurrentHashMap, so the caller's map is never kept and later changes to it
            // don't reach the cache.
            if (mCards == null) {
                mCards = new ConcurrentHashMap<>(cards);
            } else {
                mCards.clear();
                mCards.putAll(cards);
            }
            // getCards gives the event a HashMap copy, so a subscriber that changes the map
            // doesn't change the cache.
            postEvent(new CardEvents.CardsAvailable(getCards()));
        }
    }

    public synchronized void setAccountFeatures(Map<String, SFAccountFeature> accountFeatures) {
        if (accountFeatures != null && !accountFeatures.equals(mAccountFeatures)) {
            if (mAccountFeatures == null) {
                mAccountFeatures = new ConcurrentHashMap<>(accountFeatures);
            } else {
                mAccountFeatures.clear();
                mAccountFeatures.putAll(accountFeatures);
            }
            postEvent(new UserEvents.AccountFeaturesAvailableEvent(getAccountFeatures()));
        }
    }

    /**
     * There is no equality check, so every call with a non-null type and response posts. The event
     * carries both schedule types, and the type never set arrives as null.
     */
    public void setPaymentSchedules(
            final SFPaymentSchedule.Type type, final SFPaymentSchedulesResponse schedulesResponse) {
        if (type != null && schedulesResponse != null) {
            // Only CHECK and ELECTRONIC are stored. For any other value the switch stores nothing
            // but the event is still posted with the current pair.
            switch (type) {
                case CHECK:
                    mCheckPaymentSchedules = schedulesResponse;
                    break;
                case ELECTRONIC:
                    mElectronicPaymentSchedules = schedulesResponse;
                    break;
            }
            postEvent(new PaymentEvents.PaymentSchedulesAvailableEvent(
                    getPaymentSchedules(SFPaymentSchedule.Type.CHECK),
                    getPaymentSchedules(SFPaymentSchedule.Type.ELECTRONIC)));
        }
    }

    /**
     * The two directions are stored as a pair. If either argument is null, the whole call is
     * dropped and neither field changes.
     */
    public void setTransferSchedules(
            final SFTransferSchedulesResponse inboundTransferSchedules,
            final SFTransferSchedulesResponse outboundTransferSchedules) {
        if (inboundTransferSchedules != null && outboundTransferSchedules != null) {
            mInboundTransferSchedules = inboundTransferSchedules;
            mOutboundTransferSchedules = outboundTransferSchedules;
            postEvent(new LinkedAccountEvents.TransferSchedulesAvailableEvent(
                    getInboundTransferSchedules(), getOutboundTransferSchedules()));
        }
    }

    public synchronized void setCategories(final List<SFCategory> categories) {
        if (categories != null && !categories.equals(mCategories)) {
            if (mCategories == null) {
                // The new list starts empty and is filled by the shared clear/addAll below, so the
                // first call and later calls take the same path.
                mCategories = new CopyOnWriteArrayList<>();
            }
            mCategories.clear();
            mCategories.addAll(categories);
            postEvent(new TransactionEvents.CategoriesAvailable(getCategories()));
        }
    }

    /**
     * A full replace: transactions missing from the new map are dropped. For an incremental update
     * use putTransactions.
     */
    public synchronized void setTransactions(final Map<String, SFTransaction> transactions) {
        if (transactions != null && !transactions.equals(mTransactions)) {
            if (mTransactions == null) {
                mTransactions = new ConcurrentHashMap<>(transactions);
            } else {
                mTransactions.clear();
                mTransactions.putAll(transactions);
            }
            postEvent(new TransactionEvents.TransactionsAvailableEvent(getTransactions()));
        }
    }

    /**
     * Merges instead of replacing. Remote entries are added or overwrite by key, then each
     * transaction in local is removed by its getId. An id in both maps is therefore removed.
     * Example: cache {a, b}, remote {b', c}, local {c} gives {a, b'}. The event is posted whenever
     * either map is non-empty, even if the cache ended unchanged.
     */
    public synchronized void putTransactions(
            final Map<String, SFTransaction> remote, final Map<String, SFTransaction> local) {
        if ((remote != null && !remote.isEmpty()) || (local != null && !local.isEmpty())) {
            if (mTransactions == null) {
                mTransactions = new ConcurrentHashMap<>();
            }
            if (remote != null && !remote.isEmpty()) {
                mTransactions.putAll(remote);
            }
            if (local != null && !local.isEmpty()) {
                for (final SFTransaction transaction : local.values()) {
                    mTransactions.remove(transaction.getId());
                }
            }
            postEvent(new TransactionEvents.TransactionsAvailableEvent(getTransactions()));
        }
    }

    public synchronized void putTransactions(final Map<String, SFTransaction> transactions) {
        // With no local map, this only adds or overwrites entries.
        putTransactions(transactions, null);
    }

    /**
     * Ignored until a first set or put has created mTransactions. put returns the previous value,
     * and an equal previous value means no events. Otherwise the list event is queued before the
     * single-transaction event, and subscribers receive them in that order.
     */
    public synchronized void replaceTransaction(final SFTransaction transaction) {
        if (mTransactions != null && transaction != null) {
            if (!transaction.equals(mTransactions.put(transaction.getId(), transaction))) {
                postEvent(new TransactionEvents.TransactionsAvailableEvent(getTransactions()));
                postEvent(new TransactionEvents.TransactionUpdatedEvent(transaction));
            }
        }
    }

    public synchronized void putTransactionAttachments(
            @NonNull final String transactionId, @NonNull final List<SFAsset> attachments) {
        // Unlike replaceTransaction, this creates the map on demand, so attachments can be stored
        // before any transactions load. Each call posts, even when the list is unchanged.
        if (mTransactionAttachments == null) {
            mTransactionAttachments = new ConcurrentHashMap<>();
        }
        mTransactionAttachments.put(transactionId, attachments);
        postEvent(new TransactionEvents.AttachmentsAvailable(getTransactionAttachments()));
    }

    public synchronized void removeTransactionAttachment(
            @NonNull final String transactionId, @NonNull final SFAsset attachment) {
        if (mTransactionAttachments != null) {
            final List<SFAsset> attachments = mTransactionAttachments.get(transactionId);
            if (attachments != null) {
                // List.remove uses SFAsset equality, and the event is posted only when a matching
                // item was actually removed from the stored list.
                if (attachments.remove(attachment)) {
                    postEvent(new TransactionEvents.AttachmentsAvailable(getTransactionAttachments()));
                }
            }
        }
    }

    public synchronized void setScheduledActivity(
            final Map<String, SFScheduledActivity> scheduledActivity) {
        // Also called from updateScheduledActivity with a freshly built map. The equality check
        // stops an unchanged rebuild from posting a duplicate event.
        if (scheduledActivity != null && !scheduledActivity.equals(mScheduledActivity)) {
            if (mScheduledActivity == null) {
                mScheduledActivity = new ConcurrentHashMap<>(scheduledActivity);
            } else {
                mScheduledActivity.clear();
                mScheduledActivity.putAll(scheduledActivity);
            }
            postEvent(new ScheduledActivityAvailableEvent(getScheduledActivity()));
        }
    }

    public synchronized void setNextPayments(final Map<String, SFPayment> payments) {
        if (payments != null && !payments.equals(mNextPayments)) {
            if (mNextPayments == null) {
                mNextPayments = new ConcurrentHashMap<>(payments);
            } else {
                mNextPayments.clear();
                mNextPayments.putAll(payments);
            }
            // Runs before the payments event is queued, so a resulting
            // ScheduledActivityAvailableEvent reaches subscribers first.
            updateScheduledActivity();
            postEvent(new PaymentEvents.NextPaymentsAvailableEvent(getNextPayments()));
        }
    }

    public synchronized void replaceNextPayment(
            final SFPayment originalPayment, final SFPayment replacementPayment) {
        // Either argument may be null. A null original makes this an add, and a null replacement
        // makes it a delete. With both present, the remove runs first, so a replacement with the
        // same id ends up stored. There is no equality check, so each call posts.
        if (originalPayment != null || replacementPayment != null) {
            if (mNextPayments == null) {
                mNextPayments = new ConcurrentHashMap<>();
            }
            if (originalPayment != null) {
                mNextPayments.remove(originalPayment.getId());
            }
            if (replacementPayment != null) {
                mNextPayments.put(replacementPayment.getId(), replacementPayment);
            }
            updateScheduledActivity();
            postEvent(new PaymentEvents.NextPaymentsAvailableEvent(getNextPayments()));
        }
    }

    /**
     * Only linkedAccounts is compared with the cache. The two transfer maps are replaced only when
     * the accounts differ, so a call with equal accounts leaves the transfers as they were, even
     * if the transfer maps passed in differ.
     */
    public synchronized void setLinkedAccounts(
            final Map<String, SFLinkedAccount> linkedAccounts,
            final Map<String, SFLinkedAccountTransfer> linkedAccountTransfers,
            final Map<String, SFLinkedAccountTransfer> scheduledLinkedAccountTransfers) {
        if (linkedAccounts != null && !linkedAccounts.equals(mLinkedAccounts)) {
            if (mLinkedAccounts == null) {
                mLinkedAccounts = new ConcurrentHashMap<>(linkedAccounts);
            } else {
                mLinkedAccounts.clear();
                mLinkedAccounts.putAll(linkedAccounts);
            }
            // The transfer maps are refilled in the same call as the accounts, so the three maps
            // in the list event describe the same snapshot.
            if (mLinkedAccountTransfers == null) {
                mLinkedAccountTransfers = new ConcurrentHashMap<>(linkedAccountTransfers);
            } else {
                mLinkedAccountTransfers.clear();
                mLinkedAccountTransfers.putAll(linkedAccountTransfers);
            }
            if (mScheduledLinkedAccountTransfers == null) {
                mScheduledLinkedAccountTransfers =
                        new ConcurrentHashMap<>(scheduledLinkedAccountTransfers);
            } else {
                mScheduledLinkedAccountTransfers.clear();
                mScheduledLinkedAccountTransfers.putAll(scheduledLinkedAccountTransfers);
            }
            // Scheduled transfers feed the scheduled activity map, so it is rebuilt before the
            // list event is queued.
            updateScheduledActivity();
            postEvent(new LinkedAccountEvents.LinkedAccountListAvailableEvent(
                    getLinkedAccounts(), getLinkedAccountTransfers(), getScheduledLinkedAccountTransfers()));
        }
    }

    /**
     * Ignored until setLinkedAccounts has run. The account's transfers are merged in with putAll,
     * so a transfer that is no longer listed on the account stays in the cache. Two events follow:
     * one for the single account, then the full list.
     */
    public synchronized void replaceLinkedAccount(final SFLinkedAccount linkedAccount) {
        if (linkedAccount != null && mLinkedAccounts != null) {
            mLinkedAccounts.put(linkedAccount.getId(), linkedAccount);
            if (linkedAccount.getTransfers() != null) {
                mLinkedAccountTransfers.putAll(linkedAccount.getTransfers());
            }
            if (linkedAccount.getScheduledTransfers() != null) {
                mScheduledLinkedAccountTransfers.putAll(linkedAccount.getScheduledTransfers());
            }
            updateScheduledActivity();
            postEvent(new LinkedAccountEvents.LinkedAccountAvailableEvent(linkedAccount));
            postEvent(new LinkedAccountEvents.LinkedAccountListAvailableEvent(
                    getLinkedAccounts(), getLinkedAccountTransfers(), getScheduledLinkedAccountTransfers()));
        }
    }

    /**
     * Transfers are removed by the ids listed on the account object passed in, so a cached
     * transfer for this account that the object does not list stays in the transfer maps.
     */
    public synchronized void removeLinkedAccount(final SFLinkedAccount linkedAccount) {
        if (linkedAccount != null && mLinkedAccounts != null) {
            mLinkedAccounts.remove(linkedAccount.getId());
            if (mLinkedAccountTransfers != null && linkedAccount.getTransfers() != null) {
                for (final String id : linkedAccount.getTransfers().keySet()) {
                    mLinkedAccountTransfers.remove(id);
                }
            }
            if (mScheduledLinkedAccountTransfers != null
                    && linkedAccount.getScheduledTransfers() != null) {
                for (final String id : linkedAccount.getScheduledTransfers().keySet()) {
                    mScheduledLinkedAccountTransfers.remove(id);
                }
            }
            updateScheduledActivity();
            postEvent(new LinkedAccountEvents.LinkedAccountListAvailableEvent(
                    getLinkedAccounts(), getLinkedAccountTransfers(), getScheduledLinkedAccountTransfers()));
        }
    }

    public synchronized void replaceLinkedAccountTransfer(final SFLinkedAccountTransfer transfer) {
        // This needs linked accounts to be loaded, though the transfer itself is looked up only by
        // its own id.
        if (transfer != null && mLinkedAccounts != null) {
            if (mLinkedAccountTransfers != null) {
                mLinkedAccountTransfers.put(transfer.getId(), transfer);
            }
            // Only visible transfers go into the scheduled map. When the transfer is not visible,
            // that map is left alone, so an earlier copy under the same id stays.
            if (mScheduledLinkedAccountTransfers != null && transfer.isVisible()) {
                mScheduledLinkedAccountTransfers.put(transfer.getId(), transfer);
            }
            updateScheduledActivity();
            postEvent(new LinkedAccountEvents.LinkedAccountListAvailableEvent(
                    getLinkedAccounts(), getLinkedAccountTransfers(), getScheduledLinkedAccountTransfers()));
        }
    }

    /**
     * The transfer is removed from both maps by id. Removing an id that is absent changes nothing,
     * but the list event is still posted.
     */
    public synchronized void removeLinkedAccountTransfer(final SFLinkedAccountTransfer transfer) {
        if (transfer != null && mLinkedAccounts != null) {
            if (mLinkedAccountTransfers != null) {
                mLinkedAccountTransfers.remove(transfer.getId());
            }
            if (mScheduledLinkedAccountTransfers != null) {
                mScheduledLinkedAccountTransfers.remove(transfer.getId());
            }
            updateScheduledActivity();
            postEvent(new LinkedAccountEvents.LinkedAccountListAvailableEvent(
                    getLinkedAccounts(), getLinkedAccountTransfers(), getScheduledLinkedAccountTransfers()));
        }
    }

    /**
     * A full replace with an equality guard, the same pattern as setCards.
     */
    public synchronized void setPaymentContacts(final Map<String, SFPaymentContact> paymentContacts) {
        if (paymentContacts != null && !paymentContacts.equals(mPaymentContacts)) {
            if (mPaymentContacts == null) {
                mPaymentContacts = new ConcurrentHashMap<>(paymentContacts);
            } else {
                mPaymentContacts.clear();
                mPaymentContacts.putAll(paymentContacts);
            }
            postEvent(new PaymentContactEvents.ContactListAvailableEvent(getPaymentContacts()));
        }
    }

    /**
     * Creates the map if needed, so one contact can be cached before the full list loads. put
     * returns the previous contact. Events are posted only when it differs: first the list, then
     * the single contact.
     */
    public synchronized void replacePaymentContact(final SFPaymentContact paymentContact) {
        if (paymentContact != null) {
            if (mPaymentContacts == null) {
                mPaymentContacts = new ConcurrentHashMap<>();
            }
            if (!paymentContact.equals(mPaymentContacts.put(paymentContact.getId(), paymentContact))) {
                postEvent(new PaymentContactEvents.ContactListAvailableEvent(getPaymentContacts()));
                postEvent(new PaymentContactEvents.PaymentContactUpdatedEvent(paymentContact));
            }
        }
    }

    public synchronized void removePaymentContact(final SFPaymentContact paymentContact) {
        if (paymentContact != null && mPaymentContacts != null) {
            // Posts only when a contact with this id was actually present.
            if (mPaymentContacts.remove(paymentContact.getId()) != null) {
                postEvent(new PaymentContactEvents.ContactListAvailableEvent(getPaymentContacts()));
            }
        }
    }

    /**
     * Unlike most setters there is no equality check. Each non-null map posts, and an empty map
     * clears the cache.
     */
    public synchronized void setInstantContacts(final Map<String, SFInstantContact> instantContacts) {
        if (instantContacts != null) {
            if (mInstantContacts == null) {
                mInstantContacts = new ConcurrentHashMap<>(instantContacts);
            } else {
                mInstantContacts.clear();
                mInstantContacts.putAll(instantContacts);
            }
            postEvent(new InstantContactEvents.ContactsListAvailable(getInstantContacts()));
        }
    }

    /**
     * Merges without clearing. An empty or null map is ignored, so existing contacts are never
     * dropped here.
     */
    public synchronized void putInstantContacts(final Map<String, SFInstantContact> instantContacts) {
        if (instantContacts != null && !instantContacts.isEmpty()) {
            if (mInstantContacts == null) {
                mInstantContacts = new ConcurrentHashMap<>(instantContacts);
            } else {
                mInstantContacts.putAll(instantContacts);
            }
            postEvent(new InstantContactEvents.ContactsListAvailable(getInstantContacts()));
        }
    }

    public synchronized void replaceInstantContact(final SFInstantContact instantContact) {
        if (instantContact != null) {
            if (mInstantContacts == null) {
                mInstantContacts = new ConcurrentHashMap<>();
            }
            // The previous value returned by put decides whether anything changed. Both the list
            // event and the single-contact event are posted when it did.
            if (!instantContact.equals(mInstantContacts.put(instantContact.getId(), instantContact))) {
                postEvent(new InstantContactEvents.ContactsListAvailable(getInstantContacts()));
                postEvent(new InstantContactEvents.ContactAvailable(instantContact));
            }
        }
    }

    public synchronized void removeInstantContact(final SFInstantContact instantContact) {
        if (instantContact != null && mInstantContacts != null) {
            // The empty check skips the map lookup when nothing is cached. Remove returning null
            // for an absent id means no event.
            if (!mInstantContacts.isEmpty()) {
                if (mInstantContacts.remove(instantContact.getId()) != null) {
                    postEvent(new InstantContactEvents.ContactsListAvailable(getInstantContacts()));
                }
            }
        }
    }

    /**
     * The same full-replace pattern as setInstantContacts, applied to pending contact requests.
     * Each non-null call posts.
     */
    public synchronized void setInstantContactRequests(final Map<String, SFInstantContact> instantContactRequests) {
        if (instantContactRequests != null) {
            if (mInstantContactRequests == null) {
                mInstantContactRequests = new ConcurrentHashMap<>(instantContactRequests);
            } else {
                mInstantContactRequests.clear();
                mInstantContactRequests.putAll(instantContactRequests);
            }
            postEvent(new InstantContactEvents.ContactRequestsListAvailable(getInstantContactRequests()));
        }
    }

    /**
     * The merge counterpart: new requests are added or overwritten by key, and existing ones are
     * kept.
     */
    public synchronized void putInstantContactRequests(final Map<String, SFInstantContact> instantContactRequests) {
        if (instantContactRequests != null && !instantContactRequests.isEmpty()) {
            if (mInstantContactRequests == null) {
                mInstantContactRequests = new ConcurrentHashMap<>(instantContactRequests);
            } else {
                mInstantContactRequests.putAll(instantContactRequests);
            }
            postEvent(new InstantContactEvents.ContactRequestsListAvailable(getInstantContactRequests()));
        }
    }

    public synchronized void replaceInstantContactRequest(final SFInstantContact instantContactRequest) {
        if (instantContactRequest != null) {
            if (mInstantContactRequests == null) {
                mInstantContactRequests = new ConcurrentHashMap<>();
            }
            // Only the list event is posted for a changed request. There is no single-request
            // event.
            if (!instantContactRequest.equals(mInstantContactRequests.put(instantContactRequest.getId(), instantContactRequest))) {
                postEvent(new InstantContactEvents.ContactRequestsListAvailable(getInstantContactRequests()));
            }
        }
    }

    /**
     * Removes by the request's id and posts only when something was removed.
     */
    public synchronized void removeInstantContactRequest(final SFInstantContact instantContactRequest) {
        if (instantContactRequest != null && mInstantContactRequests != null) {
            if (!mInstantContactRequests.isEmpty()) {
                if (mInstantContactRequests.remove(instantContactRequest.getId()) != null) {
                    postEvent(new InstantContactEvents.ContactRequestsListAvailable(getInstantContactRequests()));
                }
            }
        }
    }

    /**
     * The equality test covers goals only. When it passes, both maps are refilled. updateGoalStats
     * runs before the event is built, so the event carries the new daily contribution. The
     * contributed amount comes from the cached balances.
     */
    public synchronized void setGoals(final Map<String, SFGoal> goals, final Map<String, SFGoal> unarchivedGoals) {
        if (goals != null && !goals.equals(mGoals)) {
            if (mGoals == null) {
                mGoals = new ConcurrentHashMap<>(goals);
            } else {
                mGoals.clear();
                mGoals.putAll(goals);
            }
            if (mUnarchivedGoals == null) {
                mUnarchivedGoals = new ConcurrentHashMap<>(unarchivedGoals);
            } else {
                mUnarchivedGoals.clear();
                mUnarchivedGoals.putAll(unarchivedGoals);
            }
            updateGoalStats();
            postEvent(new GoalsEvents.GoalsListAvailableEvent(
                    getGoals(),getUnarchivedGoals(), getGoalDailyContribution(), getGoalContributed()));
        }
    }

    /**
     * Stored as a CopyOnWriteArrayList, so order is kept and getRecentGoals can copy it without
     * the lock.
     */
    public synchronized void setRecentGoals(final List<SFGoal> recentGoals) {
        if (recentGoals != null && !recentGoals.equals(mRecentGoals)) {
            if (mRecentGoals == null) {
                mRecentGoals = new CopyOnWriteArrayList<>(recentGoals);
            } else {
                mRecentGoals.clear();
                mRecentGoals.addAll(recentGoals);
            }
            postEvent(new GoalsEvents.RecentGoalsListAvailableEvent(getRecentGoals()));
        }
    }

    /**
     * Ignored until setGoals has run. When the goal changed, it is also filed in or out of the
     * unarchived subset by isArchived. The stats are then recomputed, because only unarchived
     * goals count toward the daily contribution.
     */
    public synchronized void replaceGoal(final SFGoal goal) {
        if (mGoals != null && goal != null) {
            if (!goal.equals(mGoals.put(goal.getId(), goal))) {
                if (goal.isArchived()) {
                    mUnarchivedGoals.remove(goal.getId());
                } else {
                    mUnarchivedGoals.put(goal.getId(), goal);
                }
                updateGoalStats();
                postEvent(new GoalsEvents.GoalsListAvailableEvent(
                        getGoals(), getUnarchivedGoals(), getGoalDailyContribution(), getGoalContributed()));
                postEvent(new GoalsEvents.GoalUpdatedEvent(goal));
            }
        }
    }

    /**
     * Takes an id, not a goal. The unarchived subset and stats are updated only when the id was
     * present in mGoals.
     */
    public synchronized void removeGoal(final String goalId) {
        if (mGoals != null) {
            if (mGoals.remove(goalId) != null) {
                mUnarchivedGoals.remove(goalId);
                updateGoalStats();
                postEvent(new GoalsEvents.GoalsListAvailableEvent(
                        getGoals(), getUnarchivedGoals(), getGoalDailyContribution(), getGoalContributed()));
            }
        }
    }

    /**
     * Merges remote into the full map. Every remote id is first removed from both the archived and
     * unarchived maps, then the new splits are added, so a conversation that changed state is not
     * left in both. Example: unarchived {x}, remote {x}, archived {x}, unarchived argument {}
     * gives archived {x} and unarchived {}. Conversations not in remote keep their old placement.
     */
    public synchronized void putSupportConversations(
            final Map<String, SFSupportConversation> remote,
            final Map<String, SFSupportConversation> archived,
            final Map<String, SFSupportConversation> unarchived) {
        // The full map grows by merging, so remote is compared with a map that may hold more
        // entries. Such a call is seen as a change and is processed.
        if (remote != null && !remote.equals(mSupportConversations)) {
            if (mSupportConversations == null) {
                mSupportConversations = new ConcurrentHashMap<>(remote);
            } else {
                mSupportConversations.putAll(remote);
            }
            if (mArchivedSupportConversations == null) {
                mArchivedSupportConversations = new ConcurrentHashMap<>(archived);
            } else {
                mArchivedSupportConversations.keySet().removeAll(remote.keySet());
                mArchivedSupportConversations.putAll(archived);
            }
            if (mUnarchivedSupportConversations == null) {
                mUnarchivedSupportConversations = new ConcurrentHashMap<>(unarchived);
            } else {
                mUnarchivedSupportConversations.keySet().removeAll(remote.keySet());
                mUnarchivedSupportConversations.putAll(unarchived);
            }
            // The counts are refreshed before the event is built, because the event carries them
            // next to the maps.
            updateSupportConversationCounts();
            postEvent(new SupportEvents.ConversationListAvailableEvent(
                    getSupportConversations(),
                    getArchivedSupportConversations(),
                    getUnarchivedSupportConversations(),
                    getArchivedSupportConversationCount(),
                    getUnarchivedSupportConversationCount(),
                    getUnreadSupportConversationCount()));
        }
    }

    public synchronized void replaceSupportConversation(
            final SFSupportConversation supportConversation) {
        // Ignored until putSupportConversations has created the maps. A resolved conversation
        // moves to archived and an unresolved one to unarchived, so each id sits in only one of
        // the two.
        if (mSupportConversations != null && supportConversation != null) {
            if (!supportConversation.equals(mSupportConversations
                    .put(supportConversation.getId(), supportConversation))) {
                if (supportConversation.isResolved()) {
                    mArchivedSupportConversations.put(supportConversation.getId(), supportConversation);
                    mUnarchivedSupportConversations.remove(supportConversation.getId());
                } else {
                    mArchivedSupportConversations.remove(supportConversation.getId());
                    mUnarchivedSupportConversations.put(supportConversation.getId(), supportConversation);
                }
                updateSupportConversationCounts();
                postEvent(new SupportEvents.ConversationListAvailableEvent(
                        getSupportConversations(),
                        getArchivedSupportConversations(),
                        getUnarchivedSupportConversations(),
                        getArchivedSupportConversationCount(),
                        getUnarchivedSupportConversationCount(),
                        getUnreadSupportConversationCount()));
            }
        }
    }

    /**
     * A message for a conversation that is not cached is dropped without an event. Otherwise a new
     * conversation is built from the cached one with the message added and the update time set,
     * and it replaces the old entry in every map.
     */
    public synchronized void putSupportMessage(final SFSupportMessage supportMessage) {
        if (supportMessage != null && mSupportConversations != null) {
            SFSupportConversation supportConversation =
                    mSupportConversations.get(supportMessage.getConversationId());
            if (supportConversation != null) {
                final SFSupportConversation.Builder builder =
                        new SFSupportConversation.Builder(supportConversation);
                final Map<String, SFSupportMessage> messages = supportConversation.getMessages();
                // put adds the message, or replaces one with the same id, on the map returned by
                // getMessages. That map is then passed to the builder.
                messages.put(supportMessage.getId(), supportMessage);
                builder.setMessages(messages);
                // The update time is the device's current clock, because the message carries no
                // conversation timestamp.
                builder.setUpdatedAt(new Date());
                supportConversation = builder.build();
                mSupportConversations.put(supportConversation.getId(), supportConversation);
                // The placement rule matches replaceSupportConversation, so adding a message can
                // move the conversation between archived and unarchived.
                if (supportConversation.isResolved()) {
                    mArchivedSupportConversations.put(supportConversation.getId(), supportConversation);
                    mUnarchivedSupportConversations.remove(supportConversation.getId());
                } else {
                    mArchivedSupportConversations.remove(supportConversation.getId());
                    mUnarchivedSupportConversations.put(supportConversation.getId(), supportConversation);
                }
                updateSupportConversationCounts();
                postEvent(new SupportEvents.ConversationListAvailableEvent(
                        getSupportConversations(),
                        getArchivedSupportConversations(),
                        getUnarchivedSupportConversations(),
                        getArchivedSupportConversationCount(),
                        getUnarchivedSupportConversationCount(),
                        getUnreadSupportConversationCount()));
            }
        }
    }

    /**
     * No equality check: each non-null map replaces the cache and posts.
     */
    public synchronized void setStaticNotifications(final Map<String, SFStaticNotification> staticNotifications) {
        if (staticNotifications != null) {
            if (mStaticNotifications == null) {
                mStaticNotifications = new ConcurrentHashMap<>(staticNotifications);
            } else {
                mStaticNotifications.clear();
                mStaticNotifications.putAll(staticNotifications);
            }
            postEvent(new StaticNotificationEvents.StaticNotificationsAvailable(getStaticNotifications()));
        }
    }

    public synchronized void removeStaticNotification(final SFStaticNotification staticNotification) {
        if (mStaticNotifications != null) {
            // Removal is by the notification's id, and an event is posted only when one was
            // present.
            if (mStaticNotifications.remove(staticNotification.getId()) != null) {
                postEvent(new StaticNotificationEvents.StaticNotificationsAvailable(getStaticNotifications()));
            }
        }
    }

    /* --------------------------------------------------
     * Getters and producers: producers serve late registrants who may have missed a data bus event
     * -------------------------------------------------- */

    @Nullable
    public SFUser getUser() {
        return mUser == null ? null : mUser;
    }

    @Nullable
    public SFAccountPreferences getAccountPreferences() {
        return mAccountPreferences == null ? null : mAccountPreferences;
    }

    @Nullable
    public SFBankAccount getBankAccount() {
        return mBankAccount == null ? null : mBankAccount;
    }

    @Nullable
    public SFBalances getBalances() {
        return mBalances == null ? null : mBalances;
    }

    @Nullable
    public SFDepositCounts getDepositCounts() {
        return mDepositCounts == null ? null : mDepositCounts;
    }

    @Nullable
    public SFDepositMaturity getDepositMaturity() {
        return mDepositMaturity == null ? null : mDepositMaturity;
    }

    @Nullable
    public SFDepositVelocity getDepositVelocityLimit() {
        return mDepositVelocityLimit == null ? null : mDepositVelocityLimit;
    }

    @Nullable
    public SFCheckDeposit getCheckDeposit() {
        return mCheckDeposit == null ? null : mCheckDeposit;
    }

    @Nullable
    public SFInstantVelocityLimits getInstantVelocityLimitsMax() {
        return mInstantVelocityLimitsMax == null ? null : mInstantVelocityLimitsMax;
    }

    @Nullable
    public SFInstantVelocityLimits getInstantVelocityLimitsRemaining() {
        return mInstantVelocityLimitsRemaining == null ? null : mInstantVelocityLimitsRemaining;
    }

    @NonNull
    public Map<String, SFCard> getCards() {
        // Returns a HashMap copy, so callers can change it freely. Before the first load it
        // returns an immutable empty map, so callers must not add to that result.
        return mCards == null ? Collections.<String, SFCard>emptyMap() : new HashMap<>(mCards);
    }

    @NonNull
    public Map<String, SFAccountFeature> getAccountFeatures() {
        return mAccountFeatures == null ?
                Collections.<String, SFAccountFeature>emptyMap() : new HashMap<>(mAccountFeatures);
    }

    @Nullable
    public SFAccountFeature getAccountFeature(final String name) {
        // Reads the live map directly instead of copying it. Returns null both before features
        // load and when the name is absent.
        return mAccountFeatures == null ? null : mAccountFeatures.get(name);
    }

    @Nullable
    public SFPaymentSchedulesResponse getPaymentSchedules(final SFPaymentSchedule.Type type) {
        // Returns null for a type that has not been set yet, and for any type other than CHECK and
        // ELECTRONIC.
        switch (type) {
            case CHECK:
                return mCheckPaymentSchedules;
            case ELECTRONIC:
                return mElectronicPaymentSchedules;
            default:
                return null;
        }
    }

    @Nullable
    public SFTransferSchedulesResponse getInboundTransferSchedules() {
        return mInboundTransferSchedules;
    }

    @Nullable
    public SFTransferSchedulesResponse getOutboundTransferSchedules() {
        return mOutboundTransferSchedules;
    }

    /**
     * These counts start at zero and only change through updateSupportConversationCounts.
     */
    public int getUnarchivedSupportConversationCount() {
        return mUnarchivedSupportConversationCount;
    }

    public int getArchivedSupportConversationCount() {
        return mArchivedSupportConversationCount;
    }

    public int getUnreadSupportConversationCount() {
        return mUnreadSupportConversationCount;
    }

    @NonNull
    public List<SFCategory> getCategories() {
        // Returns a mutable ArrayList copy once loaded, and an immutable empty list before then.
        return mCategories == null ? Collections.<SFCategory>emptyList() : new ArrayList<>(mCategories);
    }

    @NonNull
    public Map<String, SFTransaction> getTransactions() {
        return mTransactions == null ?
                Collections.<String, SFTransaction>emptyMap() : new HashMap<>(mTransactions);
    }

    @Nullable
    public SFTransaction getTransaction(final String id) {
        // A null or empty id returns null before the lookup. ConcurrentHashMap.get throws
        // NullPointerException on a null key.
        return !TextUtils.isEmpty(id) && mTransactions != null ? mTransactions.get(id) : null;
    }

    @NonNull
    public Map<String, List<SFAsset>> getTransactionAttachments() {
        return mTransactionAttachments == null ?
                Collections.<String, List<SFAsset>>emptyMap() : new HashMap<>(mTransactionAttachments);
    }

    @NonNull
    public Map<String, SFScheduledActivity> getScheduledActivity() {
        return mScheduledActivity == null ?
                Collections.<String, SFScheduledActivity>emptyMap() : new HashMap<>(mScheduledActivity);
    }

    @NonNull
    public Map<String, SFPayment> getNextPayments() {
        return mNextPayments == null ?
                Collections.<String, SFPayment>emptyMap() : new HashMap<>(mNextPayments);
    }

    @NonNull
    public Map<String, SFLinkedAccount> getLinkedAccounts() {
        return mLinkedAccounts == null ?
                Collections.<String, SFLinkedAccount>emptyMap() : new HashMap<>(mLinkedAccounts);
    }

    @Nullable
    public SFLinkedAccount getLinkedAccount(final String id) {
        // The same id guard as getTransaction, for the ConcurrentHashMap lookup.
        return !TextUtils.isEmpty(id) && mLinkedAccounts != null ? mLinkedAccounts.get(id) : null;
    }

    @NonNull
    public Map<String, SFLinkedAccountTransfer> getLinkedAccountTransfers() {
        return mLinkedAccountTransfers == null ?
                Collections.<String, SFLinkedAccountTransfer>emptyMap() : new HashMap<>(mLinkedAccountTransfers);
    }

    @Nullable
    public SFLinkedAccountTransfer getLinkedAccountTransfer(final String id) {
        // The lookup reads mLinkedAccountTransfers, which setLinkedAccounts, replaceLinkedAccount
        // and replaceLinkedAccountTransfer fill.
        return !TextUtils.isEmpty(id) && mLinkedAccountTransfers != null ? mLinkedAccountTransfers.get(id) : null;
    }

    @NonNull
    public Map<String, SFLinkedAccountTransfer> getScheduledLinkedAccountTransfers() {
        return mScheduledLinkedAccountTransfers == null ?
                Collections.<String, SFLinkedAccountTransfer>emptyMap() : new HashMap<>(mScheduledLinkedAccountTransfers);
    }

    @NonNull
    public Map<String, SFGoal> getGoals() {
        return mGoals == null ?
                Collections.<String, SFGoal>emptyMap() : new HashMap<>(mGoals);
    }

    @NonNull
    public Map<String, SFGoal> getUnarchivedGoals() {
        return mUnarchivedGoals == null ?
                Collections.<String, SFGoal>emptyMap() : new HashMap<>(mUnarchivedGoals);
    }

    @NonNull
    public List<SFGoal> getRecentGoals() {
        // Unlike the other collection getters, this returns a new mutable list even before goals
        // load.
        return mRecentGoals == null ? new ArrayList<SFGoal>() : new ArrayList<>(mRecentGoals);
    }

    public SFAmount getGoalDailyContribution() {
        // Never null: the constructor starts it at zero and updateGoalStats only assigns
        // SFAmount.valueOf results.
        return mGoalDailyContribution;
    }

    @Nullable
    public SFAmount getGoalContributed() {
        // The contributed total is read from the cached balances, not from the goals, so it stays
        // null until setBalances has run.
        return mBalances == null ? null : mBalances.getGoals();
    }

    @Nullable
    public SFGoal getGoal(String id) {
        // The same id guard as getTransaction, for the ConcurrentHashMap lookup.
        return !TextUtils.isEmpty(id) && mGoals != null ? mGoals.get(id) : null;
    }

    @NonNull
    public Map<String, SFPaymentContact> getPaymentContacts() {
        // The result works like the other getters: an immutable empty map before load and a
        // HashMap copy after.
        Map<String, SFPaymentContact> contacts;
        if (mPaymentContacts == null) {
            contacts = Collections.emptyMap();
        } else {
            contacts = new HashMap<>();
            if (mPaymentContacts != null) {
                contacts.putAll(mPaymentContacts);
            }
        }
        return contacts;
    }

    @NonNull
    public Map<String, SFInstantContact> getInstantContacts() {
        return mInstantContacts == null ?
                Collections.<String, SFInstantContact>emptyMap() : new HashMap<>(mInstantContacts);
    }

    @NonNull
    public Map<String, SFInstantContact> getInstantContactRequests() {
        return mInstantContactRequests == null ?
                Collections.<String, SFInstantContact>emptyMap() : new HashMap<>(mInstantContactRequests);
    }

    @NonNull
    public Map<String, SFSupportConversation> getSupportConversations() {
        return mSupportConversations == null ?
                Collections.<String, SFSupportConversation>emptyMap() : new HashMap<>(mSupportConversations);
    }

    @NonNull
    public Map<String, SFSupportConversation> getArchivedSupportConversations() {
        // Both maps must exist, so these read as empty until putSupportConversations has created
        // the full map as well.
        return mSupportConversations == null || mArchivedSupportConversations == null ?
                Collections.<String, SFSupportConversation>emptyMap() :
                new HashMap<>(mArchivedSupportConversations);
    }

    @NonNull
    public Map<String, SFSupportConversation> getUnarchivedSupportConversations() {
        return mSupportConversations == null || mUnarchivedSupportConversations == null ?
                Collections.<String, SFSupportConversation>emptyMap() :
                new HashMap<>(mUnarchivedSupportConversations);
    }

    @NonNull
    public Map<String, SFStaticNotification> getStaticNotifications() {
        return mStaticNotifications == null ?
                Collections.<String, SFStaticNotification>emptyMap() : new HashMap<>(mStaticNotifications);
    }

    @Produce
    public UserEvents.UserAvailableEvent produceUser() {
        return mUser == null ?
                null : new UserEvents.UserAvailableEvent(getUser());
    }

    @Produce
    public UserEvents.AccountPreferencesAvailableEvent produceAccountPreferences() {
        return mAccountPreferences == null ?
                null : new UserEvents.AccountPreferencesAvailableEvent(getAccountPreferences());
    }

    @Produce
    public UserEvents.BankAccountAvailableEvent produceBankAccount() {
        return mBankAccount == null ?
                null : new UserEvents.BankAccountAvailableEvent(getBankAccount());
    }

    @Produce
    public BalanceEvents.BalancesAvailableEvent produceBalances() {
        return mBalances == null ?
                null : new BalanceEvents.BalancesAvailableEvent(getBalances());
    }

    @Produce
    public DepositEvents.CountsAvailableEvent produceDepositCounts() {
        return mDepositCounts == null ?
                null : new DepositEvents.CountsAvailableEvent(getDepositCounts());
    }

    @Produce
    public DepositEvents.MaturityAvailableEvent produceDepositMaturity() {
        return mDepositMaturity == null ?
                null : new DepositEvents.MaturityAvailableEvent(getDepositMaturity());
    }

    @Produce
    public DepositEvents.VelocityAvailableEvent produceDepositVelocityLimit() {
        return mDepositVelocityLimit == null ?
                null : new DepositEvents.VelocityAvailableEvent(getDepositVelocityLimit());
    }

    /**
     * Returns null after setCheckDeposit(null), so a subscriber that registers after a clear
     * receives no pending deposit event.
     */
    @Produce
    public DepositEvents.PendingDepositAvailableEvent produceCheckDeposit() {
        return mCheckDeposit == null ?
                null : new DepositEvents.PendingDepositAvailableEvent(mCheckDeposit);
    }

    @Produce
    public InstantTransferEvents.MaxLimitsAvailable produceInstantVelocityLimitsMax() {
        return mInstantVelocityLimitsMax == null ?
                null : new InstantTransferEvents.MaxLimitsAvailable(mInstantVelocityLimitsMax);
    }

    @Produce
    public InstantTransferEvents.RemainingLimitsAvailable produceInstantVelocityLimitsRemaining() {
        return mInstantVelocityLimitsRemaining == null ?
                null : new InstantTransferEvents.RemainingLimitsAvailable(mInstantVelocityLimitsRemaining);
    }

    @Produce
    public CardEvents.CardsAvailable produceCards() {
        return mCards == null ? null : new CardEvents.CardsAvailable(getCards());
    }

    @Produce
    public UserEvents.AccountFeaturesAvailableEvent produceAccountFeatures() {
        return mAccountFeatures == null ?
                null : new UserEvents.AccountFeaturesAvailableEvent(getAccountFeatures());
    }

    @Produce
    public PaymentEvents.PaymentSchedulesAvailableEvent producePaymentSchedules() {
        // Needs both schedule types. setPaymentSchedules posts as soon as either is set, but a
        // late subscriber gets nothing until both have been stored.
        return mCheckPaymentSchedules == null || mElectronicPaymentSchedules == null ? null :
                new PaymentEvents.PaymentSchedulesAvailableEvent(
                        mCheckPaymentSchedules, mElectronicPaymentSchedules);
    }

    @Produce
    public LinkedAccountEvents.TransferSchedulesAvailableEvent produceTransferSchedules() {
        // Like the setter, this needs both inbound and outbound schedules.
        return mInboundTransferSchedules == null || mOutboundTransferSchedules == null ? null :
                new LinkedAccountEvents.TransferSchedulesAvailableEvent(
                        getInboundTransferSchedules(), getOutboundTransferSchedules());
    }

    @Produce
    public TransactionEvents.CategoriesAvailable produceCategories() {
        return mCategories == null ? null : new TransactionEvents.CategoriesAvailable(getCategories());
    }

    @Produce
    public TransactionEvents.TransactionsAvailableEvent produceTransactions() {
        return mTransactions == null ?
                null : new TransactionEvents.TransactionsAvailableEvent(getTransactions());
    }

    @Produce
    public TransactionEvents.AttachmentsAvailable produceTransactionAttachments() {
        return mTransactionAttachments == null ?
                null : new TransactionEvents.AttachmentsAvailable(getTransactionAttachments());
    }

    @Produce
    public ScheduledActivityAvailableEvent produceScheduledActivity() {
        return mScheduledActivity == null ?
                null : new ScheduledActivityAvailableEvent(getScheduledActivity());
    }

    @Produce
    public PaymentEvents.NextPaymentsAvailableEvent produceNextPayments() {
        return mNextPayments == null ?
                null : new PaymentEvents.NextPaymentsAvailableEvent(getNextPayments());
    }

    @Produce
    public LinkedAccountEvents.LinkedAccountListAvailableEvent produceLinkedAccounts() {
        // Only the accounts map is tested. The transfer maps come from their getters, which return
        // empty maps if they were never created.
        return mLinkedAccounts == null ? null : new LinkedAccountEvents.LinkedAccountListAvailableEvent(
                getLinkedAccounts(), getLinkedAccountTransfers(), getScheduledLinkedAccountTransfers());
    }

    @Produce
    public PaymentContactEvents.ContactListAvailableEvent producePaymentContacts() {
        return mPaymentContacts == null ?
                null : new PaymentContactEvents.ContactListAvailableEvent(getPaymentContacts());
    }

    @Produce
    public InstantContactEvents.ContactsListAvailable produceInstantContacts() {
        return mInstantContacts == null ?
                null : new InstantContactEvents.ContactsListAvailable(getInstantContacts());
    }

    @Produce
    public InstantContactEvents.ContactRequestsListAvailable produceInstantContactRequests() {
        return mInstantContactRequests == null ?
                null : new InstantContactEvents.ContactRequestsListAvailable(getInstantContactRequests());
    }

    @Produce
    public GoalsEvents.GoalsListAvailableEvent produceGoals() {
        // Rebuilds the same four-part event as setGoals, with the cached daily contribution and
        // the amount from balances, which may be null.
        return mGoals == null ? null : new GoalsEvents.GoalsListAvailableEvent(
                getGoals(), getUnarchivedGoals(), getGoalDailyContribution(), getGoalContributed());
    }

    @Produce
    public GoalsEvents.RecentGoalsListAvailableEvent produceRecentGoals() {
        return mRecentGoals == null ? null :
                new GoalsEvents.RecentGoalsListAvailableEvent(getRecentGoals());
    }

    @Produce
    public SupportEvents.ConversationListAvailableEvent produceSupportConversations() {
        // Only the full conversation map is tested. The split getters add their own null checks,
        // and the counts are the last cached values.
        return mSupportConversations == null ? null
                : new SupportEvents.ConversationListAvailableEvent(
                getSupportConversations(),
                getArchivedSupportConversations(),
                getUnarchivedSupportConversations(),
                getArchivedSupportConversationCount(),
                getUnarchivedSupportConversationCount(),
                getUnreadSupportConversationCount());
    }

    @Produce
    public StaticNotificationEvents.StaticNotificationsAvailable produceStaticNotifications() {
        // Producer for the static notification list, which setStaticNotifications and
        // removeStaticNotification change.
        return mStaticNotifications == null ? null : new StaticNotificationEvents
                .StaticNotificationsAvailable(getStaticNotifications());
    }

    /* --------------------------------------------------
     * Helper Methods: manage data integrity and provide stats
     * -------------------------------------------------- */

    private synchronized void updateScheduledActivity() {
        // Built fresh and compared inside setScheduledActivity, so a rebuild that yields the same
        // entries posts no event. Payments and scheduled transfers both go into one map of
        // SFScheduledActivity. Transfers are added second, so a transfer wins over a payment with
        // the same key. The synchronized lock is reentrant, so calls from the synchronized setters
        // do not block.
        final Map<String, SFScheduledActivity> scheduledActivity =
                new HashMap<String, SFScheduledActivity>();
        if (mNextPayments != null) {
            scheduledActivity.putAll(mNextPayments);
        }
        if (mScheduledLinkedAccountTransfers != null) {
            scheduledActivity.putAll(mScheduledLinkedAccountTransfers);
        }
        setScheduledActivity(scheduledActivity);
    }

    /**
     * Called only from synchronized goal methods, so it reads mUnarchivedGoals under the caller's
     * lock. The amounts are added as longs, skipping paused goals. Example: unpaused goals at 150
     * and 50 plus a paused goal at 300 give 200.
     */
    private void updateGoalStats() {
        long dailyContribution = 0;
        for (final SFGoal goal : mUnarchivedGoals.values()) {
            if (!goal.isPaused()) {
                final GoalCalculator calculator = new GoalCalculator(goal);
                dailyContribution += calculator.getDailyContributionAmount().getLong();
            }
        }
        mGoalDailyContribution = SFAmount.valueOf(dailyContribution);
    }

    /**
     * The totals are counted into locals and assigned together at the end. Unread conversations
     * are counted among unarchived ones only. Example: 2 archived, and 3 unarchived of which 1 has
     * unread messages, give 2, 3 and 1.
     */
    private void updateSupportConversationCounts() {
        int archivedCount = 0;
        int unarchivedCount = 0;
        int unreadCount = 0;
        if (mArchivedSupportConversations != null) {
            archivedCount = mArchivedSupportConversations.size();
        }
        if (mUnarchivedSupportConversations != null) {
            unarchivedCount = mUnarchivedSupportConversations.size();
            for (SFSupportConversation conversation : mUnarchivedSupportConversations.values()) {
                unreadCount += conversation.hasUnreadMessages() ? 1 : 0;
            }
        }
        mArchivedSupportConversationCount = archivedCount;
        mUnarchivedSupportConversationCount = unarchivedCount;
        mUnreadSupportConversationCount = unreadCount;
    }

    /**
     * The event object is built by the caller before this runs, so it holds the copies taken at
     * that moment even if the data changes before delivery. Handler.post queues the bus post on
     * the main looper instead of running it inline. Runnables posted from one thread run in the
     * order they were queued, which keeps the order between paired events such as list then item.
     */
    private void postEvent(final Object event) {
        // Posts the event to the bus on the main thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }
}
