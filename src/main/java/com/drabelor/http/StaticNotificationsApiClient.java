/*
 * Fetches a static system notifications JSON file with a plain OkHttp GET, outside the
 * authenticated API clients, while sending the shared user agent.
 */
package com.drabelor.http;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class StaticNotificationsApiClient {
  /**
   * When true, the request targets TEST_URL instead of the resolved notifications URL.
   */
  private static final boolean IS_TESTING = false;
  private static final String NOTIFICATIONS_URL = "https://assets.example" +
          "/static-system-notifications.json";
  private static final String TEST_URL = "https://snapshots.example/testing_multiple.json";

  private StaticNotificationsApiClient() {
  }

  public static Response getNotifications() throws IOException {
    Request.Builder requestBuilder = new Request.Builder()
            .addHeader("User-Agent", BaseApiClient.getUserAgent())
            .url(IS_TESTING ? TEST_URL : getNotificationsUrl());

    // A new OkHttpClient is made for every call, and execute blocks until the response arrives, so
    // callers should not invoke this on the Android main thread.
    Call call = new OkHttpClient().newCall(requestBuilder.build());
    return call.execute();
  }

  /**
   * The notifications live beside the API when BaseApiClientConfig's base URI setting is set.
   */
  private static String getNotificationsUrl() {
    String baseUri = System.getProperty(BaseApiClientConfig.BASE_URI_PROPERTY);
    return baseUri == null ? NOTIFICATIONS_URL : baseUri + "/static-system-notifications.json";
  }
}
