package com.ixtavan.umgzh.dal.util.aes;

/**
 * A pushed message that fails the signature check or cannot be decrypted.
 */
public class AesException extends Exception {

    public AesException(String message, Throwable cause) {
        super(message, cause);
    }
}
