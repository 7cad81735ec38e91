/*
 * Handles transaction requests that arrive as Intents. Each action string picks one method, which
 * calls the server through an API client, updates the session's cached data and reports the result
 * by posting events. The read actions fetch categories, a single transaction, pages of
 * transactions, incremental changes and attachment lists. The write actions update a transaction,
 * a goal association or an attachment. Two static fields link the page fetch to the incremental
 * fetch: getTransactions saves the server's last-updated timestamp, which getNewTransactions sends
 * as its starting point, and getNewTransactions records when it last succeeded so it can be rate
 * limited. Transaction updates and attachment deletions change the cache first and restore it if
 * the request fails.
 */
package com.drabelor.service;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.drabelor.R;
import com.drabelor.data.SFAsset;
import com.drabelor.data.SFCategory;
import com.drabelor.data.SFTransaction;
import com.drabelor.event.TransactionEvents;
import com.drabelor.http.AssetApiClient;
import com.drabelor.http.GoalsApiClient;
import com.drabelor.http.SFTransactionListResponse;
import com.drabelor.http.TransactionApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.SafeToSpendFragment;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler runs to completion inside onHandleIntent and reports its outcome through
 * postEvent, showToast or the log, because it returns nothing to the caller.
 */
public class TransactionManagerIntentService extends AbstractIntentService {
    /**
     * onHandleIntent compares the Intent's action against these strings; any other action is only
     * logged.
     */
    public static final String ACTION_GET_TRANSACTION =
            "com.drabelor.action.GET_TRANSACTION";
    public static final String ACTION_GET_TRANSACTIONS =
            "com.drabelor.action.GET_TRANSACTIONS";
    public static final String ACTION_GET_NEW_TRANSACTIONS =
            "com.drabelor.action.GET_NEW_TRANSACTIONS";
    public static final String ACTION_GET_CATEGORIES =
            "com.drabelor.action.GET_CATEGORIES";
    public static final String ACTION_GET_ATTACHMENTS =
            "com.drabelor.action.GET_ATTACHMENTS";
    public static final String ACTION_UPDATE_TRANSACTION =
            "com.drabelor.action.UPDATE_TRANSACTION";
    public static final String ACTION_UPDATE_GOAL_ASSOCIATION =
            "com.drabelor.action.UPDATE_GOAL_ASSOCIATION";
    public static final String ACTION_UPDATE_ATTACHMENT =
            "com.drabelor.action.UPDATE_ATTACHMENT";
    public static final String ACTION_DELETE_ATTACHMENT =
            "com.drabelor.action.DELETE_ATTACHMENT";

    /**
     * Which extra keys are read depends on the action; EXTRA_TRANSACTION_ID serves
     * GET_TRANSACTION, GET_ATTACHMENTS and UPDATE_ATTACHMENT.
     */
    public static final String EXTRA_TRANSACTION_ID =
            "com.drabelor.extra.TRANSACTION_ID";
    /**
     * When this extra is absent, the request is for the first page and uses the smaller initial
     * batch size.
     */
    public static final String EXTRA_BEFORE_TRANSACTION_ID =
            "com.drabelor.extra.BEFORE_TRANSACTION_ID";
    /**
     * Sent to the server as the change set, keyed by the original transaction's id.
     */
    public static final String EXTRA_TRANSACTION_EDITOR =
            "com.drabelor.extra.TRANSACTION_EDITOR";

    /**
     * The modified transaction is written to the cache straight away, and the original is written
     * back if the update fails.
     */
    public static final String EXTRA_ORIGINAL_TRANSACTION =
            "com.drabelor.extra.ORIGINAL_TRANSACTION";
    public static final String EXTRA_MODIFIED_TRANSACTION =
            "com.drabelor.extra.MODIFIED_TRANSACTION";

