package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardMediaPo;

public interface GongzhonghaoInviteCardMediaDao {
    Integer saveOrUpdate(GongzhonghaoInviteCardMediaPo po);

    /**
     * Records are matched on appId, openId and taskId together.
     */
    GongzhonghaoInviteCardMediaPo getInfo(String appId, String openId, Integer taskId);

    GongzhonghaoInviteCardMediaPo getInfoById(Integer id);

    void deleteById(Integer id);
}
