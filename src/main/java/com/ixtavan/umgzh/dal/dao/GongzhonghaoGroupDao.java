package com.ixtavan.umgzh.dal.dao;

import java.util.List;

public interface GongzhonghaoGroupDao {

    Integer updateChatroomByGroupid(String groupId, Integer isSelect);

    List<String> getChatroomIdByCategoryId(int categoryId);

    /**
     * Picks one chatroom in the category, given an is_select value.
     */
    String getSelectChatroom(int categoryId, int isSelected);

    boolean updateSelectChatroomSelect(int categoryId, int isSelected);
}
