/*
 * Holds the "message" and "status" strings from an invite request reply, read through the Builder
 * from a JSONObject. A missing key makes optString give an empty string rather than null, so
 * neither getter returns null.
 */
package com.drabelor.http;

import org.json.JSONObject;

public class SFRequestInviteResponse {

  private String mMessage;
  private String mStatus;

  public SFRequestInviteResponse(Builder builder) {
    setMessage(builder.getMessage());
    setStatus(builder.getStatus());
  }

  public String getMessage() {
    return mMessage;
  }

  public String getStatus() {
    return mStatus;
  }

  private void setStatus(String status) {
    mStatus = status;
  }

  private void setMessage(String message) {
    mMessage = message;
  }

  public static class Builder {
    private String mMessage;
    private String mStatus;

    /**
     * The builder's setters are private, so the JSON object passed here is the only source of its
     * values.
     */
    public Builder(JSONObject jsonObject) {
      setMessage(jsonObject.optString("message"));
      setStatus(jsonObject.optString("status"));
    }

    public String getStatus() {
      return mStatus;
    }

    public String getMessage() {
      return mMessage;
    }

    private Builder setMessage(String message) {
      mMessage = message;
      return this;
    }

    private Builder setStatus(String status) {
      mStatus = status;
      return this;
    }

    public SFRequestInviteResponse build() {
      return new SFRequestInviteResponse(this);
    }

  }

}
