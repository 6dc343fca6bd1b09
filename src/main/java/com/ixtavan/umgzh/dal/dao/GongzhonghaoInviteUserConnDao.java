package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteUserConnPo;

import java.util.List;

public interface GongzhonghaoInviteUserConnDao {

    Integer save(GongzhonghaoInviteUserConnPo po);
    
    Integer update(GongzhonghaoInviteUserConnPo po);

    Integer saveOrUpdate(GongzhonghaoInviteUserConnPo gongzhonghaoInviteUserConnPo);

    /**
     * A connection is identified by appId, qrCodeKey and unionId together; updateStatus uses the
     * same three keys.
     */
    GongzhonghaoInviteUserConnPo getInfo(String appId, String qrCodeKey, String unionId);

    Boolean updateStatus(String appId, String qrCodeKey, String unionId, Integer status);

    List<GongzhonghaoInviteUserConnPo> getUserListByNickname(String appId, String nickname);

    /**
     * Filters by gongzhonghaoId rather than appId, unlike the other queries here.
     */
    List<GongzhonghaoInviteUserConnPo> getUserListByOpenId(String gongzhonghaoId, String openId);

    Integer getInviteCount(String appId, String inviter, Integer inviteType);
}
