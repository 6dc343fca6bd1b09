/*
 * Declares persistence operations for GroupReplyContentPo rows: save, update and saveOrUpate,
 * lookup and delete by id, and listing or deleting every content row tied to one strategy id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GroupReplyContentPo;

import java.util.List;

public interface GroupReplyContentDao {
    int save(GroupReplyContentPo groupReplyContentPo);
    
    int update(GroupReplyContentPo groupReplyContentPo);
    
    int saveOrUpate(GroupReplyContentPo groupReplyContentPo);
    
    GroupReplyContentPo getGroupReplyContentPoById(int id);
    
    List<GroupReplyContentPo> getGroupReplyContentPos(Integer strategyId);
    
    int delGroupReplyContentPoById(int id);
    
    int delGroupReplyContentPosByStrategyId(int strategyId);
}
