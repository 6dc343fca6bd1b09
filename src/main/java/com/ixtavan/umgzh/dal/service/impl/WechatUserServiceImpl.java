/*
 * Fetches a WeChat user's profile for an authorized account. getUserInfo gets the authorizer
 * token, warns and returns null when it is blank, and otherwise calls getInfoByOpenid, falling
 * back to getInfoByOpenidWithoutException if that throws. Both helpers GET the user-info URL and
 * map the JSON response into GongzhonghaoUserPo with Gson, treating a body with errcode 40001 as
 * failure.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.ixtavan.commons.lang.utils.http.HttpClientUtils;
import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.exception.InvalidAppidException;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.WarnService;
import com.ixtavan.umgzh.dal.service.WechatUserService;
import com.google.gson.Gson;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 微信用户接口
 */
@Service
public class WechatUserServiceImpl implements WechatUserService {

    private static final Logger log = LoggerFactory.getLogger(WechatUserServiceImpl.class);

    private static Gson gson = new Gson();

    @Resource
    private WarnService warnService;
    
    @Resource
    private AuthorizationBizService authorizationBizService;

    /**
     * The InvalidAppidException thrown for errcode 40001 is raised inside the try and caught by
     * the catch below, so this returns null. A failed request or an unparsable body also returns
     * null.
     */
    private GongzhonghaoUserPo getInfoByOpenid(String openId, String token) {
        String url = AuthorizationWechatApi.getUserInfoUrl(token, openId);
        GongzhonghaoUserPo userInfo = null;
        try {
            String res = HttpClientUtils.doGet(url, null);
            log.info("get user info: url: {}, res: {} ", url, res);
            // Plain substring test on the raw body, so it matches only the exact text
            // "errcode":40001 with no space after the colon.
            if (res.contains("\"errcode\":40001")) {
                throw new InvalidAppidException(res);
            }
            // Gson fills matching fields and ignores the rest, so an error body with any other
            // errcode still yields a non-null object with empty profile fields.
            userInfo = gson.fromJson(res, GongzhonghaoUserPo.class);
        } catch (Exception e) {
            log.info("get user info failed" + e.toString());
        }
        return userInfo;
    }

    private GongzhonghaoUserPo getInfoByOpenidWithoutException(String openId, String token) {
        String url = AuthorizationWechatApi.getUserInfoUrl(token, openId);
        GongzhonghaoUserPo userInfo = null;
        try {
            String res = HttpClientUtils.doGet(url, null);
            log.info("get user info: url: {}, res: {} ", url, res);
            // This is the same lookup as getInfoByOpenid, but the errcode 40001 case returns null
            // directly instead of going through an exception.
            if (res.contains("\"errcode\":40001")) {
                log.error("获取tokenc冲突 !!!");
                return null;
            }
            userInfo = gson.fromJson(res, GongzhonghaoUserPo.class);
        } catch (Exception e) {
            log.info("get user info failed: ", e);
        }
        return userInfo;
    }

    @Override
    public GongzhonghaoUserPo getUserInfo(String openId, String appId) {
        String token = authorizationBizService.getAuthorizerAccessToken(appId);
        if (StringUtils.isBlank(token)) {
            warnService.warnSingleUser(String.format("appID %s 查询token失败", appId));
            return null;
        }
        try {
            // The fallback runs only if this call throws; it sends a fresh request with the same
            // token.
            return getInfoByOpenid(openId, token);
        } catch (Exception ex) {
            return getInfoByOpenidWithoutException(openId, token);
        }
    }


}
