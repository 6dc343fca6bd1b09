// Stand-in for Response of the maker's unpublished web support library (com.ixtavan.support.web.dto);
// only its status codes are used here.
package com.ixtavan.support.web.dto;

public class Response {

    public enum ResponseStatus {
        BUSINESS_ERROR(400), NO_LOGIN(401);

        private final int code;

        ResponseStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
