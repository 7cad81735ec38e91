/*
 * Fetches the session's primary balance on the worker thread and stores the parsed result in the
 * session data; no event or broadcast reports the outcome. The fetch is skipped when there is no
 * session, or when the last successful fetch was under five seconds ago and the intent does not
 * set EXTRA_IGNORE_RATE_LIMIT. Only a successful parse updates the timestamp, so a failed fetch
 * may be retried at once.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.data.SFAccountBalance;
import com.drabelor.http.AccountingApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * An {@link AbstractIntentService} subclass for handling asynchronous
 * accounting management actions. Request actions with
 * {@link android.content.Context#startService(android.content.Intent)}.
 */
public class AccountingManagerIntentService extends AbstractIntentService {

	public static final String ACTION_GET_PRIMARY_BALANCE = "com.drabelor.action.GET_PRIMARY_BALANCE";

	// Rate-limiting for updating the primary balance
	private static long sLastFetchedPrimaryBalance = 0;

	public AccountingManagerIntentService() {
		super("AccountingManagerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			if (ACTION_GET_PRIMARY_BALANCE.equals(intent.getAction())) {
				boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);
				getPrimaryBalance(ignoreRateLimit);
			} else {
				SFLog.w(String.format(Locale.US, "Failed to handle unknown action %s!", intent.getAction()));
			}
		}
	}

	/**
	 * Fetch the user's session primary balance
	 */
	private void getPrimaryBalance(boolean ignoreRateLimit) {
		Session session = SessionManager.getSession(this);
		if (session == null) {
			SFLog.w("Failed to fetch primary balance: Invalid session!");
			return;
		}

		if (!ignoreRateLimit && isRateLimited(sLastFetchedPrimaryBalance)) {
			SFLog.i("-- Skipped fetch of primary balance due to rate limiting!");
			return;
		}

		AccountingApiClient client = new AccountingApiClient(this, session);

		Response resp = client.getPrimaryBalance();
		if (resp != null) {
			if (resp.isSuccessful()) {
				SFLog.i("++ Fetched primary balance");
				try {
					// string() reads and closes the body; in the failing branch below the body is
					// never read, so it is closed explicitly instead.
					JSONObject json = new JSONObject(resp.body().string());
					SFAccountBalance balance = new SFAccountBalance.Builder(json).build();
					session.getSessionData().setPrimaryBalance(balance);

					// Set last, after the session holds the new balance, so a parse failure leaves
					// the old timestamp in place.
					sLastFetchedPrimaryBalance = System.currentTimeMillis();
				} catch (Exception e) {
					SFLog.w("Failed to parse the primary balance!");
				}
			} else {
				SFLog.w("Failed to fetch the primary balance!");
				IOUtils.closeQuietly(resp.body());
			}
		} else {
			SFLog.w("Failed to fetch the primary balance!");
		}
	}
}
