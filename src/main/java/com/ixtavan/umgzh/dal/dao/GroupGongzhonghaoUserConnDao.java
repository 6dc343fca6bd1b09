/*
 * Links a WeChat id to an openid; reverse lookups go from openid to WeChat id and from WeChat id
 * plus app id to openid.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GroupGongzhonghaoUserConnPo;

public interface GroupGongzhonghaoUserConnDao {

    Integer saveOrUpdate(GroupGongzhonghaoUserConnPo connPo);


    Integer save(GroupGongzhonghaoUserConnPo connPo);

    Integer update(GroupGongzhonghaoUserConnPo connPo);

    String getWechatIdByOpenId(String openId);

    String getOpenIdByWechatId(String wechatId, String appId);

}
