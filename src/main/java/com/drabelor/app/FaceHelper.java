/*
 * Builds Picasso requests for user and contact face images served under the API base URI. A lazily
 * created singleton works out, once from the display metrics, a fetch size for each of three
 * display sizes, rounded up to a size the image server offers. Every face URL carries that size as
 * a "WxH" query parameter. clearUserFace rebuilds the same three URLs to invalidate Picasso's
 * cache, so it must stay in step with loadUserFace.
 */
package com.drabelor.app;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.drabelor.SimpleApplication;
import com.drabelor.data.SFUser;
import com.drabelor.http.BaseApiClientConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Locale;
import java.util.TreeSet;

/**
 * Provides a simple way to load and interact with user faces
 */
public class FaceHelper {
    /**
     * Size keys accepted by getFetchSize and the load methods.
     */
    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_LARGE = 2;

    /**
     * Display sizes in dp for the small and medium faces; the large face uses the full screen
     * width instead.
     */
    public static final int DP_SMALL = 48;
    public static final int DP_MEDIUM = 120;

    // The face sizes the image server can return
    private static final TreeSet<Integer> JIMMIES_SIZES;
    static {
        // A TreeSet lets ceiling find the smallest offered size that is at least as large as the
        // requested one.
        JIMMIES_SIZES = new TreeSet<>();
        JIMMIES_SIZES.add(60);
        JIMMIES_SIZES.add(96);
        JIMMIES_SIZES.add(150);
        JIMMIES_SIZES.add(180);
        JIMMIES_SIZES.add(240);
        JIMMIES_SIZES.add(480);
    }

    private static volatile FaceHelper sInstance;

    private final Context mContext;
    private final Uri mBaseUri;

    private int mFetchSizeSmall, mFetchSizeMedium, mFetchSizeLarge;

    public static FaceHelper getInstance(Context context) {
        // Double-checked locking on a volatile field creates a single instance, and it keeps the
        // application context so that no activity is retained.
        if (sInstance == null) {
            synchronized (FaceHelper.class) {
                if (sInstance == null) {
                    sInstance = new FaceHelper(context.getApplicationContext(),
                            new BaseApiClientConfig(context.getApplicationContext()));
                }
            }
        }

        return sInstance;
    }

    private FaceHelper(Context context, BaseApiClientConfig config) {
        mContext = context;
        mBaseUri = config.getBaseUri();

        Resources resources = mContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Example: at density 2.0 the small face is 96 px and fetches 96, and the medium face is
        // 240 px and fetches 240. A 1080 px wide screen exceeds every offered size and fetches
        // 480. The float-to-int cast truncates.
        int displaySizeSmall = (int)convertDpToPixels(DP_SMALL, displayMetrics);
        int displaySizeMedium = (int)convertDpToPixels(DP_MEDIUM, displayMetrics);
        int displaySizeLarge = displayMetrics.widthPixels;
        mFetchSizeSmall = calculateFetchSize(displaySizeSmall);
        mFetchSizeMedium = calculateFetchSize(displaySizeMedium);
        mFetchSizeLarge = calculateFetchSize(displaySizeLarge);
    }

    public int getFetchSize(int size) {
        switch (size) {
            case SIZE_SMALL:
                return mFetchSizeSmall;
            case SIZE_MEDIUM:
                return mFetchSizeMedium;
            case SIZE_LARGE:
                return mFetchSizeLarge;
        }

        // Any other key gives -1, which would end up in the query as -1x-1.
        return -1;
    }

    public RequestCreator loadFace(Uri uri) {
        return Picasso.with(mContext).load(uri);
    }

    public RequestCreator loadUserFace(SFUser user, int size) {
        RequestCreator loader;
        // The demo build shows a bundled raw resource instead of the user's face.
        if (SimpleApplication.isBuildFlavor(SimpleApplication.BuildFlavor.DEMO)) {
            loader = loadFace(Uri.parse("android.resource://com.drabelor/raw/marketing_demo_face"));
        } else {
            int fetchSize = getFetchSize(size);
            String facePath = getUrl(user.getFacePath());
            Uri uri = Uri.parse(facePath);
            uri = uri.buildUpon()
                .appendQueryParameter("size", String.format(Locale.US, "%dx%d", fetchSize, fetchSize))
                .build();
            loader = loadFace(uri);
        }

        return loader;
    }

    public void clearUserFace(SFUser user) {
        String facePath = getUrl(user.getFacePath());
        Uri baseUri = Uri.parse(facePath);

        // we have no idea what size the picassos have cached, so we just try to clear all of them
        for (int size = SIZE_SMALL; size <= SIZE_LARGE; size++) {
            int fetchSize = getFetchSize(size);
            Uri uri = baseUri.buildUpon()
                    .appendQueryParameter("size", String.format(Locale.US, "%dx%d", fetchSize, fetchSize))
                    .build();
            Picasso.with(mContext).invalidate(uri);
        }
    }

    public RequestCreator loadContactFace(String userId, String contactId, int size) {
        int fetchSize = getFetchSize(size);
        String facePath = getUrl("c2c-api/users/%s/contacts/%s/face", userId, contactId);
        Uri uri = Uri.parse(facePath);
        uri = uri.buildUpon()
                .appendQueryParameter("size", String.format(Locale.US, "%dx%d", fetchSize, fetchSize))
                .build();
        return loadFace(uri);
    }

    private static float convertDpToPixels(int dp, DisplayMetrics displayMetrics) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private static int calculateFetchSize(int size) {
        Integer fetchSize = JIMMIES_SIZES.ceiling(size);

        // if we are trying to fetch too large a face just fetch the largest we can
        if (fetchSize == null) {
            fetchSize = JIMMIES_SIZES.last();
        }

        return fetchSize;
    }

    private String getUrl(String encodedPath) {
        // appendEncodedPath keeps the path as given, so callers must pass paths that are already
        // encoded, including the ids formatted into the contact face path.
        return mBaseUri.buildUpon()
                .appendEncodedPath(encodedPath)
                .toString();
    }

    protected String getUrl(String path, Object... args) {
        // Locale.US keeps any numbers formatted into the path in ASCII digits.
        return getUrl(String.format(Locale.US, path, args));
    }
}
