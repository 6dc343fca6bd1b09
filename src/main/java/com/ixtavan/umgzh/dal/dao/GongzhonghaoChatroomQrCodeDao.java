/*
 * Declares storage for chatroom QR code records that are scoped by group id and mostly by app id,
 * with reads by one group, a batch of groups, an account, or staleness.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoChatroomQrCodePo;

import java.util.List;

public interface GongzhonghaoChatroomQrCodeDao {

    int save(GongzhonghaoChatroomQrCodePo gongzhonghaoChatroomQrCodePo);

    int update(GongzhonghaoChatroomQrCodePo gongzhonghaoChatroomQrCodePo);

    int saveOrUpdate(GongzhonghaoChatroomQrCodePo gongzhonghaoChatroomQrCodePo);

    GongzhonghaoChatroomQrCodePo getQrCodePoByGroupId(String groupId, String appId);

    /**
     * All chatroom ids in one call share the single app id passed alongside them, and the same
     * holds for the batch delete.
     */
    List<GongzhonghaoChatroomQrCodePo> findChatroomQrCodePosByGroupIds(List<String> chatroomIds, String appId);

    /**
     * Takes no app id and returns a list, so rows for the group under different apps can all come
     * back.
     */
    List<GongzhonghaoChatroomQrCodePo> findChatroomByGroupid(String groupId);

    int delChatroomQrCodePosByGroupId(List<String> chatroomIds, String appId);

    /**
     * Takes no arguments, so callers cannot choose the time window.
     */
    List<GongzhonghaoChatroomQrCodePo> getUnupdatedGroupInAWeek();

    List<GongzhonghaoChatroomQrCodePo> getGroupsByAccount(Integer accountId);
}
