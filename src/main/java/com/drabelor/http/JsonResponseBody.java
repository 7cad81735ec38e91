/*
 * Holds a JSONObject or JSONArray as an OkHttp response body, turned into a string when built, so
 * a Response can carry JSON that is already in memory. The length and the readable source are both
 * worked out from that string.
 */
package com.drabelor.http;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResponseBody extends ResponseBody {
    private final String mJsonString;

    public JsonResponseBody(JSONObject json) {
        mJsonString = json.toString();
    }

    public JsonResponseBody(JSONArray json) {
        mJsonString = json.toString();
    }

    @Override
    public String toString() {
        return mJsonString;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/json");
    }

    @Override
    public long contentLength() {
        // Counts UTF-8 bytes so the figure agrees with what source() yields; a multi-byte
        // character such as "é" counts as 2.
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
    public BufferedSource source() {
        // Each call encodes the string again and opens a fresh stream over the bytes, so every
        // source() starts at the first byte. If UTF-8 encoding fails, the platform default charset
        // is used, and its byte count can differ from the fallback in contentLength.
        byte[] bytes;
        try {
            bytes = mJsonString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = mJsonString.getBytes();
        }
        return Okio.buffer(Okio.source(new ByteArrayInputStream(bytes)));
    }
}
