/*
 * Reads subscribe resource page info by id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.SubscribeResourcePagePo;

public interface SubscribeResourcePageDao {
    SubscribeResourcePagePo getPageInfo(Integer id);
}
