/*
 * Declares storage for invitation links between an inviter openid and an invited openid within one
 * app, with searches by nickname or openid and an invite count for each inviter and task.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteUserConnPo;

import java.util.List;

public interface GongzhonghaoInviteUserConnDao {

    Integer save(GongzhonghaoInviteUserConnPo po);
    
    Integer update(GongzhonghaoInviteUserConnPo po);

    Integer saveOrUpdate(GongzhonghaoInviteUserConnPo gongzhonghaoInviteUserConnPo);

    /**
     * A connection is identified by appId, openId and invitedOpenId together; updateStatus uses the
     * same three keys.
     */
    GongzhonghaoInviteUserConnPo getInfo(String appId, String openId, String invitedOpenId);

    /**
     * Returns a Boolean, whereas save and update return an Integer.
     */
    Boolean updateStatus(String appId, String openId, String invitedOpenId, Integer status);

    /**
     * Both user searches are limited to one app id and return a list.
     */
    List<GongzhonghaoInviteUserConnPo> getUserListByNickname(String nickname, String appId);

    List<GongzhonghaoInviteUserConnPo> getUserListByOpenId(String openId, String appId);

    /**
     * Narrows the count by app, inviter and task together.
     */
    Integer getInviteCount(String appId, String inviter, Integer taskId);
}
