/*
 * Handles linked-account and linked-account-transfer requests that arrive as Intents:
 * onHandleIntent reads the action and its parcelable extras, then calls one handler per action.
 * Each handler gets the current Session, sends one request through TransferApiClient, copies the
 * result into the session data, and reports most outcomes by posting an event. Account update and
 * delete, and transfer update and delete, change the session data before the request and put the
 * earlier state back if it fails, so anything reading session data sees the change at once. The
 * list fetch is throttled by a static timestamp that all instances share.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.R;
import com.drabelor.data.SFLinkedAccount;
import com.drabelor.data.SFLinkedAccountTransfer;
import com.drabelor.event.LinkedAccountEvents;
import com.drabelor.http.SFLinkedAccountListResponse;
import com.drabelor.http.TransferApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request builds its own TransferApiClient, and the only state kept between calls is the
 * static fetch timestamp; everything else lives in the Session's data.
 */
public class LinkedAccountManagerIntentService extends AbstractIntentService {

    private static final String TAG = LinkedAccountManagerIntentService.class.getSimpleName();

    public static final String ACTION_GET_LINKED_ACCOUNTS = "com.drabelor.action.GET_LINKED_ACCOUNTS";
    public static final String ACTION_CREATE_LINKED_ACCOUNT = "com.drabelor.action.CREATE_LINKED_ACCOUNT";
    public static final String ACTION_CONFIRM_LINKED_ACCOUNT = "com.drabelor.action.CONFIRM_LINKED_ACCOUNT";
    public static final String ACTION_UPDATE_LINKED_ACCOUNT = "com.drabelor.action.UPDATE_LINKED_ACCOUNT";
    public static final String ACTION_DELETE_LINKED_ACCOUNT = "com.drabelor.action.DELETE_LINKED_ACCOUNT";
    public static final String ACTION_CREATE_TRANSFER = "com.banksimplke.action.CREATE_LINKED_ACCOUNT_TRANSFER";
    public static final String ACTION_UPDATE_TRANSFER = "com.banksimplke.action.UPDATE_LINKED_ACCOUNT_TRANSFER";
    public static final String ACTION_DELETE_TRANSFER = "com.drabelor.action.DELETE_LINKED_ACCOUNT_TRANSFER";

    public static final String EXTRA_LINKED_ACCOUNT = "com.drabelor.extra.EXTRA_LINKED_ACCOUNT";
    public static final String EXTRA_TRANSFER = "com.drabelor.extra.LINKED_ACCOUNT_TRANSFER";
    public static final String EXTRA_DEPOSIT_ONE = "com.drabelor.extra.DEPOSIT_ONE";
    public static final String EXTRA_DEPOSIT_TWO = "com.drabelor.extra.DEPOSIT_TWO";

    /**
     * Wall-clock milliseconds of the last fetch that was parsed and stored. It starts at 0,
     * meaning no fetch yet, and is passed to isRateLimited to decide whether a new fetch may be
     * skipped.
     */
    private static long sLastFetchedLinkedAccounts = 0;

