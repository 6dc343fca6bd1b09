/*
 * Converts an authorization message, held as nested String-keyed maps, into typed
 * AuthorizationInfo objects. transMapToObjectBody unwraps the authorization_info entry and passes
 * it to transAuthorizationInfoMapToObjectBody, which copies the app id, the token fields and one
 * category id per func_info entry. Numbers must arrive as Double, as Gson produces for untyped
 * maps, and are truncated to int. main serializes a sample AuthorizationInfo with Gson and parses
 * it back through a plain Map to show that number handling.
 */
package com.ixtavan.umgzh.dal.common;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class AuthorizedInfoBody {

    private AuthorizationInfo authorizationInfo;

    public AuthorizedInfoBody() {
        super();
    }

    /**
     * 全参数构造函数
     */
    public AuthorizedInfoBody(AuthorizationInfo authorizationInfo) {
        this.authorizationInfo = authorizationInfo;
    }

    /**
     * 将推送来的消息转成对象Body
     */
    public static AuthorizedInfoBody transMapToObjectBody(Map<String, Object> infoBodyMap) {
        // The payload nests everything under authorization_info; if that key is absent, the map
        // becomes null and the next call fails with NullPointerException.
        infoBodyMap = (Map) infoBodyMap.get("authorization_info");
        AuthorizationInfo authorizationInfo = transAuthorizationInfoMapToObjectBody(infoBodyMap);
        return new AuthorizedInfoBody(authorizationInfo);
    }

    public static AuthorizationInfo transAuthorizationInfoMapToObjectBody(Map<String, Object> infoBodyMap) {
        AuthorizationInfo authorizationInfo = new AuthorizationInfo();

        authorizationInfo.setAuthorizerAppId((String) infoBodyMap.get("authorizer_appid"));

        // The access token, expiry and refresh token are copied only when the access token is
        // non-blank; otherwise expiresIn stays 0 and the refresh token stays null.
        if (!StringUtils.isBlank((String) infoBodyMap.get("authorizer_access_token"))) {
            authorizationInfo.setAuthorizerAccessToken((String) infoBodyMap.get("authorizer_access_token"));
            // The cast to double requires a Double, so 7200.0 becomes 7200 and 7200.9 would
            // truncate to 7200; a missing expires_in fails on unboxing.
            authorizationInfo.setExpiresIn(Double.valueOf((double) infoBodyMap.get("expires_in")).intValue());
            authorizationInfo.setAuthorizerRefreshToken((String) infoBodyMap.get("authorizer_refresh_token"));
        }

        List<Map<String, Object>> functionInfoMapList = (List<Map<String, Object>>) infoBodyMap.get("func_info");

        // A null or empty func_info leaves functionInfoList null rather than an empty list.
        if (!CollectionUtils.isEmpty(functionInfoMapList)) {
            List<FunctionInfo> functionInfos = new ArrayList<>();
            for (Map<String, Object> funcMap : functionInfoMapList) {
                FunctionInfo functionInfo = new FunctionInfo();
                FunctionScopeCategory category = new FunctionScopeCategory();
                // Only the id inside funcscope_category is read, so every func_info entry must
                // carry that nested map with a numeric id.
                Map<String, Object> categoryMap = (Map) funcMap.get("funcscope_category");
                category.setId(Double.valueOf((double) categoryMap.get("id")).intValue());
                functionInfo.setFunctionScopeCategory(category);
                functionInfos.add(functionInfo);
            }
            authorizationInfo.setFunctionInfoList(functionInfos);
        }
        return authorizationInfo;
    }


    public static void main(String[] args) {

        AuthorizationInfo authorizationInfo = new AuthorizationInfo();
        authorizationInfo.setAuthorizerAppId("appid");
        authorizationInfo.setAuthorizerAccessToken("accesstoken");
        authorizationInfo.setExpiresIn(7100);
        authorizationInfo.setAuthorizerRefreshToken("refreshtoken");
        FunctionInfo functionInfo = new FunctionInfo();
        FunctionScopeCategory functionScopeCategory = new FunctionScopeCategory();
        functionScopeCategory.setId(1);
        functionInfo.setFunctionScopeCategory(functionScopeCategory);
        authorizationInfo.setFunctionInfoList(Arrays.asList(functionInfo));

        Gson json = new Gson();
        // Gson writes the Java field names, so the keys here are camelCase (expiresIn,
        // functionInfoList), not the snake_case keys the converter reads.
        String jsonStr = json.toJson(authorizationInfo);
        System.out.println(jsonStr);

        Map<String, Object> map = json.fromJson(jsonStr, Map.class);
        System.out.println(map);
        // Parsed into an untyped Map, Gson returns 7100 as the Double 7100.0, which is why the
        // converter casts to double before intValue.
        double expiresIn = (double) map.get("expiresIn");
        System.out.println(expiresIn);
        List<Map<String, Object>> functionInfoMapList = (List<Map<String, Object>>) map.get("functionInfoList");
        if (!CollectionUtils.isEmpty(functionInfoMapList)) {
            List<FunctionInfo> functionInfos = new ArrayList<>();
            for (Map<String, Object> funcMap : functionInfoMapList) {
                FunctionInfo info = new FunctionInfo();
                FunctionScopeCategory category = new FunctionScopeCategory();
                // Uses the camelCase key functionScopeCategory, matching this round-tripped JSON
                // rather than the incoming payload.
                Map<String, Object> categoryMap = (Map) funcMap.get("functionScopeCategory");
                category.setId(Double.valueOf((double) categoryMap.get("id")).intValue());
                info.setFunctionScopeCategory(category);
                functionInfos.add(info);
                System.out.println(info);
            }
        }
    }

    /**
     * 授权方授权信息
     */
    @Data
    public static class AuthorizationInfo {
        /** authorizer的appid */
        private String authorizerAppId;
        /** authorizer的授权token */
        private String authorizerAccessToken;
        /** authorizer_access_token的有效期 */
        private int expiresIn;
        /** 刷新令牌，用于获取新的authorizer_access_token */
        private String authorizerRefreshToken;
        /** 授权给开发者的权限集列表 */
        private List<FunctionInfo> functionInfoList;
    }

    /**
     * Wraps one permission-set entry; only its category is kept.
     */
    @Data
    public static class FunctionInfo {
        private FunctionScopeCategory functionScopeCategory;
    }

    @Data
    public static class FunctionScopeCategory {
        /**
         * Filled from the truncated Double id of funcscope_category.
         */
        private int id;
    }
}
