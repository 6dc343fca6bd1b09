/*
 * Declares persistence operations for ChatroomPo rows, keyed by group id and grouped by category
 * id. Besides save and update, it offers counts and group-id lists per category.
 * updateChatroomsCategoryId moves all chatrooms of several categories into one category,
 * batchUpdateCategory moves listed groups into a category, and deleteGroups removes groups by id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.ChatroomPo;

import java.util.List;

public interface ChatroomDao {
    int save(ChatroomPo chatroomPo); 
    
    int update(ChatroomPo chatroomPo);
    
    int saveOrUpdate(ChatroomPo chatroomPo);
    
    ChatroomPo getChatroomPoByGroupId(String groupId);
    
    List<ChatroomPo> getChatroomPosByGroupIds(List<String> groupIds);
    
    List<ChatroomPo> getChatroomPosByCategoryId(Integer categoryId);
    
    List<ChatroomPo> getChatroomPosByCategoryIds(List<Integer> categoryIds);
    
    int getGroupCountByCategoryIds(List<Integer> categoryIds);

    int getGroupCountByCategoryId(int categoryId);
    
    List<String> getChatroomIdByCategoryId(int categoryId);
    
    List<String> getChatroomIdsByCategoryIds(List<Integer> categoryIds);

    int updateChatroomsCategoryId(List<Integer> originCategoryIds, int desCategoryId);

    int deleteGroups(List<String> groupIds);

    int batchUpdateCategory(List<String> groupIds, int categoryId);
    
    List<String> findOutGroupIdsByGroupIds(List<String> groupIds);

}
