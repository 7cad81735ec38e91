/*
 * Handles deposit-related background requests delivered as Intents. onHandleIntent dispatches on
 * the action string to one handler per action. Each handler looks up the current Session, calls
 * DepositApiClient, and either caches the parsed result in the session data or posts a
 * DepositEvents event. Fetches of counts, velocity limit and maturity are throttled by static
 * last-fetch timestamps, which are set only after a successful parse; shouldIgnoreRateLimit
 * decides per intent whether to bypass that throttle. The per-amount velocity check and the
 * deposit upload are never throttled and report their outcome only through posted events; the
 * upload works on the check deposit already stored in the session and writes it back with its
 * result.
 */
package com.drabelor.service;

import android.content.Intent;
import android.text.TextUtils;

import com.drabelor.R;
import com.drabelor.data.SFCheckDeposit;
import com.drabelor.data.SFDepositCounts;
import com.drabelor.data.SFDepositMaturity;
import com.drabelor.data.SFDepositVelocity;
import com.drabelor.event.DepositEvents;
import com.drabelor.http.DepositApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;
import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DepositManagerIntentService extends AbstractIntentService {
    public static final String ACTION_GET_COUNTS = "com.drabelor.action.GET_COUNTS";
    public static final String ACTION_GET_VELOCITY = "com.drabelor.action.GET_DAILY_VELOCITY";
    public static final String ACTION_GET_VEOLICTY_FOR_AMOUNT = "com.drabelor.action.GET_VELOCITY_FOR_AMOUNT";
    public static final String ACTION_GET_MATURITY = "com.drabelor.action.GET_MATURITY";
    public static final String ACTION_UPLOAD_DEPOSIT = "com.drabelor.action.UPLOAD_DEPOSIT";

    public static final String EXTRA_AMOUNT = "com.drabelor.extra.AMOUNT";

    private static final String TAG = "DepositManagerIntentService";

    /**
     * Wall-clock milliseconds of the last successful fetch of each kind, starting at zero. Being
     * static, they carry over between intents and sessions for as long as the process lives.
     */
    private static long sLastFetchedCounts = 0;
    private static long sLastFetchedVelocity = 0;
    private static long sLastFetchedMaturity = 0;

    public DepositManagerIntentService() {
        super("DepositManagerIntentService");
    }

    /**
     * A null intent is ignored. For any other intent, the bypass flag is computed once up front,
     * even for actions that never use it, and unknown actions are only logged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);
            if (ACTION_GET_COUNTS.equals(action)) {
                getCounts(ignoreRateLimit);
            } else if (ACTION_GET_VELOCITY.equals(action)) {
                getVelocityLimit(ignoreRateLimit);
            } else if (ACTION_GET_VEOLICTY_FOR_AMOUNT.equals(action)) {
                // getParcelableExtra yields null when the sender left EXTRA_AMOUNT out; that null
                // is passed on to the API client as is.
                final SFAmount amount = intent.getParcelableExtra(EXTRA_AMOUNT);
                getVelocityForAmount(amount);
            } else if (ACTION_GET_MATURITY.equals(action)) {
                getMaturity(ignoreRateLimit);
            } else if (ACTION_UPLOAD_DEPOSIT.equals(action)) {
                uploadDeposit();
            } else {
                SFLog.d(String.format(Locale.US, "Failed to handle unknown action %s!", action));
            }
        }
    }

    /**
     * Unlike uploadDeposit, a missing session here is only logged and no event is posted.
     */
    private void getCounts(final boolean ignoreRateLimit) {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to fetch the user's deposit counts: invalid session!");
        } else if (ignoreRateLimit || !isRateLimited(sLastFetchedCounts) || session.getSessionData().getDepositCounts() == null) {
            final Response resp = new DepositApiClient(this, session).getCounts();
            if (resp != null) {
                if (resp.isSuccessful()) {
                    try {
                        final SFDepositCounts depositCounts = new SFDepositCounts.Builder(
                                new JSONObject(resp.body().string())).build();
                        SFLog.i("++ Fetched deposit counts");
                        session.getSessionData().setDepositCounts(depositCounts);
                        // The timestamp is stamped only after the body parsed and was stored, so
                        // failed or unparseable responses leave the throttle open for the next
                        // intent.
                        sLastFetchedCounts = System.currentTimeMillis();
                    } catch (Exception e) {
                        SFLog.e("Failed to parse deposit counts response!", e);
                    }
                } else {
                    SFLog.w("Failed to fetch deposit counts!");
                    // Error responses are closed without reading; on the success path string()
                    // consumes the body instead.
                    IOUtils.closeQuietly(resp.body());
                }
            } else {
                SFLog.w("Failed to fetch deposit counts: null response!");
            }
        } else {
            SFLog.i("-- Skipped fetch of deposit counts due to rate limiting!");
        }
    }

    /**
     * Follows the same flow as getCounts but lacks the empty-cache check, so a new session can be
     * throttled by a fetch made for an earlier one. A missing session is ignored without logging.
     */
    private void getVelocityLimit(final boolean ignoreRateLimit) {
        final Session session = SessionManager.getSession(this);
        if (session != null) {
            if (ignoreRateLimit || !isRateLimited(sLastFetchedVelocity)) {
                final Response resp = new DepositApiClient(this, session).getVelocityLimit();
                if (resp != null) {
                    if (resp.isSuccessful()) {
                        try {
                            final SFDepositVelocity velocity = new SFDepositVelocity.Builder(
                                    new JSONObject(resp.body().string())).build();
                            SFLog.i("++ Fetched deposit velocity");
                            session.getSessionData().setDepositVelocityLimit(velocity);
                            sLastFetchedVelocity = System.currentTimeMillis();
                        } catch (Exception e) {
                            SFLog.e("Failed to parse the deposit velocity response!", e);
                        }
                    } else {
                        SFLog.w("Failed to fetch the deposit velocity limit!");
                        IOUtils.closeQuietly(resp.body());
                    }
                } else {
                    SFLog.w("Failed to fetch the deposit velocity limit!");
                }
            } else {
                SFLog.i("-- Skipped fetch of deposit velocity due to rate limiting!");
            }
        }
    }

    /**
     * Unthrottled validation of a specific amount. With a session, it posts
     * VelocityForAmountRequestCompleted after a parsed 2xx answer and otherwise
     * VelocityForAmountRequestFailed; without a session it posts nothing.
     */
    private void getVelocityForAmount(SFAmount amount) {
        final Session session = SessionManager.getSession(this);
        if (session != null) {
            int responseCode = -1;
            boolean isSuccess = false;
            final DepositApiClient apiClient = new DepositApiClient(this, session);
            final Response resp = apiClient.getVelocityForAmount(amount);
            if (resp != null) {
                if (resp.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(resp.body().string());
                        SFLog.i("Fetched new velocity for amount!");
                        // getBoolean throws if "valid" is missing or not boolean-like, which lands
                        // in the catch and yields the failed event with code -1.
                        final boolean isValid = json.getBoolean("valid");
                        final List<String> errorList = new ArrayList<>();
                        if (!isValid) {
                            // The errors array is read only for an invalid answer. getJSONArray
                            // throws rather than returning null when the key is missing, so an
                            // invalid answer without errors also ends in the failed event, and a
                            // valid answer always carries an empty list.
                            final JSONArray errors = json.getJSONArray("errors");
                            if (errors != null) {
                                for (int i = 0; i < errors.length(); i++) {
                                    errorList.add(errors.getString(i));
                                }
                            }
                        }
                        // Set before posting so the failure check below does not post a second
                        // event for the same request.
                        isSuccess = true;
                        postEvent(new DepositEvents.VelocityForAmountRequestCompleted(isValid, errorList));
                    } catch (Exception e) {
                        SFLog.e("Failed to parse the velocity for amount response!", e);
                    }
                } else {
                    SFLog.w("Failed to fetch a new velocity for amount!");
                    responseCode = resp.code();
                    IOUtils.closeQuietly(resp.body());
                }
            } else {
                SFLog.w("Failed to fetch a new velocity for amount: null result!");
            }
            // responseCode is -1 unless the server answered with an error status.
            if (!isSuccess) {
                postEvent(new DepositEvents.VelocityForAmountRequestFailed(responseCode));
            }
        }
    }

    /**
     * Mirrors getVelocityLimit, with its own timestamp, so maturity and velocity throttles run
     * independently of each other.
     */
    private void getMaturity(final boolean ignoreRateLimit) {
        final Session session = SessionManager.getSession(this);
        if (session != null) {
            if (ignoreRateLimit || !isRateLimited(sLastFetchedMaturity)) {
                final Response resp = new DepositApiClient(this, session).getMaturity();
                if (resp != null) {
                    if (resp.isSuccessful()) {
                        try {
                            final SFDepositMaturity maturity = new SFDepositMaturity.Builder(
                                    new JSONObject(resp.body().string())).build();
                            SFLog.i("++ Fetched deposit maturity");
                            session.getSessionData().setDepositMaturity(maturity);
                            sLastFetchedMaturity = System.currentTimeMillis();
                        } catch (Exception e) {
                            SFLog.e("Failed to parse the deposit maturity response!", e);
                        }
                    } else {
                        SFLog.w("Failed to fetch the deposit maturity status!");
                        IOUtils.closeQuietly(resp.body());
                    }
                } else {
                    SFLog.w("Failed to fetch the deposit maturity status: null result!");
                }
            } else {
                SFLog.i("-- Skipped fetch of deposit maturity due to rate limiting!");
            }
        }
    }

    /**
     * Sends the session's pending check deposit. A missing session or an absent deposit posts
     * UploadError with a fixed resource string. Otherwise every outcome is recorded on the deposit
     * and then reported as UploadCompleted or UploadError according to isUploaded.
     */
    private void uploadDeposit() {
        final Session session = SessionManager.getSession(this);
        if (session == null) {
            SFLog.w("Failed to upload new check deposit, invalid session!");
            postEvent(new DepositEvents.UploadError(getString(R.string.rdc_error_invalid_session)));
        } else {
            final SFCheckDeposit deposit = session.getSessionData().getCheckDeposit();
            // A deposit already marked uploaded is rejected, so the same check is not posted
            // twice.
            if (deposit == null || deposit.isUploaded()) {
                SFLog.w("Failed to upload new check deposit, invalid upload!");
                postEvent(new DepositEvents.UploadError(getString(R.string.rdc_error_invalid_deposit)));
            } else {
                try {
                    final Response resp = new DepositApiClient(this, session).postDeposit(deposit);
                    if (resp != null) {
                        // The body is read once, before the status check, because both branches
                        // parse it and also log the raw text when parsing fails.
                        final String body = resp.body().string();
                        if (resp.isSuccessful()) {
                            SFLog.i("Finished uploading new check deposit!");
                            String message = null;
                            // A 2xx answer counts as uploaded even if the body is not JSON or
                            // lacks "message"; the parse failure only swaps in the default success
                            // text.
                            try {
                                final JSONObject json = new JSONObject(body);
                                message = json.getString("message");
                            } catch (Exception e) {
                                Crashlytics.log(body);
                                SFLog.w("Failed to parse the deposit success message!", e);
                                SFLog.d(body);
                            }
                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.rdc_default_success_message);
                            }
                            deposit.setSuccessMessage(message);
                            deposit.setIsUploaded(true);
                        } else {
                            SFLog.w("Failed to upload new check deposit!");
                            String message = null;
                            try {
                                final JSONObject json = new JSONObject(body);
                                // Error bodies may carry their text under "Message" or "message",
                                // and the capitalised key wins when both exist. A missing key
                                // throws, so the default failure text is used.
                                if (json.has("Message")) {
                                    message = json.getString("Message");
                                } else {
                                    message = json.getString("message");
                                }
                            } catch (Exception e) {
                                Crashlytics.log(body);
                                SFLog.w("Failed to parse the deposit error message!", e);
                                SFLog.d(body);
                            }
                            if (TextUtils.isEmpty(message)) {
                                message = getString(R.string.rdc_default_failure_message);
                            }
                            deposit.setErrorMessage(message);
                            deposit.setIsUploaded(false);
                        }
                    } else {
                        SFLog.e("Failed to upload new check deposit, null result!");
                        // A null response is reported as a network error, distinct from the
                        // serializing error used for exceptions below.
                        deposit.setErrorMessage(getString(R.string.rdc_error_network));
                        deposit.setIsUploaded(false);
                    }
                } catch (Exception e) {
                    SFLog.e("Failed to upload new check deposit!", e);
                    // Any exception from postDeposit or from reading the body is reported with the
                    // serializing error string, and the deposit stays not uploaded.
                    deposit.setErrorMessage(getString(R.string.rdc_error_serializing));
                    deposit.setIsUploaded(false);
                }

                // The deposit is stored back into the session before the event is posted, so the
                // session already holds the outcome when the event goes out.
                session.getSessionData().setCheckDeposit(deposit);
                if (deposit.isUploaded()) {
                    postEvent(new DepositEvents.UploadCompleted(deposit.getAmount(), deposit.getSuccessMessage()));
                } else {
                    postEvent(new DepositEvents.UploadError(deposit.getErrorMessage()));
                }
            }
        }
    }
}
