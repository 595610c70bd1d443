/*
 * Holder for the token string a login reply carries; only the constructor or deserialization sets
 * it.
 */
package com.dordanor.beans;

/**
 * The access token the login calls return ({"access_token": "..."}).
 */
public class DordaNorAccessToken {

    private String accessToken;

    public DordaNorAccessToken() {
    }

    public DordaNorAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
