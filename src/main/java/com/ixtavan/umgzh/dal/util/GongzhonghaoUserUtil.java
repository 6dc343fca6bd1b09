package com.ixtavan.umgzh.dal.util;

import com.ixtavan.commons.lang.utils.http.HttpClientUtils;
import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.exception.InvalidAppidException;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GongzhonghaoUserUtil {
    private final static Logger log = LoggerFactory.getLogger(GongzhonghaoUserUtil.class);

    /**
     * Maps camelCase fields of the po to snake_case JSON keys, so a field fooBar reads the key
     * foo_bar.
     */
    private static Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * 根据openid来获取用户信息
     * @param openId
     */
    public static GongzhonghaoUserPo getInfoByOpenid(String openId, String token) throws InvalidAppidException {
        // Returns null whenever the call or the parse fails; errcode 40001 leaves as
        // InvalidAppidException so the caller can refresh the token.
        String url = AuthorizationWechatApi.getUserInfoUrl(token, openId);

        GongzhonghaoUserPo userInfo = null;
        try {
            log.info("get user info: url = " + url);

            String res = HttpClientUtils.doGet(url, null);
            log.info("get user info: res = " + res);
            if (res.contains("\"errcode\":40001")) {
                throw new InvalidAppidException(res);
            }
            userInfo = gson.fromJson(res, GongzhonghaoUserPo.class);
            log.info(gson.toJson(userInfo));
        } catch (InvalidAppidException e) {
            throw e;
        } catch (Exception e) {
        	log.info("get user info failed" + e.toString());
        }

        return userInfo;
    }

    /**
     * Same request as getInfoByOpenid, but it never throws. A body with errcode 40001 is logged as
     * an error and returns null, and any other failure also returns null.
     */
    public static GongzhonghaoUserPo getInfoByOpenidWithoutException(String openId, String token) {
        String url = AuthorizationWechatApi.getUserInfoUrl(token, openId);

        GongzhonghaoUserPo userInfo = null;
        try {
            log.info("get user info: url = " + url);

            String res = HttpClientUtils.doGet(url, null);
            log.info("get user info: res = " + res);
            if (res.contains("\"errcode\":40001")) {
                log.error("获取token冲突 !!!");
                return null;
            }
            userInfo = gson.fromJson(res, GongzhonghaoUserPo.class);
            log.info(gson.toJson(userInfo));
        } catch (Exception e) {
            log.info("get user info failed: ", e);
        }

        return userInfo;
    }

}
