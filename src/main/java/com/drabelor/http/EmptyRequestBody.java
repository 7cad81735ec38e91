package com.drabelor.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import okio.BufferedSink;

/**
 * A body with no content, for POST and PUT requests that carry everything in their path.
 */
public class EmptyRequestBody extends RequestBody {
    @Override
    public MediaType contentType() {
        return null;
    }

    @Override
    public long contentLength() {
        return 0;
    }

    @Override
    public void writeTo(BufferedSink sink) {
    }
}
