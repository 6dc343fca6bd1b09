/*
 * Stores and reads the link between an app id, an openid and a union id, with a lookup by app id
 * plus openid.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoUserUnionIdConnPo;

public interface GongzhonghaoUserUnionIdConnDao {

    int save(GongzhonghaoUserUnionIdConnPo connPo);

    int save(String appId, String openId, String unionId);

    int update(GongzhonghaoUserUnionIdConnPo connPo);

    GongzhonghaoUserUnionIdConnPo getGongzhonghaoUserUnionIdConnPoByAppIdAndOpenId(String appId, String openId);

}
