/*
 * Queries the help service for its keyword list and for articles that match chosen keywords. It
 * extends the unauthenticated base client, so no user id appears in either path.
 */
package com.drabelor.http;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.drabelor.data.SFHelpKeyword;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

public class HelpApiClient extends BaseApiClient {

    public HelpApiClient(@NonNull Context context) {
        super(context, "/help-api");
    }

    /**
     * keywords
     */
    public Response getKeywords() {
        String urlString = getUrl("keywords");
        return execute(new Request.Builder()
                .get()
                .url(urlString)
                .build());
    }

    /**
     * search{?keyword_ids}
     */
    public Response getArticles(List<SFHelpKeyword> keywords) {
        String url = getUrl("search");
        // Keyword ids become strings and are joined with commas into one parameter. For example,
        // keywords with ids 3 and 7 give keyword_ids=3,7, encoded by the Uri builder; an empty
        // list sends keyword_ids with an empty value.
        List<String> ids = new ArrayList<>();
        for (SFHelpKeyword k : keywords) {
            ids.add(String.valueOf(k.getId()));
        }
        url = Uri.parse(url).buildUpon()
                .appendQueryParameter("keyword_ids", TextUtils.join(",", ids))
                .toString();
        return execute(new Request.Builder()
                .get()
                .url(url)
                .build());
    }
}
