/*
 * Runs Android Geocoder lookups, by coordinates or by place name, one at a time on a background
 * thread, and delivers results or errors to the listener on the main thread. A request whose key
 * (the LatLng text or the name) is already queued is dropped. Finished lookups go into a small LRU
 * cache, so repeats skip the Geocoder. A key leaves the pending list when its task ends, on
 * success or failure, so a later call can retry.
 */
package com.drabelor.maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.drabelor.util.SFLog;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GeocoderService {

    /**
     * LruCache counts each entry as one by default, so this keeps up to twelve lookups of either
     * kind.
     */
    private static final int DEFAULT_CACHE_SIZE = 12;
    /**
     * Upper bound passed to each Geocoder query; fewer addresses may come back.
     */
    private static final int DEFAULT_MAX_RESULTS = 3;

    /**
     * Both callbacks run on the main thread; locationName is null for coordinate lookups.
     */
    public interface OnGeocoderResultListener {
        void onGeocoderResult(List<Address> addressResults, String locationName);
        void onGeocoderError(Exception e);
    }

    private final Geocoder mGeocoder;
    private final Handler mHandler;
    private final Executor mThreadPool;

    /**
     * Synchronized because callers add keys on their own thread while the worker removes them in
     * finally.
     */
    private List<String> mPendingRequests = Collections.synchronizedList(new ArrayList<String>());
    private LruCache<String, List<Address>> mResultCache = new LruCache<String, List<Address>>(DEFAULT_CACHE_SIZE);

    public GeocoderService(Context context) {
        mGeocoder = new Geocoder(context);
        // Bound to the main looper, so listener callbacks run on the UI thread whichever thread
        // called in.
        mHandler = new Handler(Looper.getMainLooper());
        // A single worker, so lookups run in submission order and never in parallel.
        mThreadPool = Executors.newSingleThreadExecutor();
    }

    public void getFromLocation(final LatLng location, final OnGeocoderResultListener listener) {
        // A second call for a key that is still queued or running returns at once, and its
        // listener is never called.
        if(!mPendingRequests.contains(location.toString())) {
            mPendingRequests.add(location.toString());

            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // See if the cache has the result, otherwise, do a query.
                        List<Address> results = mResultCache.get(location.toString());

                        // A cache miss queries the Geocoder, which blocks; that is why this runs
                        // on the worker.
                        if(results == null) {
                            results = mGeocoder.getFromLocation(location.latitude, location.longitude,
                                    DEFAULT_MAX_RESULTS);

                            // Avoid caching null
                            results = results != null ? results : Collections.<Address>emptyList();
                            // Empty lists are cached too, so a place with no match is not queried
                            // again until evicted; LruCache rejects null values, which the swap
                            // above also avoids.
                            mResultCache.put(location.toString(), results);
                        }

                        onGeocoderResult(results, null, listener);
                    } catch(IOException e) {
                        onGeocoderError(e, listener);
                    } catch(SecurityException e) {
                        onGeocoderError(e, listener);
                    } finally {
                        // Removing the key even after an error lets the same lookup be requested
                        // again.
                        mPendingRequests.remove(location.toString());
                    }
                }
            });
        }
    }

    public void getFromLocationName(final String locationName, final OnGeocoderResultListener listener) {
        if(!mPendingRequests.contains(locationName)) {
            mPendingRequests.add(locationName);

            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // See if the cache has the result, otherwise, do a query.
                        List<Address> results = mResultCache.get(locationName);

                        if(results == null) {
                            results = mGeocoder.getFromLocationName(locationName, DEFAULT_MAX_RESULTS);

                            // Avoid caching null
                            results = results != null ? results : Collections.<Address>emptyList();
                            mResultCache.put(locationName, results);
                        }

                        onGeocoderResult(results, locationName, listener);
                    } catch(IOException e) {
                        onGeocoderError(e, listener);
                    } catch(SecurityException e) {
                        onGeocoderError(e, listener);
                    } finally {
                        mPendingRequests.remove(locationName);
                    }
                }
            });
        }
    }

    /**
     * Posts delivery to the main thread; the list passed on is the same instance held in the
     * cache, so later cache hits hand out that object again.
     */
    private void onGeocoderResult(final List<Address> results, final String locationName,
                                  final OnGeocoderResultListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onGeocoderResult(results, locationName);
                }
            }
        });
    }

    /**
     * Logs on the worker thread, then posts the callback; the error is logged even when the
     * listener is null.
     */
    private void onGeocoderError(final Exception e, final OnGeocoderResultListener listener) {
        SFLog.e("Failed to Geocode the location!", e);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null) {
                    listener.onGeocoderError(e);
                }
            }
        });
    }
}