    public LinkedAccountManagerIntentService() {
        super("LinkedAccountManagerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // The flag is read for every action, but only the get-accounts branch uses it.
        final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);

        if (ACTION_GET_LINKED_ACCOUNTS.equals(action)) {
            getLinkedAccounts(ignoreRateLimit);
            return;
        }

        else if (ACTION_CREATE_LINKED_ACCOUNT.equals(action)) {
            // getParcelableExtra returns null when the extra is missing. The account handlers
            // throw on null, while the transfer handlers log and return.
            SFLinkedAccount account = intent.getParcelableExtra(EXTRA_LINKED_ACCOUNT);
            createLinkedAccount(account);
            return;
        }

        else if (ACTION_CONFIRM_LINKED_ACCOUNT.equals(action)) {
            SFLinkedAccount account = intent.getParcelableExtra(EXTRA_LINKED_ACCOUNT);
            // Confirmation needs both deposit amounts; if either is missing, confirmLinkedAccount
            // throws before any request is sent.
            SFAmount depositOne = intent.getParcelableExtra(EXTRA_DEPOSIT_ONE);
            SFAmount depositTwo = intent.getParcelableExtra(EXTRA_DEPOSIT_TWO);
            confirmLinkedAccount(account, depositOne, depositTwo);
            return;
        }

        else if (ACTION_UPDATE_LINKED_ACCOUNT.equals(action)) {
            SFLinkedAccount account = intent.getParcelableExtra(EXTRA_LINKED_ACCOUNT);
            updateLinkedAccount(account);
            return;
        }

        else if (ACTION_DELETE_LINKED_ACCOUNT.equals(action)) {
            SFLinkedAccount account = intent.getParcelableExtra(EXTRA_LINKED_ACCOUNT);
            deleteLinkedAccount(account);
            return;
        }

        else if (ACTION_CREATE_TRANSFER.equals(action)) {
            SFLinkedAccountTransfer transfer = intent.getParcelableExtra(EXTRA_TRANSFER);
            createTransfer(transfer);
            return;
        }

        else if (ACTION_UPDATE_TRANSFER.equals(action)) {
            SFLinkedAccountTransfer transfer = intent.getParcelableExtra(EXTRA_TRANSFER);
            updateTransfer(transfer);
            return;
        }

        else if (ACTION_DELETE_TRANSFER.equals(action)) {
            SFLinkedAccountTransfer transfer = intent.getParcelableExtra(EXTRA_TRANSFER);
            deleteTransfer(transfer);
            return;
        }
        else {
            // A null or unrecognised action only logs a warning, and no event is posted, so no
            // listener hears about it.
            SFLog.w(String.format(Locale.US, "Failed to handle unknown action %s", action));
        }
    }

    /**
     * Get linked accounts.
     */
    private void getLinkedAccounts(boolean ignoreRateLimit) {
        // A null session ends the fetch silently, with no event, unlike the skipped and failed
        // paths below.
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Failed to get linked accounts: invalid session!");
            return;
        }

        boolean success = false;
        Response resp = null;
        // -1 stands for no HTTP response. It stays -1 on the rate-limited path and when the client
        // returns null.
        int errorCode = -1;

        // The fetch is skipped only when all three hold: not forced, still inside the rate-limit
        // window, and the session already holds at least one account. An empty cached list
        // therefore always fetches again, even inside the window.
        if (!ignoreRateLimit && isRateLimited(sLastFetchedLinkedAccounts) && !session.getSessionData().getLinkedAccounts().isEmpty()) {
            SFLog.i("-- Skipped fetch of linked accounts due to rate limiting!");
            // The skip posts the complete event with code -1, so listeners treat the cached list
            // as current.
            postEvent(new LinkedAccountEvents.LinkedAccountListRequestCompleteEvent(errorCode));
            return;
        }

        TransferApiClient request = new TransferApiClient(this, session);
        resp = request.getLinkedAccounts();

        if (resp != null) {
            errorCode = resp.code();
            if (resp.isSuccessful()) {
                try {
                    // Reading the body as a string consumes it. Any parse or storage exception
                    // lands in the catch below, leaving success false, so the failed event then
                    // carries the HTTP code, for example 200.
                    SFLinkedAccountListResponse response = SFLinkedAccountListResponse.fromJson(new JSONObject(resp.body().string()));
                    SFLog.i("++ Fetched linked accounts");

                    // Accounts, transfers and scheduled transfers are replaced together, and then
                    // both schedule lists, all from the same response.
                    session.getSessionData().setLinkedAccounts(response.getLinkedAccounts(), response.getLinkedAccountTransfers(), response.getScheduledAccountTransfers());
                    session.getSessionData().setTransferSchedules(response.getInboundSchedules(), response.getOutboundSchedules());
                    success = true;
                    // The timestamp moves only after parsing and storing succeed, so a failed
                    // fetch does not start a new throttle window.
                    sLastFetchedLinkedAccounts = System.currentTimeMillis();
                }
                catch (Exception e) {
                    SFLog.e("Failed to parse the linked account list response!", e);
                }
            }
            else {
                SFLog.w("Failed to get linked accounts!");
                // The failure body is closed here because it is never read; the success path
                // consumes its body through string().
                IOUtils.closeQuietly(resp.body());
            }
        }
        else {
            SFLog.w("Failed to get linked accounts!");
        }

