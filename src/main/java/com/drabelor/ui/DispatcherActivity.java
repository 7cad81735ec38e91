/*
 * Turns an incoming intent's data URI into a launch of an in-app activity, then finishes itself.
 * The target class comes from two static UriPatternMaps: sPatterns holds every supported path, and
 * sPatternsForSynthesizedBackStack maps a few paths to MainActivity. That second map is used only
 * when EXTRA_SYNTHESIZE_TASK_STACK is set. When no pattern matches, LauncherActivity is the
 * target. An analytics event is tracked first if EXTRA_ANALYTICS_TAG is present, and then the
 * target is started either directly or through TaskStackUtils.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.drabelor.ui.card.ManageCardActivity;
import com.drabelor.ui.deposit.DepositAmountActivity;
import com.drabelor.ui.external_accounts.LinkedAccountTransferActivity;
import com.drabelor.ui.goals.GoalCreateActivity;
import com.drabelor.ui.goals.GoalDetailActivity;
import com.drabelor.ui.goals.GoalsListActivity;
import com.drabelor.ui.instant.InstantConfirmActivity;
import com.drabelor.ui.instant.InstantPayActivity;
import com.drabelor.ui.instant.InstantTransferActivity;
import com.drabelor.ui.scheduled.ScheduledActivity;
import com.drabelor.ui.signature.SignatureCaptureWizardActivity;
import com.drabelor.ui.support.SupportArticlesActivity;
import com.drabelor.ui.support.SupportConversationCreationActivity;
import com.drabelor.ui.support.SupportConversationDetailActivity;
import com.drabelor.ui.support.SupportConversationListActivity;
import com.drabelor.ui.tour.MarketingTourActivity;
import com.drabelor.ui.transaction.TransactionDetailActivity;
import com.drabelor.ui.transaction.TransactionListActivity;
import com.drabelor.util.TaskStackUtils;
import com.drabelor.util.UriPatternMap;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

/**
 * Activity that interprets URIs and figures out the most appropriate internal Activity to launch
 * the user to.
 */
public class DispatcherActivity extends Activity {

	/**
	 * Optional extras read from the incoming intent: an event name, a Bundle of string properties
	 * for it, and a flag that selects the synthesized back stack path.
	 */
	public static final String EXTRA_ANALYTICS_TAG = "com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_TAG";
	public static final String EXTRA_ANALYTICS_PROPERTIES = "com.drabelor.ui.DispatcherActivity.extra.ANALYTICS_PROPERTIES";
	public static final String EXTRA_SYNTHESIZE_TASK_STACK = "com.drabelor.ui.DispatcherActivity.extra.SYNTHESIZE_TASK_STACK";

	private static UriPatternMap<Class<? extends Activity>> sPatterns =
		new UriPatternMap<Class<? extends Activity>>();
	private static UriPatternMap<Class<? extends Activity>> sPatternsForSynthesizedBackStack =
		new UriPatternMap<Class<? extends Activity>>();

