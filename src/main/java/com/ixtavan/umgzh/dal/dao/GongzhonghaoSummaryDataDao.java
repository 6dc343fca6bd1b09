/*
 * Saves a summary data row and reads one back by app id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoSummaryDataPo;

public interface GongzhonghaoSummaryDataDao {

    Integer save(GongzhonghaoSummaryDataPo gongzhonghaoSummaryDataPo);

    GongzhonghaoSummaryDataPo getGongzhonghaoSummaryDataByAppid(String appId);

}
