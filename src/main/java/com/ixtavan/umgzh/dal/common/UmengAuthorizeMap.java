/*
 * Maps three fixed host names to an authorization mode, either bind or cookie, building a fresh
 * map on each call.
 */
package com.ixtavan.umgzh.dal.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 按域名区分授权方式（bind 或 cookie）
 */
@Data
public class UmengAuthorizeMap {
    public static Map<String, String> getUmengAuthrizedMap() {
        // A new HashMap each time, so changes a caller makes never reach other callers; an
        // unlisted host gets null from get.
        Map<String, String> umengAuthorizeMap = new HashMap<>();
        umengAuthorizeMap.put("m-lm.genshuixue.com", "bind");
        umengAuthorizeMap.put("m.genshuixue.com", "cookie");
        umengAuthorizeMap.put("nxjy.weiruanmeng.com", "cookie");
        return umengAuthorizeMap;
    }
}
