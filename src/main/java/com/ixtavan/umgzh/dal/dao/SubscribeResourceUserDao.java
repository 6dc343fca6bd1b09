/*
 * Records which resources an openid has received per page index, and whether each was pushed. It
 * lists unpushed ones and updates a resource's status for one openid.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.SubscribeResourceUserPo;

import java.util.List;

public interface SubscribeResourceUserDao {

    Integer save(String openId, Integer id, Boolean ifPush, Integer pageIndex);

    List<Integer> getListByOpenId(String openId, Integer pageIndex, Boolean ifPush);

    List<SubscribeResourceUserPo> getUnPushResourceList(String openId);

    void updateStatusByOpenIdResourceId(String openId, Integer resourceId);
}
