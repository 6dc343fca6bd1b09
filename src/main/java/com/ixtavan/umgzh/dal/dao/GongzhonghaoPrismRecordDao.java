/*
 * Declares a single save for prism records that returns an Integer.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoPrismRecordPo;

public interface GongzhonghaoPrismRecordDao {

    Integer save(GongzhonghaoPrismRecordPo gongzhonghaoPrismRecordPo);
}
