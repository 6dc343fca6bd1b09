/*
 * Unchecked exception that can carry a numeric error code; the constructors that take no code
 * leave it at 0, so getErrCode then returns 0.
 */
package com.ixtavan.umgzh.dal.exception;

public class BusinessException extends RuntimeException {
    private int errCode;

    public BusinessException() {
        super();
    }

    public BusinessException(String msg) {
        super(msg);
    }

    public BusinessException(String msg, int errCode) {
        super(msg);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
