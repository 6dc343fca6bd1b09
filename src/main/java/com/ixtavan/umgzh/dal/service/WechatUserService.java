/*
 * Declares lookup of an official-account user by openId and appId.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;

public interface WechatUserService {
    public GongzhonghaoUserPo getUserInfo(String openId, String appId);
}
