/*
 * Holds an access token with its lifetime in seconds and its creation time in epoch milliseconds.
 */
package com.ixtavan.umgzh.dal.util;

import java.util.Date;

import lombok.Data;

@Data
public class AccessToken {
    private String accessToken;
    private long ExpiresIn;
    private long UpdateTimestamp;

    public AccessToken() {

    }

    public AccessToken(String accessToken, int expiresIn) {
        setAccessToken(accessToken);
        setExpiresIn(expiresIn);
        setUpdateTimestamp(new Date().getTime());
    }

    public boolean isExpired() {
        // Only half the lifetime counts, with integer division: expiresIn 7200 expires 3,600,000
        // ms after the timestamp, and 7201 gives the same.
        return (new Date().getTime()) > (getUpdateTimestamp() + getExpiresIn() / 2 * 1000);
    }
}
