/*
 * Wraps a JSONObject or JSONArray as an OkHttp request body by turning it into a string once, at
 * construction. Later changes to the JSON object do not reach the body. The content length, the
 * content type and the written bytes all come from that one string.
 */
package com.drabelor.http;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRequestBody extends RequestBody {
    private final String mJsonString;

    public JsonRequestBody(JSONObject json) {
        mJsonString = json.toString();
    }

    public JsonRequestBody(JSONArray json) {
        mJsonString = json.toString();
    }

    @Override
    public String toString() {
        // Returns the JSON text itself; LoggingInterceptor prints request bodies of this type
        // through this method.
        return mJsonString;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/json");
    }

    @Override
    public long contentLength() throws IOException {
        // The length must match the bytes writeTo emits, so it counts UTF-8 bytes rather than
        // characters: "é" is 1 char but 2 bytes. If UTF-8 were unavailable, the exception would be
        // sent to Crashlytics and the char count used instead.
        long length;
        try {
            length = mJsonString.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
            length = mJsonString.length();
        }
        return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.writeUtf8(mJsonString);
    }
}
