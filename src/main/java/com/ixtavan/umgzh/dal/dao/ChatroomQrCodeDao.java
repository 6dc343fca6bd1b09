/*
 * Declares persistence operations for the QR code record of a chatroom, keyed by group id. They
 * cover save, update, single and batch lookup and batch delete, plus getUnupdatedGroupInAWeek,
 * which filters a given list of group ids.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.ChatroomQrCodePo;

import java.util.List;

public interface ChatroomQrCodeDao {
    int save(ChatroomQrCodePo chatroomQrCodePo); 
    
    int update(ChatroomQrCodePo chatroomQrCodePo);
    
    int saveOrUpdate(ChatroomQrCodePo chatroomQrCodePo);
    
    ChatroomQrCodePo getQrCodePoByGroupId(String groupId);
    
    List<ChatroomQrCodePo> findChatroomQrCodePosByGroupIds(List<String> groupIds);
    
    int delChatroomQrCodePosByGroupId(List<String> groupIds);

    List<ChatroomQrCodePo> getUnupdatedGroupInAWeek(List<String> groupIds);
}
