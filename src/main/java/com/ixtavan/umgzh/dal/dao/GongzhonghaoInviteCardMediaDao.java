package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardMediaPo;

public interface GongzhonghaoInviteCardMediaDao {
    Integer saveOrUpdate(GongzhonghaoInviteCardMediaPo po);

    /**
     * Records are matched on appId, key and mediaType together.
     */
    GongzhonghaoInviteCardMediaPo getInfo(String appId, String key, Integer mediaType);

    GongzhonghaoInviteCardMediaPo getInfoById(Integer mediaId);

    void deleteById(Integer id);
}
