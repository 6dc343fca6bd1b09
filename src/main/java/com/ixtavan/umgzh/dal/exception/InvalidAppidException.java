/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.ixtavan.umgzh.dal.exception;

public class InvalidAppidException extends Exception {
    public InvalidAppidException (String msg) {
        super(msg);
    }
}