        if (success) {
            postEvent(new LinkedAccountEvents.LinkedAccountListRequestCompleteEvent(errorCode));
        }
        else {
            postEvent(new LinkedAccountEvents.LinkedAccountListRequestFailedEvent(errorCode));
        }
    }

    /**
     * Create a new linked account.
     *
     * @param account the linked account to create
     */
    private void createLinkedAccount(SFLinkedAccount account) {

        // The throw comes before the session check, so a missing extra fails even with no session,
        // and the exception leaves onHandleIntent.
        if (account == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        }

        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Failed to create linked account: null/locked session!");
            return;
        }

        boolean success = false;
        int errorCode = -1;
        try {
            TransferApiClient request = new TransferApiClient(this, session);
            Response resp = request.createLinkedAccount(account);
            if (resp != null) {
                errorCode = resp.code();
                if (resp.isSuccessful()) {
                    JSONObject object = new JSONObject(resp.body().string());
                    // The stored account is built from the server's JSON reply rather than from
                    // the submitted object, so any fields the server fills in reach the session
                    // data.
                    SFLinkedAccount newAccount = new SFLinkedAccount.Builder(object).build();
                    session.getSessionData().replaceLinkedAccount(newAccount);
                    success = true;
                }
                else {
                    SFLog.w("Failed to create linked account!");
                    IOUtils.closeQuietly(resp.body());
                }
            }
        }
        catch (Exception e) {
            SFLog.e("Failed to create linked account!", e);
        }
        if (success) {
            // Both events carry the account as submitted, not the parsed newAccount.
            postEvent(new LinkedAccountEvents.AccountCreateCompleted(account));
        }
        else {
            postEvent(new LinkedAccountEvents.AccountCreateFailed(account, errorCode));
        }
    }

    /**
     * Confirm a linked account.
     *
     * @param account The bank account to confirm.
     */
    private void confirmLinkedAccount(SFLinkedAccount account, SFAmount depositOne, SFAmount depositTwo) {
        if (account == null || depositOne == null || depositTwo == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        }

        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Failed to confirm linked account: null/locked session!");
            return;
        }

        boolean success = false;
        int errorCode = -1;
        SFLinkedAccount confirmed = null;
        try {
            TransferApiClient request = new TransferApiClient(this, session);
            Response resp = request.confirmLinkedAccount(account, depositOne, depositTwo);

            if (resp != null) {
                errorCode = resp.code();
                if (resp.isSuccessful()) {
                    // The confirmed copy comes from the local account with only its status set to
                    // CONFIRMED; the response body is not parsed.
                    SFLinkedAccount.Builder builder = new SFLinkedAccount.Builder(account);
                    builder.setStatus(SFLinkedAccount.Status.CONFIRMED);
                    confirmed = builder.build();

                    // We successfully confirmed the linked account!
                    session.getSessionData().replaceLinkedAccount(confirmed);
                    success = true;
                    SFLog.i("Successfully confirmed linked account!");
                }
                else {
                    SFLog.w("Failed to confirm linked account!");
                    IOUtils.closeQuietly(resp.body());
                }
            }
            else {
                SFLog.w("Failed to confirm linked account: null resp!");
            }
        }
        catch (JSONException e) {
            SFLog.e("Failed to confirm linked account!", e);
        }
        if (success) {
            postEvent(new LinkedAccountEvents.AccountConfirmCompleted(confirmed));
        }
        else {
            // On failure the event carries the original account; confirmed stays null unless the
            // request succeeded.
            postEvent(new LinkedAccountEvents.AccountConfirmFailed(account, errorCode));
        }
    }

    /**
     * Update a linked account.
     *
     * @param linkedAccount the linked account to update
     */
    private void updateLinkedAccount(SFLinkedAccount linkedAccount) {

        if (linkedAccount == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        }
        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Failed to update linked account: null/locked session!");
            return;
        }

        // The stored version is captured before the change below so it can be put back if the
        // request fails.
        SFLinkedAccount oldLinkedAccount = session.getSessionData().getLinkedAccount(linkedAccount.getId());

        // The change is applied before the request, so session data shows the new values while the
        // call is in flight.
        session.getSessionData().replaceLinkedAccount(linkedAccount);
        boolean success = false;
        int errorCode = -1;
        try {
            TransferApiClient request = new TransferApiClient(this, session);
            Response resp = request.updateLinkedAccount(linkedAccount);

            if (resp != null) {
                errorCode = resp.code();
                if (resp.isSuccessful()) {
                    success = true;
                }
                else {
                    // The message is logged as written; no code or body is formatted into it.
                    SFLog.w("Failed to update linked account! Error %d: %s");
                    IOUtils.closeQuietly(resp.body());
                }
            }
            else {
                SFLog.w("Failed to update linked account: null resp!");
            }
        }
        catch (JSONException e) {
            SFLog.e("Failed to update linked account!", e);
        }
        if (success) {
            postEvent(new LinkedAccountEvents.AccountUpdateCompleted(linkedAccount));
        }
        else {
            // Rolls back to the version captured above whenever success is false: a null response,
            // a non-2xx code or a JSONException.
            session.getSessionData().replaceLinkedAccount(oldLinkedAccount);
            postEvent(new LinkedAccountEvents.AccountUpdateFailed(linkedAccount, errorCode));
        }
    }

    /**
     * Delete a linked account.
     *
     * @param linkedAccount the linked account to delete
     */
    private void deleteLinkedAccount(SFLinkedAccount linkedAccount) {
        if (linkedAccount == null) {
            throw new IllegalArgumentException("Failed to include required Intent extras!");
        }
        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Failed to delete linked account: invalid session!");
            return;
        }

        // Removed before the request, so the account disappears from session data immediately; the
        // failure branch adds the same object back.
        session.getSessionData().removeLinkedAccount(linkedAccount);
        TransferApiClient request = new TransferApiClient(this, session);
        Response resp = request.deleteLinkedAccount(linkedAccount);
        if (resp != null && resp.isSuccessful()) {
            // The action and extra are written as literal strings here and must match what
            // UserManagerIntentService reads. IGNORE_RATE_LIMIT forces the balance refresh to run
            // right away.
            Intent intent = new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_BALANCES");
            intent.putExtra("com.drabelor.extra.IGNORE_RATE_LIMIT", true);
            startService(intent);
            SFLog.d("Successfully deleted linked account!");
            postEvent(new LinkedAccountEvents.AccountDeleteCompleted(linkedAccount));
        }
        else {
            SFLog.w("Failed to delete linked account!");
            session.getSessionData().replaceLinkedAccount(linkedAccount);
            // -1 is reported when there was no response at all; otherwise the HTTP status is used.
            postEvent(new LinkedAccountEvents.AccountDeleteFailed(linkedAccount, resp == null ? -1 : resp.code()));
        }
    }

    /**
     * Create a new Linked account transfer
     * @param transfer to create
     */
    private void createTransfer(SFLinkedAccountTransfer transfer){
        // The transfer handlers check the session before the null transfer, and a missing transfer
        // only logs and returns instead of throwing.
        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Failed to create transfer: invalid session!");
            return;
        }

        if (transfer == null) {
            SFLog.w("Failed to create null transfer!");
            return;
        }

        int errorCode = -1;
        boolean success = false;
        try {
            TransferApiClient request = new TransferApiClient(this, session);
            Response resp = request.createLinkedAccountTransfer(transfer);
            if (resp != null) {
                errorCode = resp.code();
                if (resp.isSuccessful()){
                    try {
                        // The inner catch handles a malformed JSON reply on its own; the outer
                        // catch covers any other exception, such as failing to read the body.
                        SFLinkedAccountTransfer newTransfer = new SFLinkedAccountTransfer.Builder(new JSONObject(resp.body().string())).build();
                        SFLog.i("Successfully scheduled a new linked account transfer!");
                        // The server's parsed transfer is stored, while the events below carry the
                        // submitted transfer.
                        session.getSessionData().replaceLinkedAccountTransfer(newTransfer);
                        success = true;
                    }
                    catch (JSONException e) {
                        SFLog.w("Failed to parse the new transfer response!", e);
                    }
                }
                else {
                    SFLog.w("Failed to schedule new linked account transfer!");
                    IOUtils.closeQuietly(resp.body());
                }
            }
            else {
                SFLog.w("Failed to schedule new linked account transfer: null resp!");
            }
        }
        catch (Exception e) {
            SFLog.w("Failed to schedule new linked account transfer!", e);
        }
        if (success) {
            postEvent(new LinkedAccountEvents.TransferCompleted(transfer));
            // This balance refresh sets no IGNORE_RATE_LIMIT extra, unlike the two delete paths,
            // so whether it runs is left to UserManagerIntentService's normal handling.
            Intent intent = new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_BALANCES");
            startService(intent);
        } else {
            postEvent(new LinkedAccountEvents.TransferFailed(transfer, errorCode));
        }
    }

    private void updateTransfer(SFLinkedAccountTransfer transfer){
        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Failed to update transfer: invalid session!");
            return;
        }

        if (transfer == null) {
            SFLog.w("Failed to update null transfer!");
            return;
        }

        // The stored transfer is captured by id before the change below, for rollback on failure.
        SFLinkedAccountTransfer originalTransfer = session.getSessionData().getLinkedAccountTransfer(transfer.getId());
        // The change is applied before the request, the same way as updateLinkedAccount.
        session.getSessionData().replaceLinkedAccountTransfer(transfer);
        int errorCode = -1;
        boolean success = false;
        try {
            TransferApiClient request = new TransferApiClient(this, session);
            Response resp = request.updateLinkedAccountTransfer(transfer);
            if (resp != null) {
                errorCode = resp.code();
                if (resp.isSuccessful()){
                    SFLog.d("Successfully updated linked account transfer!");
                    success = true;
                }
                else {
                    SFLog.w("Failed to update linked account transfer!");
                    IOUtils.closeQuietly(resp.body());
                }
            }
            else {
                SFLog.w("Failed to update linked account transfer: null resp!");
            }
        } catch (JSONException e) {
            SFLog.w("Failed to update linked account transfer!", e);
        }
        if (success) {
            postEvent(new LinkedAccountEvents.TransferUpdateCompleted(transfer));
        } else {
            // Puts back the transfer captured before the change when the request fails or throws a
            // JSONException.
            session.getSessionData().replaceLinkedAccountTransfer(originalTransfer);
            postEvent(new LinkedAccountEvents.TransferUpdateFailed(transfer, errorCode));
        }
    }

    private void deleteTransfer(SFLinkedAccountTransfer transfer){
        Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.i("Failed to delete transfer: invalid session!");
            return;
        }

        if (transfer == null) {
            SFLog.w("Failed to delete null transfer!");
            return;
        }

        // Removed from session data before the request, with the same pattern as
        // deleteLinkedAccount. Neither outcome posts an event, and failure is shown to the user as
        // a toast instead.
        session.getSessionData().removeLinkedAccountTransfer(transfer);
        TransferApiClient request = new TransferApiClient(this, session);
        Response rep = request.deleteLinkedAccountTransfer(transfer);
        // Success is judged only by a non-null, successful response; the body is not read.
        if (rep != null && rep.isSuccessful()) {
            Intent intent = new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_BALANCES");
            intent.putExtra("com.drabelor.extra.IGNORE_RATE_LIMIT", true);
            startService(intent);
            SFLog.d("Successfully deleted linked account transfer!");
        }
        else {
            SFLog.w("Failed to delete linked account transfer!");
            showToast(R.string.error_transfer_delete_failed);
            // Restores the same transfer object that was removed above.
            session.getSessionData().replaceLinkedAccountTransfer(transfer);
        }
    }
}