    public static final String EXTRA_TRANSACTION =
            "com.drabelor.extra.TRANSACTION";
    /**
     * A null or empty from-goal means the transaction had no goal; a null or empty to-goal means
     * the association is removed.
     */
    public static final String EXTRA_FROM_GOAL_ID =
            "com.drabelor.extra.FROM_GOAL_ID";
    public static final String EXTRA_TO_GOAL_ID =
            "com.drabelor.extra.TO_GOAL_ID";

    /**
     * The URI is read through the content resolver for upload, while EXTRA_ATTACHMENT carries a
     * parcelled SFAsset to delete.
     */
    public static final String EXTRA_ATTACHMENT_URI =
            "com.drabelor.extra.ATTACHMENT_URI";
    public static final String EXTRA_ATTACHMENT =
            "com.drabelor.extra.ATTACHMENT";

    // fetch only 50 transactions on the initial page load
    public final static int TRANSACTION_INITIAL_BATCH_SIZE = 50;
    // fetch larger batches when paginating
    public final static int TRANSACTION_BATCH_SIZE = 100;

    /**
     * Passed to the superclass constructor as the service name.
     */
    private final static String TAG = TransactionManagerIntentService.class.getSimpleName();

    /**
     * Wall-clock milliseconds of the last successful getNewTransactions. It stays 0 until one
     * succeeds, and because it is static it is shared by every instance in the process.
     */
    private static long sLastFetchedTransactions = 0L;
    /**
     * Last-updated timestamp from the most recent successful list fetch, either paged or
     * incremental. getNewTransactions sends it as the since value, so an incremental fetch that
     * runs before any list fetch sends 0.
     */
    private static long sLastUpdatedTransaction = 0;

    public TransactionManagerIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null Intent carries no action, so nothing is logged or posted.
        if (intent == null) return;