	static {
		// Several paths share one target, for example /login and /signin both open SignInActivity,
		// and /onboarding and /signup both open MarketingTourActivity.
		sPatterns.put("/atms", AtmFinderActivity.class);
		sPatterns.put("/login", SignInActivity.class);
		sPatterns.put("/signin", SignInActivity.class);
		sPatterns.put("/onboarding", MarketingTourActivity.class);
		sPatterns.put("/signup", MarketingTourActivity.class);
		sPatterns.put("/signature", SignatureCaptureWizardActivity.class);
		sPatterns.put("/settings", SettingsActivity.class);
		sPatterns.put("/scheduled", ScheduledActivity.class);
		sPatterns.put("/transactions", TransactionListActivity.class);
		sPatterns.put("/transactions/.*", TransactionDetailActivity.class);
		sPatterns.put("/payments", MoveMoneyActivity.class);
		sPatterns.put("/contacts", MoveMoneyActivity.class);
		sPatterns.put("/account/card_admin", ManageCardActivity.class);
		sPatterns.put("/deposits", DepositAmountActivity.class);
		sPatterns.put("/linked_accounts", LinkedAccountTransferActivity.class);
		sPatterns.put("/instant", InstantTransferActivity.class);
		sPatterns.put("/instant/pay/.*", InstantPayActivity.class);
		sPatterns.put("/instant/confirm/.*", InstantConfirmActivity.class);
		sPatterns.put("/account/account_numbers", ManageAccountActivity.class);
		sPatterns.put("/goals", GoalsListActivity.class);
		sPatterns.put("/goals/create", GoalCreateActivity.class);
		sPatterns.put("/goals/.*", GoalDetailActivity.class);

		sPatterns.put("/support", SupportConversationListActivity.class);
		sPatterns.put("/support/create", SupportConversationCreationActivity.class);
		sPatterns.put("/support/conversations/.*", SupportConversationDetailActivity.class);
		sPatterns.put("/help", SupportArticlesActivity.class);
		sPatterns.put("/help/.*", SupportArticlesActivity.class);

		// Destinations where we synthesize the back stack to just be homescreen -> destination
		sPatternsForSynthesizedBackStack.put("/transactions", MainActivity.class);
		sPatternsForSynthesizedBackStack.put("/goals", MainActivity.class);
		sPatternsForSynthesizedBackStack.put("/support", MainActivity.class);
		sPatternsForSynthesizedBackStack.put("/payments", MainActivity.class);
		sPatternsForSynthesizedBackStack.put("/contacts", MainActivity.class);
		sPatternsForSynthesizedBackStack.put("/account/card_admin", MainActivity.class);
		sPatternsForSynthesizedBackStack.put("/account/account_numbers", MainActivity.class);
		sPatternsForSynthesizedBackStack.put("/scheduled", MainActivity.class);
	}

	/**
	 * Check if URI should be internally opened as a deep link to the Drabelor app.
	 *
	 * @param uri URI to check.
	 * @return True if the URI can be internally handled, false otherwise.
	 */
	public static boolean shouldOpenUriInternally(Uri uri) {
		// Only sPatterns is consulted, so a URI counts as internal exactly when it has a direct
		// route, whatever the back stack flag.
		return sPatterns.match(uri) != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		Intent intent;

		// First check whether we are synthesizing a stack for this URI. Otherwise, just go
		// directly to the URI.
		boolean synthesizeBackStack = getIntent().getBooleanExtra(
			EXTRA_SYNTHESIZE_TASK_STACK, false);
		// For example, /transactions with the flag set resolves to MainActivity, while without the
		// flag it resolves to TransactionListActivity.
		Class<? extends Activity> targetClass = synthesizeBackStack ? sPatternsForSynthesizedBackStack.match(uri) : null;

		if (targetClass == null) {
			// Otherwise, if the uri cannot match any pattern, load the default activity.
			targetClass = sPatterns.match(uri, LauncherActivity.class);
		}
		intent = new Intent(this, targetClass);

		// The URI is passed on so the target activity, including MainActivity on the synthesized
		// path, can read the original path.
		if (uri != null) {
			intent.setData(uri);
		}

		String tag = getIntent().getStringExtra(EXTRA_ANALYTICS_TAG);

		// A missing or empty tag skips tracking; a missing properties Bundle makes getProperties
		// return null, which is what track receives.
		if (!TextUtils.isEmpty(tag)) {
			Bundle props = getIntent().getBundleExtra(EXTRA_ANALYTICS_PROPERTIES);
			Analytics.with(this).track(tag, getProperties(props));
		}

		if (synthesizeBackStack) {
			TaskStackUtils.startSynthesizedBackStack(getApplicationContext(), intent);
		} else {
			startActivity(intent);
		}
		// Finishing right after the launch keeps the dispatcher out of the back stack on both
		// paths.
		finish();
	}

	@Nullable
	private Properties getProperties(Bundle bundle) {
		if (bundle == null) {
			return null;
		} else {
			Properties properties = new Properties();
			for (String key : bundle.keySet()) {
				properties.put(key, bundle.getString(key));
			}

			return properties;
		}
	}
}
