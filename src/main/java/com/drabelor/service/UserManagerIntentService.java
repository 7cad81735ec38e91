package com.drabelor.service;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.drabelor.R;
import com.drabelor.app.FaceHelper;
import com.drabelor.appwidget.AppWidgetUtils;
import com.drabelor.data.SFAccountFeature;
import com.drabelor.data.SFAccountPreferences;
import com.drabelor.data.SFAuthTokens;
import com.drabelor.data.SFBalances;
import com.drabelor.data.SFBankAccount;
import com.drabelor.data.SFUser;
import com.drabelor.event.BalanceEvents;
import com.drabelor.event.UserEvents;
import com.drabelor.http.AssetApiClient;
import com.drabelor.http.TransactionApiClient;
import com.drabelor.http.UserApiClient;
import com.drabelor.http.UserAuthenticationApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import hugo.weaving.DebugLog;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link AbstractIntentService} subclass for handling asynchronous user API operations.
 */
public class UserManagerIntentService extends AbstractIntentService
{
	/**
	 * The rate-limit (in milliseconds) for account feature fetches.
	 */
	private static final int GET_ALLOWED_FEATURES_INTERVAL = (int) TimeUnit.SECONDS.toMillis(60 * 3);

	/**
	 * An indicator describing whether the auth tokens are currently being fetched.
	 */
	private static boolean sIsAuthTokensRequestPending;

	/**
	 * The timestamp of the last successful user fetch operation.
	 */
	private static long sLastFetchedUser = 0L;

	/**
	 * The timestamp of the last successful account balance fetch operation.
	 */
	private static long sLastFetchedAccountBalances = 0L;

	/**
	 * The timestamp of the last successful allowed feature fetch operation.
	 */
	private static long sLastFetchedAllowedFeatures = 0L;

	/**
	 * The timestamp of the last successful account preference fetch operation.
	 */
	private static long sLastFetchedAccountPreferences = 0L;

	/**
	 * The timestamp of the last successful balances update operation.
	 */
	private static long sBalancesUpdateSucceededMillis = 0L;

	/**
	 * The timestamp of the last failed balances update operation.
	 */
	private static long sBalancesUpdateFailedMillis = 0L;

	/**
	 * An indicator describing whether a face is currently being uploaded.
	 */
	private static boolean sIsUploadingFace = false;
	
	/**
	 * The action used to fetch auth tokens.
	 */
	public static final String ACTION_GET_AUTH_TOKENS = "com.drabelor.action.GET_AUTH_TOKENS";
	
	/**
	 * The action used to fetch user data.
	 */
	public static final String ACTION_GET_USER = "com.drabelor.action.GET_USER";
	
	/**
	 * The action used to fetch the user's allowed account features.
	 */
	public static final String ACTION_GET_ALLOWED_FEATURES = "com.drabelor.action.GET_ALLOWED_FEATURES";

	/**
	 * The action used to fetch the user's account preferences.
	 */
	public static final String ACTION_GET_ACCOUNT_PREFERENCES = "com.drabelor.action.GET_ACCOUNT_PREFERENCES";
	
	/**
	 * The action used to update the user's account preferences
	 */
	public static final String ACTION_UPDATE_ACCOUNT_PREFERENCES = "com.drabelor.action.UPDATE_ACCOUNT_PREFERENCES";
	
	/**
	 * The action used to fetch the user's bank accounts.
	 */
	public static final String ACTION_GET_BANK_ACCOUNTS = "com.drabelor.action.GET_BANK_ACCOUNTS";
	
	/**
	 * The action used to fetch the user's transaction balances.
	 */
	public static final String ACTION_GET_BALANCES = "com.drabelor.action.GET_BALANCES";

	/**
	 * The action used to send a referral
	 */
	public static final String ACTION_SEND_REFERRAL = "com.drabelor.action.PUT_REFERRAL";

	/**
	 * The action used to delete an auth token.
	 */
	public static final String ACTION_DELETE_AUTH_TOKEN = "com.drabelor.action.DELETE_AUTH_TOKEN";

	/**
	 * The action used to verify a user's credentials.
	 */
	public static final String ACTION_VERIFY_USER = "com.drabelor.action.VERIFY_USER";


