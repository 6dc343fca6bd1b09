/*
 * Declares one per-app event handler that returns a string and may throw AesException.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.util.aes.AesException;

public interface AuthorizerEventHandleService {

    String handleEvent(String appId, String event, String timestamp, String nonce, String encryptType, String msgSignature) throws AesException;
}
