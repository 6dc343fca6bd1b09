/*
 * Declares persistence operations for GroupStrategyPo rows. They cover save and update, lookup by
 * one or several ids, a filtered list for one account, deletion by one or several ids, and a batch
 * switch of the fuzzyMatch flag. getGlobalGroupStrategyPo looks up one strategy by keyword alone,
 * with no account id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GroupStrategyPo;

import java.util.List;

public interface GroupStrategyDao {
    int save(GroupStrategyPo groupStrategyPo);
    
    int update(GroupStrategyPo groupStrategyPo);
    
    int saveOrUpdate(GroupStrategyPo groupStrategyPo);
    
    GroupStrategyPo getGroupStrategyPoById(int id);
    
    List<GroupStrategyPo> getGroupStrategyPosByIds(List<Integer> ids);
    
    /**
     * 公众号-社群策略-关键字管理列表
     * 
     * @param accountId 公众号id （必须）
     * @param groupStrategyId 策略id（可选）
     * @param strategyType 策略类型（可选）
     * @param keyword 关键词 （可选）
     */
    List<GroupStrategyPo> getGroupStrategyPos(int accountId, int groupStrategyId, int strategyType, String keyword);

    int deleteById(int id);
    
    int deleteByIds(List<Integer> searchIds);
    
    int updateFuzzyMatch(List<Integer> searchIds, boolean fuzzyMatch);

    GroupStrategyPo getGlobalGroupStrategyPo(String keyword);
}
