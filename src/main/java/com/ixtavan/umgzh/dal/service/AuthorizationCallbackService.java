/*
 * Declares two callback handlers. One takes raw content with a timestamp, nonce, encryption type
 * and signature, returns a string and may throw AesException; the other returns nothing.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.util.aes.AesException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface AuthorizationCallbackService {

    /**
     * Handle callback event
     */
    String handleEvent(String content, String timestamp, String nonce, String encryptType, String msgSignature) throws AesException;
    
    void handleAuthorizedCallbackEvent(ServletRequest request, ServletResponse response, Integer accountId, String authCode, String successRedirectUrl);
}
