/*
 * Looks up ATMs by a single position or by a bounding box, parses the JSON reply into
 * SFAtmLocation objects and reports results as bus events posted on the main thread. Each lookup
 * with valid input posts either a completed event or a failed event carrying the HTTP status, or
 * -1 when no response came back. A missing position or corner ends the call with no event at all.
 * No session and no rate limiting are involved here.
 */
package com.drabelor.service;

import android.content.Intent;

import com.drabelor.data.SFAtmLocation;
import com.drabelor.event.AtmEvents;
import com.drabelor.http.AtmApiClient;
import com.drabelor.util.SFLog;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link AbstractIntentService} subclass for handling asynchronous
 * ATM location management actions. Request actions with
 * {@link android.content.Context#startService(android.content.Intent)}.
 * <p>
 * Use {@link #EXTRA_POSITION} to pass the {@link com.google.android.gms.maps.model.LatLng}
 * to search from, or {@link #EXTRA_BOX_UPPER_LEFT} and {@link #EXTRA_BOX_LOWER_RIGHT}
 * to pass the corners of the region to search.
 */
public class AtmManagerIntentService extends AbstractIntentService {

	private static final String TAG = AtmManagerIntentService.class.getSimpleName();

	public static final String ACTION_GET_NEAREST_ATM = "com.drabelor.action.GET_NEAREST_ATM";
	public static final String ACTION_GET_ATM_LOCATIONS = "com.drabelor.action.GET_ATM_LOCATIONS";

	public static final String EXTRA_POSITION = "com.drabelor.extra.position";
	public static final String EXTRA_BOX_UPPER_LEFT = "com.drabelor.extra.BOX_UPPER_LEFT";
	public static final String EXTRA_BOX_LOWER_RIGHT = "com.drabelor.extra.BOX_LOWER_RIGHT";

	public AtmManagerIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_GET_NEAREST_ATM.equals(action)) {
				// Null when the extra is absent; getNearestAtm then returns without posting
				// anything.
				final LatLng position = intent.getParcelableExtra(EXTRA_POSITION);
				getNearestAtm(position);
			} else if (ACTION_GET_ATM_LOCATIONS.equals(action)) {
				final LatLng upperLeft = intent.getParcelableExtra(EXTRA_BOX_UPPER_LEFT);
				final LatLng lowerRight = intent.getParcelableExtra(EXTRA_BOX_LOWER_RIGHT);
				getAtmLocations(upperLeft, lowerRight);
			} else {
				SFLog.w(String.format("Failed to handle unknown action %s!", action));
			}
		}
	}

	/**
	 * Fetch the nearest ATM location
	 * @param position the location to check
	 */
	private void getNearestAtm(LatLng position) {
		if (position != null) {
			// Stays -1 when the client returns no response, and that is the code then sent in the
			// failed event.
			int responseCode = -1;
			// Set only after the completed event is posted, so every other path falls through to
			// the single failed-event post below.
			boolean isSuccess = false;
			AtmApiClient client = new AtmApiClient(this);

			Response resp = client.getNearestAtmLocation(position);
			if (resp != null) {
				responseCode = resp.code();
				if (resp.isSuccessful()) {
					try {
						// A JSON or build failure here is caught, leaving isSuccess false, so the
						// failed event carries the real HTTP status, for example 200 for an
						// unparsable body.
						JSONObject json = new JSONObject(resp.body().string());
						SFAtmLocation location = new SFAtmLocation.Builder(json).build();

						SFLog.i("Fetched nearest ATM!");
						postEvent(new AtmEvents.NearestLocationRequestCompleted(location));
						isSuccess = true;
					} catch (Exception e) {
						SFLog.e("Failed to parse the nearest ATM location response!", e);
					}
				} else {
					SFLog.w("Failed to fetch the nearest ATM location!");
					// The body is not read on this path, so it is closed here to release the
					// connection.
					IOUtils.closeQuietly(resp.body());
				}
			} else {
				SFLog.w("Failed to fetch the nearest ATM location: null result!");
			}

			if (!isSuccess) {
				postEvent(new AtmEvents.NearestLocationRequestFailed(responseCode));
			}
		}
	}

	/**
	 * Fetch the ATM locations within the specified region
	 * @param upperLeft the upper-left corner of the region
	 * @param lowerRight the lower-right corner of the region
	 */
	private void getAtmLocations(LatLng upperLeft, LatLng lowerRight) {
		if (upperLeft != null && lowerRight != null) {
			int responseCode = -1;
			boolean isSuccess = false;
			AtmApiClient client = new AtmApiClient(this);

			Response resp = client.getAtmLocations(upperLeft, lowerRight);
			if (resp != null) {
				responseCode = resp.code();
				if (resp.isSuccessful()) {
					try {
						// The reply must be a JSON array; an object or malformed text throws into
						// the outer catch, and the failed event is posted.
						JSONArray json = new JSONArray(resp.body().string());
						SFLog.i("Fetched ATM locations!");

						ArrayList<SFAtmLocation> locations = new ArrayList<>();
						for (int i = 0; i < json.length(); ++i) {
							// Bad entries are logged and dropped one by one, so three entries with
							// one invalid give a completed event with two locations; an empty
							// array gives an empty list and still counts as success.
							try {
								SFAtmLocation location = new SFAtmLocation.Builder(json.getJSONObject(i)).build();
								locations.add(location);
							} catch (JSONException e) {
								// Only JSONException is caught per entry; any other exception from
								// the builder escapes to the outer catch and fails the whole
								// request.
								SFLog.e("Failed to parse this ATM location!", e);
							}
						}
						postEvent(new AtmEvents.LocationRequestCompleted(locations));
						isSuccess = true;
					} catch (Exception e) {
						SFLog.e("Failed to parse the ATM locations response!", e);
					}
				} else {
					SFLog.w("Failed to fetch ATM locations!");
					IOUtils.closeQuietly(resp.body());
				}
			} else {
				SFLog.w("Failed to fetch ATM locations: null result!");
			}

			if (!isSuccess) {
				postEvent(new AtmEvents.LocationRequestFailed(responseCode));
			}
		}
	}
}