        final String action = intent.getAction();
        // Read for every Intent, but only the GET_NEW_TRANSACTIONS branch uses it.
        final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);

        if (ACTION_GET_CATEGORIES.equals(action)) {
            getCategories();
        } else if (ACTION_GET_TRANSACTION.equals(action)) {
            final String transactionId = intent.getStringExtra(EXTRA_TRANSACTION_ID);
            getTransaction(transactionId);
        } else if (ACTION_GET_TRANSACTIONS.equals(action)) {
            final String beforeTransactionId = intent.getStringExtra(EXTRA_BEFORE_TRANSACTION_ID);
            getTransactions(beforeTransactionId);
        } else if (ACTION_GET_NEW_TRANSACTIONS.equals(action)) {
            getNewTransactions(ignoreRateLimit);
        } else if (ACTION_GET_ATTACHMENTS.equals(action)) {
            final String transactionId = intent.getStringExtra(EXTRA_TRANSACTION_ID);
            getAttachments(transactionId);
        } else if (ACTION_UPDATE_TRANSACTION.equals(action)) {
            final SFTransaction originalTransaction =
                    intent.getParcelableExtra(EXTRA_ORIGINAL_TRANSACTION);
            final SFTransaction modifiedTransaction =
                    intent.getParcelableExtra(EXTRA_MODIFIED_TRANSACTION);
            final SFTransaction.Editor transactionEditor =
                    intent.getParcelableExtra(EXTRA_TRANSACTION_EDITOR);
            updateTransaction(originalTransaction, modifiedTransaction, transactionEditor);
        } else if (ACTION_UPDATE_GOAL_ASSOCIATION.equals(action)) {
            final SFTransaction transaction = intent.getParcelableExtra(EXTRA_TRANSACTION);
            final String fromGoalId = intent.getStringExtra(EXTRA_FROM_GOAL_ID);
            final String toGoalId = intent.getStringExtra(EXTRA_TO_GOAL_ID);
            updateGoalAssociation(transaction, fromGoalId, toGoalId);
        } else if (ACTION_UPDATE_ATTACHMENT.equals(action)) {
            final String transactionId = intent.getStringExtra(EXTRA_TRANSACTION_ID);
            final Uri attachmentUri = intent.getParcelableExtra(EXTRA_ATTACHMENT_URI);
            updateAttachment(transactionId, attachmentUri);
        } else if (ACTION_DELETE_ATTACHMENT.equals(action)) {
            final SFAsset asset = intent.getParcelableExtra(EXTRA_ATTACHMENT);
            deleteAttachment(asset);
        } else {
            // No event is posted for an unknown action, so any listener waiting for a result gets
            // none.
            SFLog.w(String.format("Failed to handle unknown action %s!", action));
        }
    }

    /**
     * Downloads the category list, parses each entry into an SFCategory and stores the list in
     * session data, then posts a completed or failed event carrying the HTTP status.
     */
    private void getCategories() {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch transaction categories: invalid session!");
            return;
        }

        // -1 stays as the status when no response arrives at all, so listeners can tell that case
        // apart from an HTTP error code.
        int statusCode = -1;
        boolean isSuccess = false;
        final TransactionApiClient client = new TransactionApiClient(this, session);
        final Response response = client.getCategories();
        if (response != null) {
            statusCode = response.code();
            if (response.isSuccessful()) {
                try {
                    // If the body cannot be read or is not a JSON array, the outer catch turns the
                    // whole call into a failure.
                    final JSONArray jsonArray = new JSONArray(response.body().string());
                    final List<SFCategory> categories = new ArrayList<SFCategory>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            categories.add(new SFCategory.Builder(jsonArray.getJSONObject(i)).build());
                        } catch (JSONException e) {
                            // A malformed entry is skipped and the remaining categories are still
                            // stored.
                            SFLog.e("Failed to parse category!", e);
                        }
                    }
                    SFLog.i("Fetched the list of transaction categories!");
                    // Replaces the cached list with whatever parsed. An empty array stores an
                    // empty list and still counts as success.
                    session.getSessionData().setCategories(categories);
                    isSuccess = true;
                } catch (Exception e) {
                    SFLog.e("Failed to parse the category list response!", e);
                }
            } else {
                SFLog.w("Failed to fetch transaction categories!");
                // The body is unread on this path, so it is closed here; the success path consumes
                // it through string().
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to fetch transaction categories!");
        }

        // Every path that got past the session check ends here with exactly one of the two events.
        if (isSuccess) {
            postEvent(new TransactionEvents.CategoryListRequestCompleted(statusCode));
        } else {
            postEvent(new TransactionEvents.CategoryListRequestFailed(statusCode));
        }
    }

    /**
     * Returns a transaction from the session cache when present, otherwise fetches it from the
     * server. The transaction is posted as an available event, followed by a completed or failed
     * event for the id.
     */
    private void getTransaction(String transactionId) {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch transaction: invalid session!");
            return;
        }

        int statusCode = -1;
        boolean isSuccess = false;

        // first check with the session cache
        SFTransaction transaction = session.getSessionData().getTransaction(transactionId);
        // On a cache hit no request is made and statusCode stays -1. For example, a cached id
        // posts TransactionAvailableEvent and then TransactionRequestCompletedEvent(-1, id).
        if (transaction != null) {
            SFLog.d(String.format(
                    "Fetched new transaction from cache!\n  %s", transaction));
            isSuccess = true;
            postEvent(new TransactionEvents.TransactionAvailableEvent(transaction));
        } else {
            final TransactionApiClient client = new TransactionApiClient(this, session);
            final Response response = client.getTransaction(transactionId);
            if (response != null) {
                statusCode = response.code();
                if (response.isSuccessful()) {
                    try {
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        final SFTransaction.Builder builder = new SFTransaction.Builder(jsonObject);
                        transaction = builder.build();
                        SFLog.d(String.format(
                                "Fetched new transaction!\n  %s", transaction));
                        // The fetched transaction is only posted as an event; this method does not
                        // put it into the session cache.
                        postEvent(new TransactionEvents.TransactionAvailableEvent(transaction));
                        isSuccess = true;
                    } catch (Exception e) {
                        SFLog.e("Failed to parse the transaction response!", e);
                    }
                } else {
                    SFLog.w("Failed to fetch transaction!");
                    IOUtils.closeQuietly(response.body());
                }
            } else {
                SFLog.w("Failed to fetch transaction!");
            }
        }

        if (isSuccess) {
            postEvent(new TransactionEvents.TransactionRequestCompletedEvent(
                    statusCode, transactionId));
        } else {
            postEvent(new TransactionEvents.TransactionRequestFailedEvent(
                    statusCode, transactionId));
        }
    }

    /**
     * Fetches one page of transactions. A null beforeTransactionId loads the first page and
     * replaces the cache; an id loads the page before it and merges it in.
     */
    private void getTransactions(String beforeTransactionId) {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch the user's transactions: invalid session!");
            return;
        }

        int statusCode = -1;
        boolean isSuccess = false;

        // For example, a first load asks for 50 transactions and each later page asks for 100.
        final int limit = (beforeTransactionId == null) ?
                TRANSACTION_INITIAL_BATCH_SIZE : TRANSACTION_BATCH_SIZE;
        final TransactionApiClient client = new TransactionApiClient(this, session);
        final Response response = client.getTransactions(limit, beforeTransactionId);
        if (response != null) {
            statusCode = response.code();
            if (response.isSuccessful()) {
                try {
                    // The Last-Modified header is handed to SFTransactionListResponse along with
                    // the array, and its getLastUpdatedTimestamp is saved below.
                    final String timestampHeader = response.header("Last-Modified");
                    final SFTransactionListResponse transactionsResponse =
                            SFTransactionListResponse.fromJson(
                                    new JSONArray(response.body().string()), timestampHeader);
                    SFLog.i("++ Fetched transactions");

                    // if we've reached the user's transaction history
                    // post an event to disable fetch more
                    int transactionCount = transactionsResponse.getTransactions().size();
                    // A short page means the history is exhausted. With limit 100, a page of 37
                    // posts TransactionLimitReachedEvent, while a full page of 100 does not.
                    if (transactionCount < limit || transactionCount == 0) {
                        postEvent(new TransactionEvents.TransactionLimitReachedEvent());
                    }

                    // The first page replaces the cached transactions, which drops any older
                    // pages; later pages are added through putTransactions.
                    if (beforeTransactionId == null) {
                        session.getSessionData().setTransactions(
                                transactionsResponse.getTransactions());
                    } else {
                        session.getSessionData().putTransactions(
                                transactionsResponse.getTransactions());
                    }

                    // Saved so that later incremental fetches ask only for changes after this
                    // point. Each paged fetch overwrites it as well.
                    sLastUpdatedTransaction = transactionsResponse.getLastUpdatedTimestamp();
                    isSuccess = true;
                } catch (Exception e) {
                    SFLog.e("Failed to parse transaction list response!", e);
                }
            } else {
                SFLog.w("Failed to fetch transactions!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to fetch transactions: null response!");
        }

        if (isSuccess) {
            postEvent(new TransactionEvents.TransactionListRequestCompletedEvent(statusCode));
        } else {
            postEvent(new TransactionEvents.TransactionListRequestFailedEvent(statusCode));
        }
    }

    /**
     * Fetches transactions changed since sLastUpdatedTransaction and merges them, including
     * inactive ones, into the cache, unless the call is rate limited.
     */
    private void getNewTransactions(boolean ignoreRateLimit) {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch the user's new transactions: invalid session!");
            return;
        }
        // A skipped fetch posts a completed event with status -1, so listeners treat it as
        // finished and not as failed.
        if (!ignoreRateLimit && isRateLimited(sLastFetchedTransactions)) {
            SFLog.i("-- Skipped fetch of new transactions due to rate limiting!");
            postEvent(new TransactionEvents.NewTransactionsRequestCompletedEvent(-1));
            return;
        }

        int statusCode = -1;
        boolean isSuccess = false;

        final TransactionApiClient client = new TransactionApiClient(this, session);
        final Response response = client.getTransactionsSince(sLastUpdatedTransaction);
        if (response != null) {
            statusCode = response.code();
            if (response.isSuccessful()) {
                try {
                    final String timestampHeader = response.header("Last-Modified");
                    final SFTransactionListResponse transactionsResponse =
                            SFTransactionListResponse.fromJson(
                                    new JSONArray(response.body().string()), timestampHeader);
                    SFLog.i("++ Fetched new transactions");
                    // The inactive transactions are passed to the cache together with the active
                    // ones.
                    session.getSessionData().putTransactions(
                            transactionsResponse.getTransactions(),
                            transactionsResponse.getInactiveTransactions());
                    sLastUpdatedTransaction = transactionsResponse.getLastUpdatedTimestamp();
                    // This is set only on success, so a failed fetch does not start a new
                    // rate-limit window.
                    sLastFetchedTransactions = System.currentTimeMillis();
                    isSuccess = true;
                } catch (Exception e) {
                    SFLog.e("Failed to parse transaction list response!", e);
                }
            } else {
                SFLog.w("Failed to fetch new transactions!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w(String.format("Failed to fetch new transactions: null response!"));
        }

        if (isSuccess) {
            postEvent(new TransactionEvents.NewTransactionsRequestCompletedEvent(statusCode));
        } else {
            postEvent(new TransactionEvents.NewTransactionsRequestFailedEvent(statusCode));
        }
    }

    /**
     * Fetches a transaction's assets, keeps only the attachment names this service uploads, and
     * stores them under the transaction id.
     */
    private void getAttachments(String transactionId) {
        // This is checked before the session is looked up, and it returns without posting any
        // event.
        if (TextUtils.isEmpty(transactionId)) {
            SFLog.w("Failed to fetch transaction attachments: Missing required Intent extras!");
            return;
        }

        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch transaction attachments: null/locked session!");
            return;
        }

        int statusCode = -1;
        boolean isSuccess = false;

        final AssetApiClient client = new AssetApiClient(this, session);
        final Response response = client.getTransactionAttachments(transactionId);
        if (response != null) {
            statusCode = response.code();
            if (response.isSuccessful()) {
                try {
                    final ArrayList<SFAsset> attachments = new ArrayList<SFAsset>();
                    final JSONArray jsonArray = new JSONArray(response.body().string());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // getString throws when asset_name is missing. The inner catch does not
                        // cover that call, so the outer catch fails the whole fetch and nothing is
                        // stored.
                        final String name = jsonObject.getString("asset_name");
                        // Only photo.jpg and attachment.pdf are kept, which are the two names
                        // updateAttachment uploads under; every other asset is ignored.
                        if ("photo.jpg".equals(name) || "attachment.pdf".equals(name)) {
                            try {
                                final SFAsset asset = new SFAsset.Builder(jsonObject).build();
                                attachments.add(asset);
                            } catch (JSONException e) {
                                SFLog.w("Failed to decode transaction attachment!", e);
                            }
                        }
                    }
                    // Replaces the cached list for this transaction, even when the filtered list
                    // is empty.
                    session.getSessionData().putTransactionAttachments(transactionId, attachments);
                    isSuccess = true;
                } catch (Exception e) {
                    SFLog.e("Failed to fetch transaction attachments!", e);
                }
            } else {
                SFLog.w("Failed to fetch transaction attachments!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to fetch transaction attachments: null resp!");
        }

        if (isSuccess) {
            postEvent(new TransactionEvents.AttachmentsCompleted(transactionId));
        } else {
            postEvent(new TransactionEvents.AttachmentsFailed(transactionId, statusCode));
        }
    }

    /**
     * Updates a transaction optimistically: the cache gets the modified version first, then the
     * server is called, and any failure restores the original and shows a toast. No event is
     * posted.
     */
    private void updateTransaction(SFTransaction originalTransaction,
                                          SFTransaction modifiedTransaction,
                                          SFTransaction.Editor transactionEditor) {
        // If any of the three extras is missing, the method returns before touching the cache and
        // shows no toast.
        if (originalTransaction == null ||
                modifiedTransaction == null ||
                transactionEditor == null) {
            SFLog.w("Failed to update transaction. Missing required Intent extras!");
            return;
        }

        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to update transaction. Null session!");
            return;
        }

        // immediately update the cache
        session.getSessionData().replaceTransaction(modifiedTransaction);

        boolean isSuccess = false;
        TransactionApiClient client = new TransactionApiClient(this, session);

        try {
            final Response response =
                    client.updateTransaction(transactionEditor, originalTransaction.getId());
            if (response != null) {
                if (response.isSuccessful()) {
                    SFLog.i(String.format(
                            "Finished updating transaction: %s", modifiedTransaction.toString()));
                    isSuccess = true;
                } else {
                    SFLog.w("Failed to update transaction!");
                    IOUtils.closeQuietly(response.body());
                }
            } else {
                SFLog.w(String.format(
                        "Failed to update transaction: %s", modifiedTransaction.toString()));
            }
        } catch (Exception e) {
            SFLog.e(String.format(
                    "Failed to update transaction: %s", modifiedTransaction.toString()), e);
        } finally {
            // The finally block runs after a non-2xx status, a null response or an exception, and
            // in each of those cases isSuccess is still false.
            if (!isSuccess) {
                // revert the cache
                session.getSessionData().replaceTransaction(originalTransaction);
                showToast(R.string.error_transaction_update_failed);
            }
        }
    }

    /**
     * Moves a transaction between goals when the from and to ids differ. On success it triggers
     * balance and goal refreshes; on failure it shows a toast.
     */
    private void updateGoalAssociation(SFTransaction transaction,
                                            String fromGoalId,
                                            String toGoalId) {
        if (transaction == null) {
            SFLog.w("Failed to update transaction association: missing required Intent extras!");
            return;
        }

        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to update transaction association: invalid session!");
            return;
        }

        // check if the association has actually been updated
        if (TextUtils.isEmpty(fromGoalId) ?
                !TextUtils.isEmpty(toGoalId) : !fromGoalId.equals(toGoalId)) {
            boolean isSuccess = false;

            final GoalsApiClient client = new GoalsApiClient(this, session);
            Response response = null;

            // An empty target removes the association from the old goal. Any non-empty target,
            // including a move from one goal to another, makes only the add call.
            if (TextUtils.isEmpty(toGoalId)) {
                response = client.removeGoalAssociationFromTransaction(
                        fromGoalId, transaction.getId());
            } else {
                try {
                    response = client.addGoalAssociationToTransaction(
                            toGoalId, transaction.getId());
                } catch (JSONException e) {
                    // If the add call throws, response stays null and the code below handles it as
                    // a failure.
                    SFLog.e("Failed to update goal assoiaction!", e);
                }
            }

            if (response != null) {
                if (response.isSuccessful()) {
                    isSuccess = true;
                    SFLog.i(String.format("Updated goal association for: %s", transaction));
                } else {
                    SFLog.e(String.format("Failed to update goal association from %s to %s!",
                            fromGoalId, toGoalId));
                    IOUtils.closeQuietly(response.body());
                }
            } else {
                SFLog.e(String.format("Failed to update goal association from %s to %s!",
                        fromGoalId, toGoalId));
            }

            // After a successful change, the balances and recent goals are refreshed. The goals
            // service is also asked for allowed goals with its rate limit ignored, so the new
            // association shows up at once.
            if (isSuccess) {
                // poll for balance/goal updates ASAP
                updateBalances();
                updateRecentGoals();

                final Intent getGoalsIntent =
                        new Intent(this, GoalsManagerIntentService.class);
                getGoalsIntent.setAction("com.drabelor.action.GET_ALLOWED_GOALS");
                getGoalsIntent.putExtra("com.drabelor.extra.IGNORE_RATE_LIMIT", true);
                startService(getGoalsIntent);
            } else {
                showToast(R.string.error_goal_association_failed);
            }
        } else {
            // When nothing changed, no request is sent, but the balance shown on
            // SafeToSpendFragment is still revalidated.
            SafeToSpendFragment.revalidateBalance();
            SFLog.i("Skipping transaction association update: no change!");
        }
    }

    /**
     * Uploads a JPEG or PDF from a URI as the transaction's attachment. On success it reloads the
     * attachment list before posting the update result.
     */
    private void updateAttachment(String transactionId, Uri uri) {
        if (TextUtils.isEmpty(transactionId) || uri == null) {
            // Unlike the other handlers, missing extras here throw instead of logging and
            // returning.
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        }

        String contentType;
        // Content URIs get their type from the resolver; other URIs get it from the path's
        // extension. For example, a path ending in receipt.pdf gives the extension pdf, which maps
        // to application/pdf and the name attachment.pdf.
        if ("content".equals(uri.getScheme())) {
            contentType = getContentResolver().getType(uri);
        } else {
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath()));
        }
        String name;
        // The chosen name fixes which of the two asset names getAttachments will keep. Any other
        // type, including a null one, returns without posting an event.
        if ("image/jpeg".equals(contentType)) {
            name = "photo.jpg";
        } else if ("application/pdf".equals(contentType)) {
            name = "attachment.pdf";
        } else {
            SFLog.w(String.format("Failed to update transaction attachment! " +
                    "Unsupported content type %s", contentType));
            return;
        }

        InputStream inputStream;
        try {
            // The stream is opened before the session check, so the early return below has to
            // close it.
            inputStream = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            SFLog.e("Failed to update transaction attachment: file not found!", e);
            return;
        }

        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to update transaction attachment: null/locked session!");
            IOUtils.closeQuietly(inputStream);
            return;
        }

        boolean isSuccess = false;
        int statusCode = -1;
        final AssetApiClient client = new AssetApiClient(this, session);
        final Response response;
        // The stream is closed in the finally block whether the upload returns or throws.
        try {
            response = client.updateTransactionAttachment(
                    transactionId, name, contentType, inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        if (response != null) {
            statusCode = response.code();
            if (response.isSuccessful()) {
                isSuccess = true;
                // update the attachment list
                getAttachments(transactionId);
            } else {
                SFLog.w("Failed to update transaction attachment!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to update transaction attachment: null resp!");
        }

        if (isSuccess) {
            postEvent(new TransactionEvents.AttachmentUpdateCompleted(transactionId));
        } else {
            postEvent(new TransactionEvents.AttachmentUpdateFailed(transactionId, statusCode));
        }
    }

    /**
     * Removes an attachment from the cache first and then asks the server to delete it. If the
     * request fails, the asset is put back; no event is posted either way.
     */
    private void deleteAttachment(SFAsset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        }
        // The asset's type id is used as the transaction id, both as the cache key and for the
        // delete request.
        final String transactionId = asset.getTypeId();

        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to delete transaction attachment: null/locked session!");
            return;
        }

        // update our cache immediately
        final List<SFAsset> assets =
                session.getSessionData().getTransactionAttachments().get(asset.getTypeId());
        assets.remove(asset);
        session.getSessionData().putTransactionAttachments(transactionId, assets);

        boolean isSuccess = false;
        final AssetApiClient client = new AssetApiClient(this, session);
        final Response response =
                client.deleteTransactionAttachment(asset.getTypeId(), asset.getName());
        if (response != null) {
            if (response.isSuccessful()) {
                isSuccess = true;
            } else {
                SFLog.w("Failed to delete transaction attachment!");
                IOUtils.closeQuietly(response.body());
            }
        } else {
            SFLog.w("Failed to delete transaction attachment: null resp!");
        }

        // The rollback appends the asset to the end of the list, so its position can differ from
        // where it was before.
        if (!isSuccess) {
            // rollback our cache
            assets.add(asset);
            session.getSessionData().putTransactionAttachments(transactionId, assets);
        }
    }
}
