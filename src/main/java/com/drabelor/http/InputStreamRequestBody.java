package com.drabelor.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams an input as the body, so a large upload is never held in memory whole. The length is
 * unknown, so OkHttp sends it chunked, and the stream can be read only once.
 */
public class InputStreamRequestBody extends RequestBody {
    private final MediaType mContentType;
    private final InputStream mInputStream;

    public InputStreamRequestBody(MediaType contentType, InputStream inputStream) {
        mContentType = contentType;
        mInputStream = inputStream;
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    @Override
    public long contentLength() {
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = Okio.source(mInputStream);
        try {
            sink.writeAll(source);
        } finally {
            source.close();
        }
    }
}
