/*
 * Lazily builds one shared OkHttpClient for image loading and returns that same object on every
 * later call. The client gets fixed connect, read and write timeouts and the ApiInterceptor. It
 * also gets a certificate pinner from BaseApiClientConfig when one exists. Its disk cache lives in
 * a dedicated folder under the app's cache directory and is sized from the disk's total space.
 */
package com.drabelor.http;

import android.content.Context;
import android.os.StatFs;
import android.support.annotation.NonNull;

import com.drabelor.util.SFLog;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class PicassoHttpClientProvider {

    /**
     * volatile makes a client published by one thread fully visible to the unlocked null check
     * other threads run in getInstance.
     */
    private static volatile OkHttpClient sInstance;

    // The default sizes for the Picasso cache
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
    private static final int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024; // 50MB

    /**
     * The timeouts are in seconds, matching the TimeUnit.SECONDS passed with them below.
     */
    private static final long DEFAULT_TIMEOUT_CONNECT = 15L;
    private static final long DEFAULT_TIMEOUT_READ = 20L;
    private static final long DEFAULT_TIMEOUT_WRITE = 20L;

    // The name of the Picasso cache directory
    private static final String CACHE_DIR = "picasso-cache";

    private PicassoHttpClientProvider() {
        // restrict direct construction
    }

    public static OkHttpClient getInstance(@NonNull Context context) {
        // Double-checked locking: the outer check skips the lock once the client exists, and the
        // inner check stops two threads that both saw null from each building a client. Only the
        // first caller's context is used, and later contexts are ignored.
        if (sInstance == null) {
            synchronized (PicassoHttpClientProvider.class) {
                if (sInstance == null) {
                    // Create our OkHttpClient instance
                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(DEFAULT_TIMEOUT_CONNECT, TimeUnit.SECONDS);
                    client.setReadTimeout(DEFAULT_TIMEOUT_READ, TimeUnit.SECONDS);
                    client.setWriteTimeout(DEFAULT_TIMEOUT_WRITE, TimeUnit.SECONDS);
                    client.interceptors().add(new ApiInterceptor());

                    BaseApiClientConfig config = new BaseApiClientConfig(context.getApplicationContext());

                    // Set the certificate pinner
                    CertificatePinner pinner = config.getCertificatePinner();
                    // With no pinner from the config, no certificate pinning is set on the client.
                    if (pinner != null) {
                        client.setCertificatePinner(pinner);
                    }

                    // Set the cache
                    File cacheDir = createDefaultCacheDir(config.getApplicationContext());
                    Cache cache = new Cache(cacheDir, calculateDiskCacheSize(cacheDir));
                    client.setCache(cache);

                    // The field is assigned only after every setting is applied, so no thread can
                    // obtain a partly configured client.
                    sInstance = client;
                }
            }
        }
        return sInstance;
    }

    private static File createDefaultCacheDir(Context context) {
        File cache = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR);
        // The result of mkdirs is not checked; the path is returned and handed to the Cache either
        // way.
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        return cache;
    }

    private static long calculateDiskCacheSize(File dir) {
        // Starts at the 5 MB minimum, which is what remains if StatFs throws. Otherwise the size
        // is 2% of the disk, clamped to 5–50 MB. For example, a 16 GB disk gives about 327 MB, cut
        // to 50 MB, and a 100 MB disk gives 2 MB, raised to 5 MB.
        long size = MIN_DISK_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // getBlockCount is cast to long before multiplying, so large disks cannot overflow
            // int. The product is the disk's total size, not its free space.
            long available = (long) statFs.getBlockCount() * statFs.getBlockSize();
            // Target 2% of the total space used for the cache.
            size = available / 50;
        } catch (IllegalArgumentException e) {
            SFLog.e("Failed to calculate the Picasso disk cache size!", e);
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

}
