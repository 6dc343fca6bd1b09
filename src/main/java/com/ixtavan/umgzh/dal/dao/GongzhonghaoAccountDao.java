package com.ixtavan.umgzh.dal.dao;

import java.util.List;

public interface GongzhonghaoAccountDao {

    String getUAccount(Integer accountId);

    /**
     * Takes an open id in addition to the account id.
     */
    String getWechatId(Integer accountId, String openId);

    List<String> getUHelper(Integer accountId);

    List<String> getAllWechats(Integer accountId);
}
