package com.drabelor.service;

import android.content.Intent;

import com.drabelor.SimpleApplication;
import com.drabelor.data.SFClientSettings;
import com.drabelor.http.ClientSettingsApiClient;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

/**
 * An {@link AbstractIntentService} subclass for handling asynchronous fetch
 * client settings task requests in a service on a separate handler thread.
 * Request actions with {@link android.content.Context#startService(android.content.Intent)}.
 * <p/>
 * Use {@link #ACTION_GET_CLIENT_SETTINGS} as the action in an intent to
 * check for and fetch client settings if it is out of date. If the data is
 * successfully retrieved, a {@link #ACTION_CLIENT_SETTINGS_UPDATED} local
 * broadcast is issued instead of posting the event to the bus.
 */
public class ClientSettingsManagerIntentService extends AbstractIntentService {

	private static final String TAG = ClientSettingsManagerIntentService.class.getSimpleName();

	public static final String ACTION_GET_CLIENT_SETTINGS = "com.drabelor.action.GET_CLIENT_SETTINGS";

	/** A local broadcast message address that notifies client settings have been updated. */
	public static final String ACTION_CLIENT_SETTINGS_UPDATED = "com.drabelor.action.CLIENT_SETTINGS_UPDATED";

	// Rate-limiting for updating client settings only once per 15 minutes
	private static final int CLIENT_SETTINGS_RATE_LIMIT = 15 * 60 * 1000; // 15 minutes
	/**
	 * Static, so it is shared by every instance of this service for the life of the process. A
	 * value of 0 means never fetched, so the first request always goes out.
	 */
	private static long sLastFetchedClientSettings = 0;

	public ClientSettingsManagerIntentService() {
		// TAG, the simple class name, also names this service's worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);
			if (ACTION_GET_CLIENT_SETTINGS.equals(action)) {
				getClientSettings(ignoreRateLimit);
			} else {
				SFLog.w(String.format("Failed to handle unknown action %s!", action));
			}
		}
	}

	/**
	 * Fetch the client settings from the server and update the application
	 */
	private void getClientSettings(boolean ignoreRateLimit) {
		// The window is 15 * 60 * 1000 = 900000 ms. A forced request skips it.
		if (!ignoreRateLimit && isRateLimited(sLastFetchedClientSettings, CLIENT_SETTINGS_RATE_LIMIT)) {
			SFLog.i("-- Skipped fetch of client settings due to rate limiting!");
			return;
		}

		ClientSettingsApiClient client = new ClientSettingsApiClient(this);
		Response resp = client.getAndroidSettings();
		// A null response and a non-2xx status share the same branch. No broadcast is sent on
		// failure, so listeners only hear about successes.
		if (resp != null && resp.isSuccessful()) {
			try {
				// Everything from reading the body to stamping the time is in one try. An
				// exception at any step, not only in parsing, is logged as a parse failure and
				// leaves the timestamp unset, so the next request retries.
				JSONObject json = new JSONObject(resp.body().string());
				SFClientSettings settings = new SFClientSettings.Builder(json).build();
				SFLog.i(String.format("Fetched new client settings:\n  %s", settings));

				// Update the client settings in the application
				SimpleApplication.setClientSettings(this, settings);

				// Notify subscribers
				sendLocalBroadcast(ACTION_CLIENT_SETTINGS_UPDATED);

				// Record the time of the update
				sLastFetchedClientSettings = System.currentTimeMillis();
			} catch (Exception e) {
				SFLog.e("Failed to parse the client settings response!", e);
			}
		} else {
			SFLog.w("Failed to fetch client settings!");
		}
	}
}
