/*
 * Declares operations on the link rows that join group strategies to categories. Links can be
 * saved, deleted by link id, by strategy id, or by one or several category ids, and looked up from
 * either side. getStrategyIdsByCategoryIds returns one page of strategy ids, optionally filtered
 * by keyword.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.po.GroupStrategyCategoryConnPo;

import java.util.List;

public interface GroupStrategyCategoryConnDao {
    int save(GroupStrategyCategoryConnPo connPo);
    
    int deleteById(int id);

    int deleteByStrategyId(int strategyId);
    
    int deleteByCategoryId(int categoryId);
    
    int deleteByCategoryIds(List<Integer> categoryIds);
    
    List<GroupStrategyCategoryConnPo> getGroupStrategyCategoryConnPosByStrategyId(int strategyId);
    
    List<GroupStrategyCategoryConnPo> getGroupStrategyCategoryConnPosByStrategyIds(List<Integer> strategyIds);
    
    List<GroupStrategyCategoryConnPo> getGroupStrategyCategoryConnPosByCategoryId(int categoryId);
    
    List<GroupStrategyCategoryConnPo> getGroupStrategyCategoryConnPosByCategoryIds(List<Integer> categoryIds);

    List<Integer> getStrategyIdsByCategoryIds(List<Integer> categoryIds, PageDto pageDto);

    List<Integer> getStrategyIdsByCategoryIds(List<Integer> categoryIds, String keyword, PageDto pageDto);

    /**
     * Takes the same category ids and keyword as the keyword overload of
     * getStrategyIdsByCategoryIds but no page, so the two together give a page and its total.
     */
    int getStrategyIdCountByCategoryIds(List<Integer> categoryIds, String keyword);
}
