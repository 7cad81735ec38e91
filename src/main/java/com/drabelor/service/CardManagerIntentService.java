/*
 * Runs card operations for the "primary" account on the worker thread: listing cards, activating,
 * blocking, unblocking and resetting a PIN. Each operation needs a session and returns silently,
 * with no event, when there is none. Listing stores the cards in the session data keyed by card ID
 * and is rate limited to one fetch per five seconds unless EXTRA_IGNORE_RATE_LIMIT is set;
 * activation, block and unblock refresh the list with getCards(true) on success before posting
 * their own completed event, so subscribers see the new cards first. Once a request is attempted,
 * each operation posts an outcome event carrying the HTTP status, or -1 when no response came
 * back.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.data.SFCard;
import com.drabelor.data.SFCardActivationRequest;
import com.drabelor.data.SFCardSetPinRequest;
import com.drabelor.event.CardEvents;
import com.drabelor.http.CardApiClient;
import com.drabelor.session.Session;
import com.drabelor.session.SessionManager;
import com.drabelor.util.SFLog;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link AbstractIntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread. Request actions with
 * {@link android.content.Context#startService(android.content.Intent)}.
 * <p/>
 * Use {@link #EXTRA_CARD_PIN_REQUEST}, and {@link #EXTRA_CARD_ACTIVATION}
 * to pass the card PIN reset, and activation requests, respectively.
 */
public class CardManagerIntentService extends AbstractIntentService {

	public static final String ACTION_GET_CARDS = "com.drabelor.action.GET_CARDS";
	public static final String ACTION_ACTIVATE_CARD = "com.drabelor.action.ACTIVATE_CARD";
	public static final String ACTION_BLOCK_CARD = "com.drabelor.action.BLOCK_CARD";
	public static final String ACTION_UNBLOCK_CARD = "com.drabelor.action.UNBLOCK_CARD";
	public static final String ACTION_RESET_PIN = "com.drabelor.action.RESET_PIN";

	public static final String EXTRA_CARD_ACTIVATION = "com.drabelor.extra.CARD_ACTIVATION";
	public static final String EXTRA_CARD_PIN_REQUEST = "com.drabelor.extra.CARD_PIN_REQUEST";
	public static final String EXTRA_CARD_ID = "com.drabelor.extra.CARD_ID";

	/**
	 * Account value passed to every CardApiClient call.
	 */
	private static final String PRIMARY_ACCOUNT = "primary";

	// Rate-limiting for updating cards
	private static long sLastFetchedCards = 0;

	public CardManagerIntentService() {
		super("CardManagerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Read for every action but used only by getCards; the other actions always reach the
			// server.
			final boolean ignoreRateLimit = shouldIgnoreRateLimit(intent);
			// Unknown actions fall through every branch and are ignored without a log entry.
			if (ACTION_GET_CARDS.equals(action)) {
				getCards(ignoreRateLimit);
			} else if (ACTION_ACTIVATE_CARD.equals(action)) {
				final SFCardActivationRequest activation = intent.getParcelableExtra(EXTRA_CARD_ACTIVATION);
				activateCard(activation);
			} else if (ACTION_BLOCK_CARD.equals(action)) {
				String cardId = intent.getStringExtra(EXTRA_CARD_ID);
				// May be null when the extra is missing; it is passed on to the client unchecked.
				blockCard(cardId);
			} else if (ACTION_UNBLOCK_CARD.equals(action)) {
				String cardId = intent.getStringExtra(EXTRA_CARD_ID);
				unblockCard(cardId);
			} else if (ACTION_RESET_PIN.equals(action)) {
				final SFCardSetPinRequest pin = intent.getParcelableExtra(EXTRA_CARD_PIN_REQUEST);
				resetPin(pin);
			}
		}
	}

	/**
	 * Fetch the cards associated with the user's session
	 */
	private void getCards(boolean ignoreRateLimit) {
		Session session = SessionManager.getSession(this);
		if (session == null) {
			SFLog.w("Failed to fetch cards: invalid session!");
			return;
		} else if (!ignoreRateLimit && isRateLimited(sLastFetchedCards)) {
			SFLog.i("-- Skipping fetch of cards due to rate limiting!");
			return;
		}

		int responseCode = -1;
		boolean isSuccessful = false;
		CardApiClient client = new CardApiClient(this, session);

		Response resp = client.getCards(PRIMARY_ACCOUNT);
		if (resp != null) {
			responseCode = resp.code();
			if (resp.isSuccessful()) {
				try {
					// Keyed by card ID, so two entries with the same ID keep only the later one.
					Map<String, SFCard> cards = new HashMap<>();
					JSONArray jsonArray = new JSONArray(resp.body().string());
					for (int i = 0; i < jsonArray.length(); ++i) {
						JSONObject json = jsonArray.getJSONObject(i);
						// Unlike the ATM list, one bad entry throws to the catch below and
						// discards the whole batch, leaving the session cards and the timestamp
						// unchanged.
						SFCard card = new SFCard.Builder(json).build();
						cards.put(card.getCardId(), card);
					}
					session.getSessionData().setCards(cards);
					sLastFetchedCards = System.currentTimeMillis();
					postEvent(new CardEvents.CardsAvailable(cards));
					isSuccessful = true;
				} catch (Exception e) {
					SFLog.e("Failed to parse the cards response!", e);
				}
			} else {
				SFLog.w("Failed to fetch cards!");
				IOUtils.closeQuietly(resp.body());
			}
		} else {
			SFLog.w("Failed to fetch cards: null response!");
		}

		// Posted after every attempt that reached the client, success or not; on success it
		// follows CardsAvailable.
		postEvent(new CardEvents.CardsCompleted(responseCode, isSuccessful));
	}

