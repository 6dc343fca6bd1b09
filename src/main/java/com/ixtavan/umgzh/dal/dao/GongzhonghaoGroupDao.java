package com.ixtavan.umgzh.dal.dao;

import java.util.List;

public interface GongzhonghaoGroupDao {

    Integer updateChatroomByGroupid(String officialNumberGroupId, Integer status);

    List<String> getChatroomIdByCategoryId(int categoryId);

    /**
     * Picks one chatroom in the category, given a left-user count.
     */
    String getSelectChatroom(int categoryId, int leftUserCount);

    boolean updateSelectChatroomSelect(int categoryId, int maxOriginId);
}
