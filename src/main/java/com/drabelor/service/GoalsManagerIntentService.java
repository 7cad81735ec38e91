/*
 * Runs goal work on a background intent service: fetching the goal list and recent goals, loading
 * the transactions linked to a goal, and creating, updating, archiving or transferring money
 * between goals. Each write first changes the session's goal data, then calls the server, and on
 * failure puts the earlier goal data back and asks for the balance to be revalidated. Fetch
 * results go into the session data and are announced through posted events, and the app widget is
 * refreshed after the fetch paths. Static fields shared by every run keep the last fetch time and
 * limit used for rate limiting, plus success and failure times that other code reads through the
 * public getters. A successful goal-list fetch goes straight on to a recent-goals fetch.
 */
package com.drabelor.service;

import android.content.Intent;
import android.os.SystemClock;

import com.drabelor.R;
import com.drabelor.appwidget.AppWidgetUtils;
import com.drabelor.data.SFGoal;
import com.drabelor.data.SFGoalTransfer;
import com.drabelor.data.SFTransaction;
import com.drabelor.event.GoalsEvents;
import com.drabelor.http.GoalsApiClient;
import com.drabelor.http.SFGoalListResponse;
import com.drabelor.http.TransactionApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.SafeToSpendFragment;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoalsManagerIntentService extends AbstractIntentService {

    private static final String TAG = "GoalsManagerIntentService";

    public static final String ACTION_GET_GOALS = "com.drabelor.action.GET_ALLOWED_GOALS";
    public static final String ACTION_GET_RECENT_GOALS =
            "com.drabelor.action.GET_RECENT_GOALS";
    public static final String ACTION_GET_TRANSACTIONS =
            "com.drabelor.action.GET_TRANSACTIONS";

    public static final String ACTION_CREATE_GOAL = "com.drabelor.action.CREATE_GOAL";
    public static final String ACTION_UPDATE_GOAL = "com.drabelor.action.UPDATE_GOAL";
    public static final String ACTION_ARCHIVE_GOAL = "com.drabelor.action.ARCHIVE_GOAL";

    public static final String ACTION_TRANSFER = "com.drabelor.action.TRANSFER";

    public static final String EXTRA_GOAL = "com.drabelor.extra.GOAL";
    public static final String EXTRA_TO_GOAL = "com.drabelor.extra.TO_GOAL";
    public static final String EXTRA_FROM_GOAL  = "com.drabelor.extra.FROM_GOAL";
    public static final String EXTRA_TRANSFER = "com.drabelor.extra.TRANSFER";
    public static final String EXTRA_LIMIT = "com.drabelor.extra.LIMIT";

    /** The last successful fetch time for goals and recent goals */
    private static long sLastFetchedGoals = 0;
    /**
     * Set with System.currentTimeMillis only after a response parses, and handed to isRateLimited;
     * the success and failure times below use SystemClock.elapsedRealtime instead, so the two
     * groups of values cannot be compared with each other.
     */
    private static long sLastFetchedRecentGoals = 0;
    /** The last successful fetch limit for recent goals */
    private static int sLastFetchedRecentGoalsLimit = 0;

    /** Timestamps of the last successful and unsuccessful goal updates */
    public static long getRecentGoalsUpdateSucceededMillis() {
        // All four getters return elapsedRealtime values; 0 means no such outcome since the
        // process started, because the fields are static and only live for the process.
        return sRecentGoalsUpdateSucceededMillis;
    }

    public static long getRecentGoalsUpdateFailedMillis() {
        return sRecentGoalsUpdateFailedMillis;
    }

    public static long getGoalsUpdateSucceededMillis() {
        return sGoalsUpdateSucceededMillis;
    }

    public static long getGoalsUpdateFailedMillis() {
        return sGoalsUpdateFailedMillis;
    }

    private static long sGoalsUpdateSucceededMillis = 0;
    private static long sGoalsUpdateFailedMillis = 0;
    private static long sRecentGoalsUpdateSucceededMillis = 0;
    private static long sRecentGoalsUpdateFailedMillis = 0;

    /**
     * Used when an intent carries no EXTRA_LIMIT, and for the recent-goals fetch that follows a
     * successful goal-list fetch.
     */
    private static final int DEFAULT_GOAL_QUANTITY = 2;

    public GoalsManagerIntentService() {
        super("GoalsManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action, so nothing is dispatched and no event is posted.
        if (intent == null) return;
        final String action = intent.getAction();
        // Read for every action, but only the two list fetches pass it on.
        final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);
        if (ACTION_GET_GOALS.equals(action)) {
            getGoals(ignoreRateLimit);
        } else if (ACTION_GET_RECENT_GOALS.equals(action)) {
            // An intent without EXTRA_LIMIT asks for 2 recent goals.
            final int quantity = intent.getIntExtra(EXTRA_LIMIT, DEFAULT_GOAL_QUANTITY);
            getRecentGoals(ignoreRateLimit, quantity);
        } else if (ACTION_GET_TRANSACTIONS.equals(action)) {
            final SFGoal goal = intent.getParcelableExtra(EXTRA_GOAL);
            getTransactions(goal);
        } else if (ACTION_CREATE_GOAL.equals(action)) {
            final SFGoal goal = intent.getParcelableExtra(EXTRA_GOAL);
            createGoal(goal);
        } else if (ACTION_UPDATE_GOAL.equals(action)) {
            final SFGoal goal = intent.getParcelableExtra(EXTRA_GOAL);
            updateGoal(goal);
        } else if (ACTION_ARCHIVE_GOAL.equals(action)) {
            final SFGoal goal = intent.getParcelableExtra(EXTRA_GOAL);
            archiveGoal(goal);
        } else if (ACTION_TRANSFER.equals(action)) {
            final SFGoalTransfer transfer = intent.getParcelableExtra(EXTRA_TRANSFER);
            final SFGoal fromGoal = intent.getParcelableExtra(EXTRA_FROM_GOAL);
            final SFGoal toGoal = intent.getParcelableExtra(EXTRA_TO_GOAL);
            doTransfer(transfer, fromGoal, toGoal);
        } else {
            // Unknown or null actions are only logged, so no event reaches listeners.
            SFLog.w(String.format("Failed to handle unknown action %s!", action));
        }
    }

    private void getGoals(boolean ignoreRateLimit) {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch the user's goals: invalid session!");
            // The widget is still refreshed on this early exit, but no request event is posted.
            AppWidgetUtils.updateAppWidgetView(this);
            return;
        }
        // Skip the fetch while rate limited if we already have the required data.
        if (!ignoreRateLimit && isRateLimited(sLastFetchedGoals) &&
                !session.getSessionData().getGoals().isEmpty()) {
            SFLog.i("-- Skipped fetch of goals due to rate limiting!");
            // A status of -1 marks the skip; this path neither refreshes the widget nor chains the
            // recent-goals fetch.
            postEvent(new GoalsEvents.GoalsListRequestCompleteEvent(-1));
            return;
        }
        // Stays -1 when the client returns no response at all.
        int statusCode = -1;
        boolean isSuccess = false;
        final GoalsApiClient client = new GoalsApiClient(this, session);
        final Response resp = client.getGoals();
        if (resp != null) {
            statusCode = resp.code();
            if (resp.isSuccessful()) {
                try {
                    final SFGoalListResponse goals =
                            SFGoalListResponse.fromJson(new JSONArray(resp.body().string()));
                    SFLog.i("++ Fetched goals");
                    session.getSessionData().setGoals(goals.getGoals(),
                            goals.getUnarchivedGoals());
                    isSuccess = true;
                    // The rate-limit clock moves only after a response is stored, so failed
                    // fetches never delay the next attempt.
                    sLastFetchedGoals = System.currentTimeMillis();
                } catch (Exception e) {
                    SFLog.e("Failed to parse the goals list response!", e);
                }
            } else {
                SFLog.w("Failed to fetch the user's goals!");
                // Unsuccessful bodies are closed here; successful ones are consumed by string()
                // above.
                IOUtils.closeQuietly(resp.body());
            }
        } else {
            SFLog.w("Failed to fetch the user's goals!");
        }
        if (isSuccess) {
            postEvent(new GoalsEvents.GoalsListRequestCompleteEvent(statusCode));
            // Runs synchronously with the same rate-limit flag and a quantity of 2, before the
            // success time below is recorded, and it refreshes the widget itself, so the widget
            // updates twice on this path.
            getRecentGoals(ignoreRateLimit, DEFAULT_GOAL_QUANTITY);
            sGoalsUpdateSucceededMillis = SystemClock.elapsedRealtime();
        } else {
            postEvent(new GoalsEvents.GoalsListRequestFailedEvent(statusCode));
            sGoalsUpdateFailedMillis = SystemClock.elapsedRealtime();
        }
        AppWidgetUtils.updateAppWidgetView(this);
    }

    private void getRecentGoals(boolean ignoreRateLimit, int quantity) {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch the user's recent goals: invalid session!");
            postEvent(new GoalsEvents.RecentGoalsRequestCompleted(-1,
                    true));
            AppWidgetUtils.updateAppWidgetView(this);
            return;
        }
        // Skip the fetch while rate limited if we already have the required data.
        if (!ignoreRateLimit && isRateLimited(sLastFetchedRecentGoals) &&
                !session.getSessionData().getGoals().isEmpty() &&
                quantity <= sLastFetchedRecentGoalsLimit) {
            SFLog.i("-- Skipped fetch of recent goals due to rate limiting!");
            postEvent(new GoalsEvents.RecentGoalsRequestCompleted(-1,
                    true));
            return;
        }
        int statusCode = -1;
        boolean isSuccess = false;
        final GoalsApiClient client = new GoalsApiClient(this, session);
        final Response resp = client.getRecentGoals(quantity);
        if (resp != null) {
            statusCode = resp.code();
            if (resp.isSuccessful()) {
                try {
                    final JSONArray json = new JSONArray(resp.body().string());
                    final List<SFGoal> goals = new ArrayList<SFGoal>();
                    // A goal that fails to parse is skipped alone, so the stored list can be
                    // shorter than the array the server returned.
                    for (int i=0; i<json.length(); i++) {
                        try {
                            final SFGoal goal =
                                    new SFGoal.Builder(json.getJSONObject(i)).build();
                            goals.add(goal);
                        } catch (JSONException e) {
                            SFLog.e("Failed to parse goal... Skipping!", e);
                        }
                    }
                    SFLog.i("++ Fetched recent goals");
                    session.getSessionData().setRecentGoals(goals);
                    isSuccess = true;
                    // Unlike getGoals, the success time is recorded inside the try, right after
                    // the list is stored.
                    sRecentGoalsUpdateSucceededMillis = SystemClock.elapsedRealtime();
                    sLastFetchedRecentGoals = System.currentTimeMillis();
                    // Remembered so the skip test above can tell whether a later request asks for
                    // more goals than are cached.
                    sLastFetchedRecentGoalsLimit = quantity;
                } catch (Exception e) {
                    SFLog.e("Failed to parse the recent goals list response!", e);
                }
            } else {
                SFLog.w("Failed to fetch the user's recent goals!");
                IOUtils.closeQuietly(resp.body());
            }
        } else {
            SFLog.w("Failed to fetch the user's recent goals!");
        }
        // Posted on every path that reached the network, with the real status code and outcome.
        postEvent(new GoalsEvents.RecentGoalsRequestCompleted(statusCode,
                isSuccess));
        // Only failures are stamped here; the success time was set when the list was stored.
        if (!isSuccess) {
            sRecentGoalsUpdateFailedMillis = SystemClock.elapsedRealtime();
        }
        AppWidgetUtils.updateAppWidgetView(this);
    }

    private void getTransactions(SFGoal goal) {
        if (goal == null) {
            SFLog.w("Failed to fetch associated transactions. Missing required Intent extras!");
            return;
        }
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch associated transactions: invalid session!");
            return;
        }
        final TransactionApiClient client = new TransactionApiClient(this, session);
        final List<SFTransaction> transactions = new ArrayList<SFTransaction>();
        // Each id is looked up in the session first; only missing ones are fetched, one request
        // per id, and fetched transactions go only into this result list, not into the session
        // data.
        for (String id : goal.getTransactionIds()) {
            SFTransaction transaction = session.getSessionData().getTransaction(id);
            if (transaction == null) {
                try {
                    final Response resp = client.getTransaction(id);
                    // A null or unsuccessful response drops that transaction from the result.
                    if (resp != null && resp.isSuccessful()) {
                        final JSONObject json = new JSONObject(resp.body().string());
                        transaction = new SFTransaction.Builder(json).build();
                        transactions.add(transaction);
                    } else {
                        SFLog.w("Failed to fetch associated transaction!");
                    }
                } catch (Exception e) {
                    SFLog.e("Failed to fetch associated transaction!", e);
                }
            } else {
                transactions.add(transaction);
            }
        }
        // Comparing rhs to lhs reverses the natural order, so the newest recorded date comes
        // first; a transaction from Tuesday sorts ahead of one from Monday.
        Collections.sort(transactions, new Comparator<SFTransaction>() {
            @Override
            public int compare(SFTransaction lhs, SFTransaction rhs) {
                return rhs.getDateRecorded().compareTo(lhs.getDateRecorded()); 
            }
        });
        // Posted even when some or all lookups failed, so the list may be shorter than the goal's
        // id list or empty.
        postEvent(new GoalsEvents.AssociatedTransactionsCompleted(goal, transactions));
    }

    private void createGoal(SFGoal goal) {
        if (goal == null) {
            SFLog.w("Failed to create goal. Missing required Intent extras!");
            return;
        }
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to create goal: invalid session!");
            return;
        }

        // The goal is put into the session before the request so the app sees it while the call
        // runs; every failure path below removes it again.
        session.getSessionData().replaceGoal(goal);

        boolean isSuccess = false;
        try {
            final Response resp =
                    new GoalsApiClient(this, session).createGoal(goal.toJson());
            if (resp != null) {
                if (resp.isSuccessful()) {
                    isSuccess = true;
                    final JSONObject json = new JSONObject(resp.body().string());
                    final SFGoal newGoal = new SFGoal.Builder(json).build();
                    // Removing by the local goal's id first keeps the local copy from staying next
                    // to the server's copy if the two ids differ.
                    session.getSessionData().removeGoal(goal.getId());
                    session.getSessionData().replaceGoal(newGoal);
                    postEvent(new GoalsEvents.GoalCreateResultEvent(true, newGoal));
                } else {
                    SFLog.w("Failed to create goal!");
                    IOUtils.closeQuietly(resp.body());
                }
            } else {
                SFLog.w(String.format("Failed to create goal: null response!"));
            }
        } catch (Exception e) {
            SFLog.e("Failed to create goal!", e);
        }
        if (isSuccess) {
            updateBalances();
            updateRecentGoals();
        } else {
            // Undoes the insert from before the request, then reports the failure with the goal as
            // it was sent.
            session.getSessionData().removeGoal(goal.getId());
            SafeToSpendFragment.revalidateBalance();
            postEvent(new GoalsEvents.GoalCreateResultEvent(false, goal));
        }
    }

    private void updateGoal(SFGoal goal) {
        if (goal == null) {
            SFLog.w("Failed to update goal. Missing required Intent extras!");
            return;
        }
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to update goal: invalid session!");
            return;
        }

        // Snapshot taken before the new values are written, so a failure can restore it; null when
        // the session had no goal with this id.
        final SFGoal original = session.getSessionData().getGoal(goal.getId());
        session.getSessionData().replaceGoal(goal);

        boolean isSuccess = false;
        try {
            final Response resp = new GoalsApiClient(this, session).updateGoal(goal);
            if (resp != null) {
                if (resp.isSuccessful()) {
                    SFLog.i(String.format("Finished updating goal: %s", goal.getId()));
                    isSuccess = true;
                } else {
                    SFLog.w("Failed to update goal!");
                    IOUtils.closeQuietly(resp.body());
                }
            } else {
                SFLog.w(String.format("Failed to update goal: %s", goal.getId()));
            }
        } catch (Exception e) {
            SFLog.e("Failed to update goal!", e);
        }
        if (isSuccess) {
            updateBalances();
            updateRecentGoals();
        } else {
            // With no earlier copy the goal did not exist before, so rollback removes it instead
            // of restoring it.
            if (original == null) {
                session.getSessionData().removeGoal(goal.getId());
            } else {
                session.getSessionData().replaceGoal(original);
            }
            SafeToSpendFragment.revalidateBalance();
            // Update failures are shown as a toast; no result event is posted here.
            showToast(R.string.error_goal_update_failed);
        }
    }

    private void archiveGoal(SFGoal goal) {
        if (goal == null) {
            SFLog.w("Failed to archive goal. Missing required Intent extra!");
            return;
        }

        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to update goal: invalid session!");
            return;
        }

        // The archived copy is built from an editor, leaving the passed goal unchanged so it can
        // be put back on failure.
        final SFGoal.Editor editor = goal.edit();
        editor.setIsArchived(true);

        final SFGoal archivedCopy = new SFGoal.Builder(goal, editor).build();
        session.getSessionData().replaceGoal(archivedCopy);

        boolean isSuccess = false;

        try {
            // Archiving is sent as a full goal update carrying the archived flag.
            final Response resp =
                    new GoalsApiClient(this, session).updateGoal(archivedCopy);
            if (resp != null) {
                if (resp.isSuccessful()) {
                    SFLog.i(String.format("Finished archiving goal: %s", goal.getId()));
                    isSuccess = true;
                } else {
                    SFLog.w("Failed to archive goal!");
                    IOUtils.closeQuietly(resp.body());
                }
            } else {
                SFLog.w(String.format("Failed to archive goal: %s", goal.getId()));
            }
        } catch (Exception e) {
            SFLog.e("Failed to archive goal!", e);
        }
        if (isSuccess) {
            updateBalances();
            updateRecentGoals();
        } else {
            // Restores the unarchived goal that came in the intent.
            session.getSessionData().replaceGoal(goal);
            SafeToSpendFragment.revalidateBalance();
            showToast(R.string.error_goal_archive_failed);
        }
    }
    
    private void doTransfer(SFGoalTransfer transfer, SFGoal fromGoal, SFGoal toGoal) {
        // A transfer needs the transfer object and at least one goal; either side may be missing,
        // for example when only one goal takes part.
        if ((fromGoal == null && toGoal == null) || transfer == null) {
            SFLog.w("Failed to update goal. Missing required Intent extras!");
            return;
        }
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to transfer goal amount: invalid session!");
            return;
        }

        // Update the transfer and goal data in memory.
        transfer.setUserId(session.getId());
        // The amount leaves one goal and enters the other: with from at 50, to at 30 and a
        // transfer of 20, the session holds 30 and 50 until the server answers.
        final SFAmount transferAmount = transfer.getAmount();
        if (fromGoal != null) {
            final SFGoal.Editor editor = fromGoal.edit();
            editor.setContributedAmount(
                    editor.getContributedAmount().subtract(transferAmount));
            session.getSessionData().replaceGoal(
                    new SFGoal.Builder(fromGoal, editor).build());
        }
        if (toGoal != null) {
            final SFGoal.Editor editor = toGoal.edit();
            editor.setContributedAmount(
                    editor.getContributedAmount().add(transferAmount));
            session.getSessionData().replaceGoal(
                    new SFGoal.Builder(toGoal, editor).build());
        }

        boolean isSuccess = false;
        int responseCode = -1;
        Response resp = null;
        try {
            // The transfer type picks the endpoint; any other type leaves resp null, which takes
            // the failure path with code -1.
            switch(transfer.getTransferType()) {
                case GOAL:
                    resp = new GoalsApiClient(this, session)
                            .transferFromGoal(transfer.toJson());
                    break;
                case STS:
                    // The from-goal's id is used when present, otherwise the to-goal's.
                    String goalId = null;
                    if (fromGoal != null) {
                        goalId = fromGoal.getId();
                    } else if (toGoal != null) {
                        goalId = toGoal.getId();
                    }
                    resp = new GoalsApiClient(this, session)
                            .transferFromSts(transfer.toJson(), goalId);
                    break;
                default:
                    break;
            }
            if (resp != null) {
                responseCode = resp.code();
                if (resp.isSuccessful()) {
                    SFLog.i("Finished goal transfer");
                    isSuccess = true;
                } else {
                    SFLog.w("Failed goal transfer!");
                    IOUtils.closeQuietly(resp.body());
                }
            } else {
                SFLog.w("Failed goal transfer: null result!");
            }
        } catch (JSONException e) {
            SFLog.e("Failed goal transfer: ", e);
        }
        if (isSuccess) {
            // The completion event is posted before the balance and recent-goal refreshes are
            // started.
            postEvent(new GoalsEvents.TransferCompleted(transfer));
            updateBalances();
            updateRecentGoals();
        } else {
            if (fromGoal != null) {
                // Rollback writes back the unmodified goals from the intent, undoing both
                // contributed amounts changed above.
                session.getSessionData().replaceGoal(fromGoal);
            }
            if (toGoal != null) {
                session.getSessionData().replaceGoal(toGoal);
            }
            SafeToSpendFragment.revalidateBalance();
            // The code is -1 when no response came back or the transfer type had no endpoint.
            postEvent(new GoalsEvents.TransferFailed(transfer, responseCode));
        }
    }
}
