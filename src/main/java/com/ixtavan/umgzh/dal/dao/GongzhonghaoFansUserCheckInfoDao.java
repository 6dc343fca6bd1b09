/*
 * Declares save, load by id and update for fans user check records, plus a batch read of recheck
 * records for a list of group ids.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoFansUserCheckInfoPo;

import java.util.List;

public interface GongzhonghaoFansUserCheckInfoDao {

    Integer save(GongzhonghaoFansUserCheckInfoPo po);

    GongzhonghaoFansUserCheckInfoPo getById(Integer id);

    Integer update(GongzhonghaoFansUserCheckInfoPo po);

    List<GongzhonghaoFansUserCheckInfoPo> getRecheckTasksByGroupIds(List<String> groupIds);
}
