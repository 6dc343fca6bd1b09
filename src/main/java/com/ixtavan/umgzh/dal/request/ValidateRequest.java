/*
 * Request objects implement validate to report whether their fields are acceptable.
 */
package com.ixtavan.umgzh.dal.request;

public interface ValidateRequest {
    public boolean validate();
}
