// Stand-in for ResponseError of the maker's unpublished web support library (com.ixtavan.support.web.dto).
package com.ixtavan.support.web.dto;

/**
 * An error code with its message.
 */
public class ResponseError {
    private final int code;
    private final String message;

    public ResponseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
