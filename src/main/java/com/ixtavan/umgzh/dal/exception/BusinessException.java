package com.ixtavan.umgzh.dal.exception;

/**
 * Unchecked, so callers need not declare it, and the message may be absent.
 */
public class BusinessException extends RuntimeException {
    public BusinessException() {
        super();
    }

    public BusinessException(String msg) {
        super(msg);
    }
}
