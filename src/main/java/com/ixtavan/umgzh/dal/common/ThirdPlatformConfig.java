package com.ixtavan.umgzh.dal.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lombok.Data;

@Data
public class ThirdPlatformConfig {
    private String token;
    private String encodingAesKey;
    private String appId;
    private String appSecret;
    private String authUrl;
    private String authCallbackUrl;

    private String qrCodeImageFilePath;
    private String whiteListAgentIds;
    private String clickCallbackUrl;
    private String loginCallbackUrl;

    private String umengComponentAppid;
    private String umengAgentGongzhonghaoBind;
    private String umengSetCookie;
    private String inviteCardUrl;

    private String fuwuhaoId;

    public String getAuthorizationUrl(String preAuthCode, String redirectUri, String successCallbackUrl) {
        try {
            // The whole return address, including its own redirectUrl query, is encoded once so it
            // arrives as a single redirect_uri value; successCallbackUrl is encoded before that,
            // so its own query stays whole in redirectUrl.
            String redirectUrl =  URLEncoder.encode(redirectUri + "?redirectUrl=" + URLEncoder.encode(successCallbackUrl, "UTF-8"), "UTF-8");
            return authUrl+ "?component_appid=" + appId
                    + "&pre_auth_code=" + preAuthCode
                    + "&redirect_uri=" + redirectUrl;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Every Java platform supports UTF-8, so this null return is not reached in practice.
            return null;
        }
    }
}
