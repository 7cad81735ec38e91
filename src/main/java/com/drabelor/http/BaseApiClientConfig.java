package com.drabelor.http;

import android.content.Context;

/**
 * The default config used by the two-argument BaseApiClient constructor: a fixed hostname, with
 * pinning from a bundled key asset.
 */
public class BaseApiClientConfig extends ApiClientConfig {

    private static final String BASE_HOSTNAME = "android.api.bank.example";
    private static final String PROD_PINNED_CERTS_PATH = "certs/android.api.simple.com.der";

    public BaseApiClientConfig(Context context) {
        super(context);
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
