/*
 * Declares links between an app user's openid and groups: save, update, listing a user's groups,
 * finding one link by category, and removal by group and openid or by row id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoOpenidGroupPo;

import java.util.List;

public interface GongzhonghaoOpenidGroupDao {

    Integer save(GongzhonghaoOpenidGroupPo po);

    Integer update(GongzhonghaoOpenidGroupPo po);

    Integer saveOrUpdate(GongzhonghaoOpenidGroupPo po);

    List<GongzhonghaoOpenidGroupPo> getGroupsByOpenId(String appId, String openId);

    /**
     * Returns a single link despite its plural name; getGroupsByOpenId returns the full list.
     */
    GongzhonghaoOpenidGroupPo getGroupsByOpenIdAndCategoryId(String appId, String openId, Integer categoryId);
    /**
     * Removes every link between the openid and this group; deleteUserGroupConnById removes one.
     */
    Integer deleteUserGroupConn(String groupId, String openid);

    Integer deleteUserGroupConnById(Integer id);
}
