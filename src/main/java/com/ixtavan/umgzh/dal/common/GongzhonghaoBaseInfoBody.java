/*
 * Builds a typed object tree from a nested map of string keys, such as a parsed JSON response with
 * keys "authorizer_info", "qrcode_url" and "authorization_info". transMapToObjectBody is the only
 * public entry point. It passes the authorizer_info submap down a chain of private helpers that
 * fill AuthorizerInfo and its service-type, verify-type and business objects. It hands
 * authorization_info to AuthorizedInfoBody's converter. Numeric values must arrive as Double and
 * are truncated to int.
 */
package com.ixtavan.umgzh.dal.common;

import java.util.Map;

import lombok.Data;

@Data
public class GongzhonghaoBaseInfoBody {

    private AuthorizerInfo authorizerInfo;

    private String qrcodeUrl;

    private AuthorizedInfoBody.AuthorizationInfo authorizationInfo;

    @SuppressWarnings("unchecked")
    public static GongzhonghaoBaseInfoBody transMapToObjectBody(Map<String, Object> map) {
        GongzhonghaoBaseInfoBody body = new GongzhonghaoBaseInfoBody();
        // The helper reads authorizer_info without a null check, so a missing authorizer_info key
        // throws NullPointerException here.
        AuthorizerInfo authorizerInfo = transAuthorizerMapToObjectBody((Map<String, Object>) map.get("authorizer_info"));
        body.setAuthorizerInfo(authorizerInfo);
        // The top-level qrcode_url wins; the nested one is read only when the top-level value is
        // absent or null.
        String qrcodeUrl = (String) map.get("qrcode_url");
        // fall back to the qrcode_url nested inside authorizer_info
        if (qrcodeUrl == null) {
            qrcodeUrl = (String) ((Map<String, Object>) map.get("authorizer_info")).get("qrcode_url");
        }
        body.setQrcodeUrl(qrcodeUrl);
        // Conversion of authorization_info is delegated, and the result uses AuthorizedInfoBody's
        // nested type rather than one declared here.
        AuthorizedInfoBody.AuthorizationInfo authorizationinfo = AuthorizedInfoBody
            .transAuthorizationInfoMapToObjectBody((Map<String, Object>) map.get("authorization_info"));
        body.setAuthorizationInfo(authorizationinfo);
        return body;
    }

    @SuppressWarnings("unchecked")
    private static AuthorizerInfo transAuthorizerMapToObjectBody(Map<String, Object> authorizerInfoMap) {
        AuthorizerInfo authorizerInfo = new AuthorizerInfo();
        authorizerInfo.setNickName((String) authorizerInfoMap.get("nick_name"));
        // An absent or null head_img becomes an empty string, so headImg is never null after
        // conversion.
        if (authorizerInfoMap.containsKey("head_img") && authorizerInfoMap.get("head_img") != null) {
            authorizerInfo.setHeadImg((String) authorizerInfoMap.get("head_img"));
        } else {
            authorizerInfo.setHeadImg("");
        }
        authorizerInfo
            .setServiceTypeInfo(transServiceTypeInfoMapToObjectBody((Map<String, Object>) authorizerInfoMap.get("service_type_info")));
        authorizerInfo
            .setVerifyTypeInfo(transVerifyTypeInfoMapToObjectBody((Map<String, Object>) authorizerInfoMap.get("verify_type_info")));
        authorizerInfo.setUserName((String) authorizerInfoMap.get("user_name"));
        authorizerInfo
            .setBusinessInfo(transBusinessInfoMapToObjectBody((Map<String, Object>) authorizerInfoMap.get("business_info")));
        authorizerInfo.setAlias((String) authorizerInfoMap.get("alias"));
        return authorizerInfo;
    }

    private static ServiceTypeInfo transServiceTypeInfoMapToObjectBody(Map<String, Object> serviceTypeInfoMap) {
        ServiceTypeInfo serviceTypeInfo = new ServiceTypeInfo();
        // The id must be boxed as a Double: 2.0 becomes 2 and 1.9 truncates to 1. An Integer value
        // throws ClassCastException, and a missing id throws NullPointerException on unboxing.
        serviceTypeInfo.setId(Double.valueOf((Double) serviceTypeInfoMap.get("id")).intValue());
        return serviceTypeInfo;
    }

    private static VerifyTypeInfo transVerifyTypeInfoMapToObjectBody(Map<String, Object> verifyTypeInfoMap) {
        VerifyTypeInfo verifyTypeInfo = new VerifyTypeInfo();
        verifyTypeInfo.setId(Double.valueOf((Double) verifyTypeInfoMap.get("id")).intValue());
        return verifyTypeInfo;
    }

    private static BusinessInfo transBusinessInfoMapToObjectBody(Map<String, Object> businessInfoMap) {
        BusinessInfo businessInfo = new BusinessInfo();
        // Each flag uses the same Double-to-int truncation, so one absent or non-Double flag fails
        // the whole conversion.
        businessInfo.setOpenStore(Double.valueOf((Double) businessInfoMap.get("open_store")).intValue());
        businessInfo.setOpenScan(Double.valueOf((Double) businessInfoMap.get("open_scan")).intValue());
        businessInfo.setOpenPay(Double.valueOf((Double) businessInfoMap.get("open_pay")).intValue());
        businessInfo.setOpenCard(Double.valueOf((Double) businessInfoMap.get("open_card")).intValue());
        businessInfo.setOpenShake(Double.valueOf((Double) businessInfoMap.get("open_shake")).intValue());
        return businessInfo;
    }

    @Data
    public static class AuthorizerInfo {
        private String nickName;
        /**
         * Starts as an empty string so an object built outside the converter also has a non-null
         * headImg.
         */
        private String headImg = "";
        private ServiceTypeInfo serviceTypeInfo;
        private VerifyTypeInfo verifyTypeInfo;
        private String userName;
        private BusinessInfo businessInfo;
        private String alias;
    }

    @Data
    public static class ServiceTypeInfo {
        /**
         * As a primitive int it defaults to 0 when never set.
         */
        private int id;
    }

    @Data
    public static class VerifyTypeInfo {
        private int id;
    }

    @Data
    public static class BusinessInfo {
        private int openStore;
        private int openScan;
        private int openPay;
        private int openCard;
        private int openShake;
    }
}
