package com.drabelor.security;

/**
 * Base interface used by all API authentication objects.
 */
public interface SFApiAuth {

    public String getToken();

    public String getId();

    public String getSecret();

}
