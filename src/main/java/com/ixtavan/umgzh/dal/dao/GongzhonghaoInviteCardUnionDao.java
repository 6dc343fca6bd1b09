/*
 * Declares save, update and saveOrUpdate for invite card union records, plus
 * getFuwuhaoInfoByAppId, which returns a single record for an app id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardUnionPo;

public interface GongzhonghaoInviteCardUnionDao {
    Integer save(GongzhonghaoInviteCardUnionPo po);

    Integer update(GongzhonghaoInviteCardUnionPo po);

    Integer saveOrUpdate(GongzhonghaoInviteCardUnionPo po);

    GongzhonghaoInviteCardUnionPo getFuwuhaoInfoByAppId(String appId);
}
