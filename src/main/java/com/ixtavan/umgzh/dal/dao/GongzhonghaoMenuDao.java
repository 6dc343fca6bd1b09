/*
 * Declares a read of one menu record per app id, plus save, update and saveOrUpdate, each
 * returning an Integer.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoMenuPo;

public interface GongzhonghaoMenuDao {
    GongzhonghaoMenuPo getGongzhonghaoMenuByAppid(String appid);

    Integer save(GongzhonghaoMenuPo po);

    Integer update(GongzhonghaoMenuPo po);

    Integer saveOrUpdate(GongzhonghaoMenuPo po);
}