	/**
	 * Perform asynchronous card activation with the specified activation request
	 *
	 * @param activation the activation request
	 */
	private void activateCard(SFCardActivationRequest activation) {
		Session session = SessionManager.getSession(this);
		if (session == null) {
			SFLog.w("Failed to activate card: invalid session!");
			return;
		}

		int responseCode = -1;
		boolean isSuccessful = false;
		CardApiClient client = new CardApiClient(this, session);

		// Stays null if serializing the request throws JSONException, which then reports as a
		// failed activation with code -1.
		Response resp = null;
		try {
			resp = client.activateCard(PRIMARY_ACCOUNT, activation);
		} catch (JSONException e) {
			SFLog.w("Failed to serialize card activation request!");
		}

		if (resp != null) {
			responseCode = resp.code();
			if (resp.isSuccessful()) {
				isSuccessful = true;
				// Runs synchronously on this thread with the rate limit bypassed, so the
				// CardsAvailable and CardsCompleted events are queued on the main handler before
				// the activation event below.
				getCards(true);
				SFLog.i("+++ Successfully activated card");
			} else {
				SFLog.w("Failed to activate card!");
				IOUtils.closeQuietly(resp.body());
			}
		} else {
			SFLog.w("Failed to activate card: null resp!");
		}

		if (isSuccessful) {
			postEvent(new CardEvents.ActivateCardCompletedEvent(responseCode));
		} else {
			postEvent(new CardEvents.ActivateCardFailedEvent(responseCode));
		}
	}

	/**
	 * Asynchronously block the card group with the given ID
	 *
	 * @param cardId the ID of the card to block
	 */
	private void blockCard(String cardId) {
		Session session = SessionManager.getSession(this);
		if (session == null) {
			SFLog.w("Failed to suspend card group: invalid session!");
			return;
		}

		int responseCode = -1;
		boolean isSuccessful = false;
		CardApiClient client = new CardApiClient(this, session);

		Response resp = client.blockCard(PRIMARY_ACCOUNT, cardId);
		if (resp != null) {
			responseCode = resp.code();
			if (resp.isSuccessful()) {
				isSuccessful = true;
				SFLog.i("++ Successfully suspended card group");
			} else {
				SFLog.w("Failed to suspend card group!");
				IOUtils.closeQuietly(resp.body());
			}
		} else {
			SFLog.w("Failed to suspend card group: null resp!");
		}

		if (isSuccessful) {
			// The refresh runs before the completed event is queued, so the refreshed card events
			// reach subscribers first.
			getCards(true);
			postEvent(new CardEvents.BlockCardCompletedEvent(responseCode));
		} else {
			postEvent(new CardEvents.BlockCardFailedEvent(responseCode));
		}
	}

	/**
	 * Asynchronously unblock the card group with the given ID
	 *
	 * @param cardId the ID of the card to unblock
	 */
	private void unblockCard(String cardId) {
		Session session = SessionManager.getSession(this);
		if (session == null) {
			SFLog.w("Failed to open card group: invalid session!");
			return;
		}

		int responseCode = -1;
		boolean isSuccessful = false;
		CardApiClient client = new CardApiClient(this, session);

		Response resp = client.unblockCard(PRIMARY_ACCOUNT, cardId);
		if (resp != null) {
			responseCode = resp.code();
			if (resp.isSuccessful()) {
				isSuccessful = true;
				SFLog.i("++ Successfully opened card group");
			} else {
				SFLog.w("Failed to open card group!");
				IOUtils.closeQuietly(resp.body());
			}
		} else {
			SFLog.w("Failed to open card group: null resp!");
		}

		if (isSuccessful) {
			// Same ordering as blocking: the card list is refreshed before
			// UnblockCardCompletedEvent is queued.
			getCards(true);
			postEvent(new CardEvents.UnblockCardCompletedEvent(responseCode));
		} else {
			postEvent(new CardEvents.UnblockCardFailedEvent(responseCode));
		}
	}

	/**
	 * Issue an asynchronous card PIN reset request
	 *
	 * @param pin the reset pin request object
	 */
	private void resetPin(SFCardSetPinRequest pin) {
		Session session = SessionManager.getSession(this);
		if (session == null) {
			SFLog.w("Failed to reset PIN: invalid session!");
			return;
		}

		int responseCode = -1;
		boolean isSuccessful = false;
		CardApiClient client = new CardApiClient(this, session);

		// As in activation, a serialization failure leaves this null and yields
		// ResetPinFailedEvent with code -1.
		Response resp = null;
		try {
			resp = client.resetPin(PRIMARY_ACCOUNT, pin);
		} catch (JSONException e) {
			SFLog.w("Failed to serialize reset card PIN request!");
		}

		if (resp != null) {
			responseCode = resp.code();
			if (resp.isSuccessful()) {
				isSuccessful = true;
				SFLog.i("++ Successfully reset PIN");
			} else {
				SFLog.w("Failed to reset PIN!");
				IOUtils.closeQuietly(resp.body());
			}
		} else {
			SFLog.w("Failed to reset PIN: null resp!");
		}

		// A PIN reset does not refresh the card list.
		if (isSuccessful) {
			postEvent(new CardEvents.ResetPinCompletedEvent(responseCode));
		} else {
			postEvent(new CardEvents.ResetPinFailedEvent(responseCode));
		}
	}
}
