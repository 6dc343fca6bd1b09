/*
 * Reads subscribe resource app info by account id, app id or index.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.SubscribeResourceAppIdPo;

public interface SubscribeResourceAppIdDao {

    SubscribeResourceAppIdPo getAppInfoByAccountId(Integer accountId);

    SubscribeResourceAppIdPo getAppInfoByAppId(String appId);

    SubscribeResourceAppIdPo getAppInfoByIndex(Integer index);
}
