package com.drabelor.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The default config used by the two-argument BaseApiClient constructor: a fixed hostname, with
 * pinning from a bundled key asset.
 */
public class BaseApiClientConfig extends ApiClientConfig {

    /**
     * The Java system property that, when set, gives the base URI (scheme, host and port) of the
     * API server in place of the default host, e.g. http://127.0.0.1:8080.
     */
    public static final String BASE_URI_PROPERTY = "com.drabelor.api.base_uri";

    private static final String BASE_HOSTNAME = "android.api.bank.example";
    private static final String PROD_PINNED_CERTS_PATH = "certs/android.api.simple.com.der";

    public BaseApiClientConfig(Context context) {
        super(context);
    }

    @Override
    public Uri getBaseUri() {
        String baseUri = System.getProperty(BASE_URI_PROPERTY);
        return TextUtils.isEmpty(baseUri) ? super.getBaseUri() : Uri.parse(baseUri);
    }

    @Override
    public String getHostname() {
        return BASE_HOSTNAME;
    }

    @Override
    protected String getPinnedCertsPath() {
        return PROD_PINNED_CERTS_PATH;
    }

}
