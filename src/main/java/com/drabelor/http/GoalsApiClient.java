/*
 * Builds and sends the signed-in user's requests to the goals service. These cover listing goals,
 * creating and updating them, moving money out of or into a goal, and linking or unlinking
 * transactions. Each method puts together a path holding the id from getAuth(), adds query
 * parameters or a JSON body, and passes the finished OkHttp request to execute(). The Response
 * comes back unread. The methods do not depend on one another and keep no state beyond what the
 * constructor hands to the parent client.
 */
package com.drabelor.http;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.drabelor.data.SFGoal;
import com.drabelor.security.SFApiAuth;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GoalsApiClient extends AuthenticatedApiClient {

    public GoalsApiClient(Context context, SFApiAuth auth) {
        super(context, "/goals-api", auth);
    }

    /**
     * users/{user_id}/goals{?excludeArchived,addAssociated}
     */
    public Response getGoals() {
        String urlString = getUrl("users/%s/goals", getAuth().getId());
        // Both flags are always sent as "true", so every call leaves out archived goals and asks
        // for associated data; no overload can change either one.
        Uri uri = Uri.parse(urlString)
                .buildUpon()
                .appendQueryParameter("excludeArchived", "true")
                .appendQueryParameter("addAssociated", "true")
                .build();
        return execute(new Request.Builder()
                .get()
                .url(uri.toString())
                .build());
    }

    /**
     * users/{user_id}/goals{?filter_method,filter_limit}
     */
    public Response getRecentGoals() {
        // A limit of 0 makes the overload skip filter_limit, so the request carries only
        // filter_method=popular.
        return getRecentGoals(0);
    }

    /**
     * users/{user_id}/goals{?filter_method,filter_limit}
     */
    public Response getRecentGoals(int limit) {
        String urlString = getUrl("users/%s/goals", getAuth().getId());
        Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon()
                .appendQueryParameter("filter_method", "popular");
        // Only a positive limit is sent. For example, limit 5 gives
        // ?filter_method=popular&filter_limit=5, while 0 or -1 gives ?filter_method=popular alone.
        if (limit > 0) {
            uriBuilder.appendQueryParameter("filter_limit", String.valueOf(limit));
        }
        Uri uri = uriBuilder.build();
        return execute(new Request.Builder()
                .get()
                .url(uri.toString())
                .build());
    }

    /**
     * users/{user_id}/goals
     */
    public Response createGoal(@NonNull JSONObject requestBody) throws JSONException {
        String url = getUrl("users/%s/goals", getAuth().getId());
        // This writes user_id into the caller's own JSONObject, so the object passed in is changed
        // by the call, and any user_id it already held is overwritten.
        requestBody.put("user_id", getAuth().getId());
        JsonRequestBody body = new JsonRequestBody(requestBody);
        return execute(new Request.Builder()
                .post(body)
                .url(url)
                .build());
    }

    /**
     * users/{user_id}/goals/{goal_id}{?calculate_amount}
     */
    public Response updateGoal(@NonNull SFGoal goal) throws JSONException {
        // The calculate_amount flag is written straight into the path template rather than added
        // through a Uri builder, so every update sends it.
        String url = getUrl("users/%s/goals/%s?calculate_amount=true",
                getAuth().getId(),
                goal.getId());
        // goal.toJson() can throw JSONException, which reaches the caller before any request is
        // built.
        JsonRequestBody body = new JsonRequestBody(goal.toJson());
        return execute(new Request.Builder()
                .put(body)
                .url(url)
                .build());
    }


    /**
     * users/{user_id}/goals/transfers
     */

    public Response transferFromGoal(@NonNull JSONObject requestBody){
        // The caller's JSON is sent as given; unlike createGoal, no user_id is added to it.
        String url = getUrl("users/%s/goals/transfers",getAuth().getId());
        JsonRequestBody body = new JsonRequestBody(requestBody);
        return execute(new Request.Builder()
                .post(body)
                .url(url)
                .build());
    }

    /**
     * users/{user_id}/goals/{goal_id}/transactions
     */
    public Response transferFromSts(@NonNull JSONObject requestBody,@NonNull String goalId){
        // The goal id goes in the path, and the caller's JSON is sent unchanged as the body.
        String url = getUrl("users/%s/goals/%s/transactions",getAuth().getId(),goalId);
        JsonRequestBody body = new JsonRequestBody(requestBody);
        return execute(new Request.Builder()
                .post(body)
                .url(url)
                .build());
    }

    /**
     * users/{user_id}/goals/{goal_id}/associations
     */
    public Response addGoalAssociationToTransaction(String goalId,
                                                    String transactionId) throws JSONException {
        String url = getUrl("users/%s/goals/%s/associations",
                getAuth().getId(),
                goalId);
        // The body repeats the user and goal ids from the path and adds entry_id, which carries
        // the transaction id.
        JSONObject requestBody = new JSONObject();
        requestBody.put("user_id",getAuth().getId());
        requestBody.put("goal_id",goalId);
        requestBody.put("entry_id",transactionId);
        JsonRequestBody body = new JsonRequestBody(requestBody);
        return execute(new Request.Builder()
                .post(body)
                .url(url)
                .build());
    }

    /**
     * users/{user_id}/goals/{goal_id}/associations/{entry_id}
     */
    public Response removeGoalAssociationFromTransaction(String goalId,
                                                         String transactionId) {
        String url = getUrl("users/%s/goals/%s/associations/%s",
                getAuth().getId(),
                goalId,
                transactionId);
        // The DELETE has no body; the association is named only by the three path segments.
        return execute(new Request.Builder()
                .delete()
                .url(url)
                .build());
    }
}
