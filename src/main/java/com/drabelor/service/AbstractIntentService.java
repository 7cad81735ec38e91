/*
 * Base for the app's intent services: subclasses handle intents on IntentService's worker thread,
 * check a per-fetch timestamp with isRateLimited, and report results through local broadcasts,
 * toasts or bus events. Toasts and bus events go through a main-thread Handler created in
 * onCreate, so those helpers work only after onCreate has run. The updateBalances and
 * updateRecentGoals helpers start other services with EXTRA_IGNORE_RATE_LIMIT set, which a
 * receiving service can read back through shouldIgnoreRateLimit.
 */
package com.drabelor.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.drabelor.event.BusProvider;

public abstract class AbstractIntentService extends IntentService {

	/**
	 * Boolean extra; when it is absent shouldIgnoreRateLimit reads it as false, so a plain intent
	 * respects the rate limit.
	 */
	public static final String EXTRA_IGNORE_RATE_LIMIT = "com.drabelor.extra.IGNORE_RATE_LIMIT";

	private static final int SHORT_RATE_LIMIT = 5 * 1000; // 5 seconds

	/**
	 * Bound to the main looper so posted work runs on the UI thread, not on the worker thread that
	 * runs onHandleIntent.
	 */
	private Handler mHandler;

	public AbstractIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
	}

	protected void updateBalances() {
		// The no-argument form sets the bypass extra to true.
		updateBalances(true);
	}

	protected void updateBalances(boolean ignoreRateLimit) {
		Intent serviceIntent;

		serviceIntent = new Intent(this, UserManagerIntentService.class);
		serviceIntent.setAction("com.drabelor.action.GET_BALANCES");
		serviceIntent.putExtra(EXTRA_IGNORE_RATE_LIMIT, ignoreRateLimit);
		startService(serviceIntent);
	}

	protected void updateRecentGoals() {
		updateRecentGoals(true);
	}

	protected void updateRecentGoals(boolean ignoreRateLimit) {
		Intent getRecentGoals = new Intent(this, GoalsManagerIntentService.class);
		getRecentGoals.setAction("com.drabelor.action.GET_RECENT_GOALS");
		getRecentGoals.putExtra(EXTRA_IGNORE_RATE_LIMIT, ignoreRateLimit);
		startService(getRecentGoals);
	}

	protected boolean shouldIgnoreRateLimit(Intent intent) {
		return intent.getBooleanExtra(EXTRA_IGNORE_RATE_LIMIT, false);
	}

	protected boolean isRateLimited(long lastFetch, long rateLimit) {
		// Limited while fewer than rateLimit ms have passed since lastFetch: lastFetch 10000 and
		// now 13000 give 3000 < 5000, so true. A lastFetch of 0 means never fetched and is not
		// limited.
		return (System.currentTimeMillis() - lastFetch) < rateLimit;
	}

	protected boolean isRateLimited(long lastFetch) {
		// Use 5-second rate limit for some data
		return isRateLimited(lastFetch, SHORT_RATE_LIMIT);
	}

	protected void sendLocalBroadcast(String action) {
		sendLocalBroadcast(action, null);
	}

	protected void sendLocalBroadcast(String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}

		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		bm.sendBroadcast(intent);
	}

	protected void showToast(final CharSequence text) {
		// Posted to the main looper so the toast is built on the UI thread rather than on the
		// worker thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showToast(final int resId) {
		String message = getString(resId);
		showToast(message);
	}

	protected void postEvent(final Object event) {
		// Delivered on the main thread in the order posted, since every event and toast shares the
		// one main-looper handler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BusProvider.post(event);
			}
		});
	}
}