	/**
	 * The action used to update the user's face.
	 */
	public static final String ACTION_UPDATE_FACE = "com.drabelor.action.UPDATE_FACE";
	
	/**
	 * Intent extras
	 */
	public static final String EXTRA_USERNAME = "com.drabelor.extra.EXTRA_USERNAME";
	/**
	 * This extra is shared by the auth-token and verify-user actions, as is EXTRA_USERNAME.
	 */
	public static final String EXTRA_PASSPHRASE = "com.drabelor.extra.EXTRA_PASSPHRASE";
	public static final String EXTRA_EMAIL = "com.drabelor.extra.EMAIL";
	/**
	 * This extra is read only by the auth-token deletion action.
	 */
	public static final String EXTRA_AUTH_TOKENS = "com.drabelor.extra.AUTH_TOKENS";
	public static final String EXTRA_ACCOUNT_PREFERENCES = "com.drabelor.extra.ACCOUNT_PREFERENCES";

	
	/**
	 * Constructor.
	 */
	public UserManagerIntentService()
	{
		super("UserManagerService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Check the intent
		if (intent != null)
		{
			// A null action matches none of the constants and ends in the unknown-action log.
			final String action = intent.getAction();

			// Determine whether rate limiting should be ignored
			final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);

			// Handle the requested action
			if (ACTION_GET_AUTH_TOKENS.equals(action))
			{
				final String username = intent.getStringExtra(EXTRA_USERNAME);
				final String password = intent.getStringExtra(EXTRA_PASSPHRASE);
				// Null extras are passed through unchanged to the client.
				getAuthTokens(username, password);
			}
			else if (ACTION_GET_USER.equals(action))
			{
				getUser(ignoreRateLimit);
			}
			else if (ACTION_GET_ALLOWED_FEATURES.equals(action))
			{
				getAllowedFeatures(ignoreRateLimit);
			}
			else if (ACTION_GET_ACCOUNT_PREFERENCES.equals(action))
			{
				getAccountPreferences(ignoreRateLimit);
			}
			else if (ACTION_GET_BANK_ACCOUNTS.equals(action))
			{
				getBankAccounts();
			}
			else if (ACTION_GET_BALANCES.equals(action))
			{
				getBalances(ignoreRateLimit);
			}
			else if (ACTION_SEND_REFERRAL.equals(action))
			{
				final String email = intent.getStringExtra(EXTRA_EMAIL);
				sendReferral(email);
			}
			else if (ACTION_UPDATE_ACCOUNT_PREFERENCES.equals(action))
			{
				final SFAccountPreferences preferences = intent.getParcelableExtra(EXTRA_ACCOUNT_PREFERENCES);
				updateAccountPreferences(preferences);
			}
			else if (ACTION_DELETE_AUTH_TOKEN.equals(action))
			{
				final SFAuthTokens auth = intent.getParcelableExtra(EXTRA_AUTH_TOKENS);
				onDeleteAuthToken(auth);
			}
			else if (ACTION_VERIFY_USER.equals(action))
			{
				final String username = intent.getStringExtra(EXTRA_USERNAME);
				final String passphrase = intent.getStringExtra(EXTRA_PASSPHRASE);
				verifyUserCredentials(username, passphrase);
			}
			else if (ACTION_UPDATE_FACE.equals(action))
			{
				final Uri imageUri = intent.getData();
				updateFace(imageUri);
			}
			else
			{
				// An unknown action is only logged and no event is posted.
				SFLog.w(String.format(Locale.US, "Failed to handle unknown action %s!", action));
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Additional Getters
	///////////////////////////////////////////////////////////////////////////

	/**
	 * @return An indicator describing whether an auth tokens request is pending.
	 */
	public static boolean isAuthTokensRequestPending()
	{
		return sIsAuthTokensRequestPending;
	}

	/**
	 * @return An indicator describing whether a face is currently being uploaded.
	 */
	public static boolean isUploadingFace()
	{
		return sIsUploadingFace;
	}

	/**
	 * @return The last successful balances update operation time.
	 */
	public static long getBalancesUpdateSucceededMillis()
	{
		// Returns a SystemClock.elapsedRealtime() value, or 0 if no fetch has succeeded since the
		// class was loaded.
		return sBalancesUpdateSucceededMillis;
	}

	/**
	 * @return The last failed balances update operation time.
	 */
	public static long getBalancesUpdateFailedMillis()
	{
		// Returns a SystemClock.elapsedRealtime() value, or 0 if no fetch has failed since the
		// class was loaded.
		return sBalancesUpdateFailedMillis;
	}

	///////////////////////////////////////////////////////////////////////////
	// Auth Tokens
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Fetches the user's auth tokens.
	 * @param username The user's username.
	 * @param password The user's login password.
	 */
	private void getAuthTokens(String username, String password)
	{
		// A request arriving while another is pending is dropped with no event, so the caller only
		// hears from the first request.
		if (!sIsAuthTokensRequestPending)
		{
			// Set the pending flag
			sIsAuthTokensRequestPending = true;

			Exception err = null;
			// -1 means no HTTP response was obtained, either because the request could not be
			// serialized or because the client returned null.
			int responseCode = -1;
			boolean isSuccess = false;

			// Fetch the auth tokens
			Response resp = null;
			try
			{
				resp = new UserAuthenticationApiClient(this).getAuthTokens(username, password);
			}
			catch (JSONException e)
			{
				SFLog.e("Failed to serialize auth tokens request!", e);
			}

			if (resp != null)
			{
				responseCode = resp.code();

				// Process the response
				if (resp.isSuccessful())
				{
					try
					{
						final JSONObject json = new JSONObject(resp.body().string());
						final SFAuthTokens auth = new SFAuthTokens.Builder(json).build();
						SFLog.i("Fetched auth tokens!");
						isSuccess = true;

						// Dispatch a success event
						postEvent(new UserEvents.AuthTokensRequestCompletedEvent(auth));
					}
					catch (Exception e)
					{
						SFLog.e("Failed to parse the auth tokens response!", e);
						// err is set only when a successful response fails to parse. An HTTP error
						// leaves err null and carries only the status code.
						err = e;
					}
				}
				else
				{
					SFLog.w("Failed to fetch the auth tokens!");
					IOUtils.closeQuietly(resp.body());
				}
			}
			else
			{
				SFLog.w("Failed to fetch the auth tokens!");
			}

			// Dispatch a failure event
			if (!isSuccess)
			{
				postEvent(new UserEvents.AuthTokensRequestFailedEvent(responseCode, err));
			}

			// The flag is cleared only after the success or failure event has been posted.
			sIsAuthTokensRequestPending = false;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Auth Token Deletion
	///////////////////////////////////////////////////////////////////////////

	@DebugLog
	private void onDeleteAuthToken(SFAuthTokens auth)
	{
		// No event is posted on any outcome. The result of the server-side deletion is only
		// logged.
		if (auth != null && auth.isValid())
		{
			final Response resp = new UserApiClient(this, auth).deleteAuthToken();
			if (resp != null)
			{
				if (resp.isSuccessful())
				{
					SFLog.i("Successfully deleted auth token from server.");
				}
				else
				{
					SFLog.w("Failed to delete auth token from server!");
				}
				IOUtils.closeQuietly(resp.body());
			}
			else
			{
				SFLog.w("Failed to delete auth token from server!");
			}
		}
		else
		{
			SFLog.i("Failed to delete auth token, null or invalid auth!");
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// User Fetch
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Fetches the user's information and updates the local session.
	 */
	private void getUser(boolean ignoreRateLimit)
	{
		final Session session = SessionManager.getSession(this);
		if (session == null)
		{
			SFLog.w("Failed to fetch user: invalid session!");
		}
		else
		{
			// Don't fetch if the user (and account state) was recently fetched. Ignore rate-limiting
			// if forced, or if no user data exists.
			if (ignoreRateLimit || !isRateLimited(sLastFetchedUser) || session.getSessionData().getUser() == null)
			{
				Response resp;
				boolean isSuccess = false;
				int responseCode = -1;

				resp = new UserApiClient(this, session).getUser();
				if (resp != null)
				{
					responseCode = resp.code();
					if (resp.isSuccessful())
					{
						try
						{
							final JSONObject json = new JSONObject(resp.body().string());
							final SFUser user = new SFUser.Builder(json).build();
							// The user is stored before identify() runs and before the auth tokens
							// are rebuilt from it. The tokens are a copy of the current ones with
							// only the account state replaced.
							session.getSessionData().setUser(user);

							// Identify the user
							session.identify();

							// Update the session's auth tokens with the user's account state
							final SFAuthTokens.Builder builder = new SFAuthTokens.Builder(session.getAuthTokens());
							builder.setAccountState(user.getAccountState());
							session.setAuthTokens(builder.build());

							// Update the user's email address
							if (!TextUtils.isEmpty(user.getEmail()))
							{
								session.getSessionPreferences().setEmail(user.getEmail());
							}

							// We're all good
							isSuccess = true;
							// The timestamp advances only on success, so a failed fetch is retried
							// on the next request without waiting out the window.
							sLastFetchedUser = System.currentTimeMillis();
							SFLog.i("++ Fetched user");
						}
						catch (Exception e)
						{
							SFLog.e("Failed to parse user!", e);
						}
					}
					else
					{
						SFLog.w("Failed to fetch user!");
						IOUtils.closeQuietly(resp.body());
					}
				}
				else
				{
					SFLog.w("Failed to fetch user: null response!");
				}

				if (isSuccess)
				{
					// Dispatch a successful request event
					postEvent(new UserEvents.UserRequestCompletedEvent(responseCode));
				}
				else
				{
					// Dispatch an unsuccessful request event
					postEvent(new UserEvents.UserRequestFailedEvent(responseCode));
				}
			}
			else
			{
				SFLog.i("-- Skipped user fetch due to rate limiting!");
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Account Feature Fetch
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Fetches the user's allowed account features.
	 */
	private void getAllowedFeatures(boolean ignoreRateLimit)
	{
		final Session session = SessionManager.getSession(this);
		if (session == null)
		{
			SFLog.w("Failed to fetch account features: invalid session!");
		}
		else
		{
			// Make sure the account features have not already been fetched, unless we're skipping
			// the rate-limited check.
			if (ignoreRateLimit || !isRateLimited(sLastFetchedAllowedFeatures, GET_ALLOWED_FEATURES_INTERVAL))
			{
				boolean isSuccess = false;
				int responseCode = -1;

				final Response resp = new UserApiClient(this, session).getAllowedFeatures();
				if (resp != null)
				{
					responseCode = resp.code();
					if (resp.isSuccessful())
					{
						try
						{
							final JSONObject json = new JSONObject(resp.body().string());
							SFLog.i("++ Fetched account features");
							// JSONObject keys are strings, so the cast below always holds.
							final Map<String, SFAccountFeature> features = new HashMap<>(json.length());
							final Iterator<?> iterator = json.keys();
							while (iterator.hasNext())
							{
								final String key = (String) iterator.next();

								// Each feature is parsed on its own. An entry whose value is not a
								// JSON object is logged and skipped, and the remaining entries are
								// still stored and reported as success.
								try
								{
									final SFAccountFeature.Builder builder = new SFAccountFeature.Builder(json.getJSONObject(key));
									builder.setName(key);
									features.put(key, builder.build());
								}
								catch (JSONException e)
								{
									SFLog.w("Failed to parse account feature!", e);
								}
							}


							isSuccess = true;
							// This replaces the whole feature map, so features missing from this
							// response are dropped.
							session.getSessionData().setAccountFeatures(features);
							sLastFetchedAllowedFeatures = System.currentTimeMillis();
						}
						catch (Exception e)
						{
							SFLog.w("Failed to parse the user's account features!");
						}
					}
					else
					{
						SFLog.w("Failed to fetch the user's account features!");
						IOUtils.closeQuietly(resp.body());
					}
				}
				else
				{
					SFLog.w("Failed to fetch the user's account features!");
				}

				if (isSuccess)
				{
					// Dispatch a successful request event
					postEvent(new UserEvents.AccountFeaturesRequestCompletedEvent(responseCode));
				}
				else
				{
					// Dispatch an unsuccessful request event
					postEvent(new UserEvents.AccountFeaturesRequestFailedEvent(responseCode));
				}
			}
			else
			{
				SFLog.i("-- Skipped fetch of account features due to rate limiting!");
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Account Preferences Fetch
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Handles a user preferences fetch action.
	 */
	private void getAccountPreferences(boolean ignoreRateLimit)
	{
		final Session session = SessionManager.getSession(this);
		if (session == null)
		{
			SFLog.i("Failed to get account preferences: invalid session!");
		}
		else
		{
			// Don't fetch if the user preferences were recently fetched, unless we're
			// forcefully skipping the rate-limit check.
			if (ignoreRateLimit || !isRateLimited(sLastFetchedAccountPreferences))
			{
				// No event is posted on any outcome here. Callers see the result only through the
				// session's stored preferences.
				final Response resp = new UserApiClient(this, session).getAccountPreferences();
				if (resp != null)
				{
					if (resp.isSuccessful())
					{
						SFLog.i("++ Fetched account preferences");
						try
						{
							final JSONObject json = new JSONObject(resp.body().string());
							final SFAccountPreferences preferences = new SFAccountPreferences.Builder(json).build();
							session.getSessionData().setAccountPreferences(preferences);
							sLastFetchedAccountPreferences = System.currentTimeMillis();
						}
						catch (Exception e)
						{
							SFLog.w("Failed to parse the user's account preferences!");
						}
					}
					else
					{
						SFLog.w("Failed to fetch the user's account preferences!");
						IOUtils.closeQuietly(resp.body());
					}
				}
				else
				{
					SFLog.w("Failed to fetch the user's account preferences!");
				}
			}
			else
			{
				SFLog.i("-- Skipped fetch of account preferences due to rate limiting!");
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Account Preferences Update
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Updates the user's account preferences.
	 *
	 * @param preferences The account preferences to update.
	 */
	private void updateAccountPreferences(SFAccountPreferences preferences)
	{
		final Session session = SessionManager.getSession(this);
		if (session == null)
		{
			SFLog.w("Failed to update account preferences: Invalid session!");
		}
		else
		{
			if (preferences != null)
			{
				try
				{
					final Response resp = new UserApiClient(this, session).updateAccountPreferences(preferences);
					if (resp != null)
					{
						if (resp.isSuccessful())
						{
							SFLog.i("Finished updating account preferences");
							// The local copy changes only after the server accepts the update. A
							// toast is shown only for a non-2xx response. A null response or a
							// serialization error is only logged.
							session.getSessionData().setAccountPreferences(preferences);
						}
						else
						{
							SFLog.e("Failed account preferences update!");
							IOUtils.closeQuietly(resp.body());
							showToast(R.string.error_update_account_preferences);
						}
					}
					else
					{
						SFLog.e("Failed account preferences update: null response!");
					}
				}
				catch (JSONException e)
				{
					SFLog.e("Failed account preferences update!", e);
				}
			}
			else
			{
				SFLog.e("Failed account preferences update: null preferences!");
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Bank Account Fetch
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Fetches the user's bank account info.
	 */
	private void getBankAccounts()
	{
		final Session session = SessionManager.getSession(this);
		if (session == null)
		{
			SFLog.w("Failed to fetch bank accounts: Invalid session!");
			postEvent(new UserEvents.BankAccountRequestCompletedEvent(-1));
		}
		else if (session.getSessionData().getBankAccount() == null)
		{
			int statusCode = -1;
			boolean isSuccess = false;
			final Response resp = new UserApiClient(this, session).getBankAccounts();
			if (resp != null)
			{
				statusCode = resp.code();
				if (resp.isSuccessful())
				{
					SFLog.i("++ Fetched bank accounts");
					try
					{
						final JSONArray json = new JSONArray(resp.body().string());
						// Only the first account in the list is kept. An empty list counts as a
						// failure even though the HTTP status was successful, so the failure event
						// carries that status code.
						if (json.length() > 0)
						{
							final SFBankAccount bankAccount = new SFBankAccount.Builder(json.getJSONObject(0)).build();
							session.getSessionData().setBankAccount(bankAccount);
							isSuccess = true;
						}
						else
						{
							SFLog.w("Received an empty bank account list!");
						}
					}
					catch (Exception e)
					{
						SFLog.w("Failed to parse the user's bank account info!");
					}
				}
				else
				{
					SFLog.w("Failed to fetch the user's bank account info!");
					IOUtils.closeQuietly(resp.body());
				}
			}
			else
			{
				SFLog.w("Failed to fetch the user's bank account info!");
			}

			if (isSuccess)
			{
				// Dispatch a successful request event
				postEvent(new UserEvents.BankAccountRequestCompletedEvent(statusCode));
			}
			else
			{
				// Dispatch an unsuccessful request event
				postEvent(new UserEvents.BankAccountRequestFailedEvent(statusCode));

			}
		}
		else
		{
			SFLog.i("-- Skipped fetch of bank accounts, already fetched!");
			// This skip and the missing-session case both post a completed event with -1, so a
			// completed event does not mean a network call was made.
			postEvent(new UserEvents.BankAccountRequestCompletedEvent(-1));
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Transaction Balance Fetch
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Fetches the user's transaction balance info.
	 */
	private void getBalances(boolean ignoreRateLimit)
	{
		final Session session = SessionManager.getSession(this);
		if (session == null)
		{
			SFLog.w("Failed to fetch account balances: Invalid session!");
			// A missing session is reported as a completed request flagged successful, with code
			// -1, and the widget is still refreshed.
			postEvent(new BalanceEvents.BalancesRequestCompleted(-1, true));
			AppWidgetUtils.updateAppWidgetView(this);
		}
		else
		{
			if (ignoreRateLimit || !isRateLimited(sLastFetchedAccountBalances))
			{
				boolean isSuccess = false;
				int responseCode = -1;

				final TransactionApiClient client = new TransactionApiClient(this, session);
				final Response resp = client.getBalances(false);
				if (resp != null)
				{
					responseCode = resp.code();
					if (resp.isSuccessful())
					{
						SFLog.i("++ Fetched account balances");
						try
						{
							final JSONObject json = new JSONObject(resp.body().string());
							final SFBalances balances = new SFBalances.Builder(json).build();
							session.getSessionData().setBalances(balances);

							// Set the update status / suppression timers
							isSuccess = true;
							// The success and failure stamps use SystemClock.elapsedRealtime(),
							// while sLastFetchedAccountBalances uses wall-clock time like the
							// other rate-limit stamps. Callers reading
							// getBalancesUpdateSucceededMillis() or
							// getBalancesUpdateFailedMillis() must compare against
							// elapsedRealtime(), not currentTimeMillis().
							sBalancesUpdateSucceededMillis = SystemClock.elapsedRealtime();
							sLastFetchedAccountBalances = System.currentTimeMillis();
						}
						catch (Exception e)
						{
							SFLog.w("Failed to parse the user's balances!");
						}
					}
					else
					{
						SFLog.w("Failed to fetch the user's account balances!");
						IOUtils.closeQuietly(resp.body());
					}
				}
				else
				{
					SFLog.w("Failed to fetch the user's balances!");
				}

				// Only the stamp for this outcome is updated and the other keeps its old value, so
				// comparing the two stamps shows which happened most recently.
				if (!isSuccess)
				{
					// Update the balance failure timer
					sBalancesUpdateFailedMillis = SystemClock.elapsedRealtime();
				}
				// Regardless of success or failure, we have responded
				postEvent(new BalanceEvents.BalancesRequestCompleted(responseCode, isSuccess));
				AppWidgetUtils.updateAppWidgetView(this);
			}
			else
			{
				SFLog.i("-- Skipped fetch of account balances due to rate limiting!");
				// A rate-limited skip also reports success with code -1 but does not refresh the
				// widget, unlike every other path here.
				postEvent(new BalanceEvents.BalancesRequestCompleted(-1, true));
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Referral
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Sends a referral email to the target recipient.
	 * @param email The email address of the user to send the referral to.
	 */
	private void sendReferral(String email)
	{
		if (!TextUtils.isEmpty(email))
		{
			final Session session = SessionManager.getSession(this);
			if (session == null)
			{
				SFLog.w("Failed to send referral: null session!");
			}
			else
			{
				boolean isSuccess = false;
				int responseCode = -1;
				try
				{
					final Response resp = new UserApiClient(this, session).sendReferral(email);
					if (resp != null)
					{
						responseCode = resp.code();
						if (resp.isSuccessful())
						{
							isSuccess = true;
						}
						else
						{
							SFLog.e("Failed to send referral!");
							IOUtils.closeQuietly(resp.body());
						}
					}
				}
				catch (Exception e)
				{
					SFLog.e("Failed to send referral!", e);
				}

				if (isSuccess)
				{
					postEvent(new UserEvents.ReferralSent(email));
				}
				else
				{
					postEvent(new UserEvents.ReferralFailed(email, responseCode));
				}
			}
		}
		else
		{
			// An empty or missing email throws instead of posting ReferralFailed, so no referral
			// event reaches listeners in that case.
			throw new IllegalArgumentException("Failed to include required Intent extras!");
		}
	}
	///////////////////////////////////////////////////////////////////////////
	// Credential Verification
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Verifies the target user credentials.
	 *
	 * @param username The user's username.
	 * @param passphrase The user's passphrase.
	 */
	private void verifyUserCredentials(String username, String passphrase)
	{
		final Session session = SessionManager.getSession(this);
		if (session == null)
		{
			SFLog.w("Failed to verify user credentials: Invalid session!");
		}
		else
		{
			Response resp = null;
			try
			{
				resp = new UserApiClient(this, session).verifyUser(username, passphrase);
			}
			catch (JSONException e)
			{
				SFLog.w("Failed to serialize the username / passphrase request!");
			}

			int responseCode = -1;
			boolean isSuccess = false;
			if (resp != null)
			{
				responseCode = resp.code();
				if (resp.isSuccessful())
				{
					SFLog.i("Successfully verified the username/passphrase.");
					// On success two events go out in this order: the credentials themselves, then
					// the completed event.
					postEvent(new UserEvents.UserVerifyEvent(username, passphrase));
					isSuccess = true;
				}
				else
				{
					SFLog.w("Failed to verify the username/passphrase!");
					IOUtils.closeQuietly(resp.body());
				}
			}
			else
			{
				SFLog.w("Failed to verify the username/passphrase: null resp!");
			}

			// Dispatch the appropriate event.
			if (isSuccess)
			{
				postEvent(new UserEvents.UserVerifyRequestCompletedEvent(responseCode));
			}
			else
			{
				postEvent(new UserEvents.UserVerifyRequestFailedEvent(responseCode));
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Face Update
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Updates the user's face and notifies upon completion.
	 *
	 * @param imageUri The storage URI of the face image to upload.
	 */
	private void updateFace(Uri imageUri)
	{
		final Session session = SessionManager.getSession(this);
		if (session == null)
		{
			SFLog.w("Failed to update face: Invalid session!");
		}
		else
		{
			// Create an input stream with the provided file URI
			final InputStream in;
			try
			{
				in = getContentResolver().openInputStream(imageUri);
			}
			catch (FileNotFoundException e)
			{
				SFLog.e("Failed to update face: file not found!", e);
				return;
			}

			int statusCode = -1;
			boolean success = false;

			// Execute the face update
			sIsUploadingFace = true;
			Response resp = new AssetApiClient(this, session).updateFace(in);
			if (resp != null)
			{
				statusCode = resp.code();

				// Check the status
				if (resp.isSuccessful())
				{
					success = true;
				}
				else
				{
					SFLog.w("Failed to update face!");
				}
				IOUtils.closeQuietly(resp.body());
			}
			else
			{
				SFLog.w("Failed to update face: null resp!");
			}
			// The flag is cleared before the completion or failure event is posted.
			sIsUploadingFace = false;

			if (success)
			{
				// Clear the cached user face
				FaceHelper.getInstance(this).clearUserFace(session.getSessionData().getUser());
				postEvent(new UserEvents.FaceUpdateCompleted());
			}
			else
			{
				postEvent(new UserEvents.FaceUpdateFailed(statusCode));
			}
		}
	}
}
