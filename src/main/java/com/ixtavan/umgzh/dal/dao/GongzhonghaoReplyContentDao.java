/*
 * Declares reads and writes for reply content rows, either by row id or by the strategy id that
 * owns them. Lookups return one row by id, or a list for one strategy or for a batch of strategy
 * ids, and delete and status changes can act on all of a strategy's rows at once.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;

import java.util.List;

public interface GongzhonghaoReplyContentDao {

    int save(GongzhonghaoReplyContentPo contentPo);

    int update(GongzhonghaoReplyContentPo contentPo);

    int saveOrUpate(GongzhonghaoReplyContentPo contentPo);

    GongzhonghaoReplyContentPo getGongzhonghaoReplyContentPoById(int id);

    List<GongzhonghaoReplyContentPo> getGongzhonghaoReplyContentByStrategyId(Integer id);

    List<GongzhonghaoReplyContentPo> getGongzhonghaoReplyContentByStrategyIds(List<Integer> strategyIds);

    int delGongzhonghaoReplyPoContentPoById(int id);

    int delGonghzhonghaoReplyPosByStrategyId(int id);

    int updateContentStatusByStrategyId(Integer strategyId, Integer status);
}
