package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoMsgRecordPo;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;

import java.util.Date;
import java.util.List;

public interface GongzhonghaoMsgDao {
    Integer save(GongzhonghaoMsgRequest gongzhonghaoEventPo);

    Integer getMsgCount(String messageId);

    /**
     * Reads at most maxBatchNum records after recordId, in either direction, from startTime on;
     * getLeftRecordCount takes the same recordId, appId and startTime.
     */
    List<GongzhonghaoMsgRecordPo> queryMessageRecords(String appId, Integer recordId, boolean desc, Integer
            maxBatchNum, Date startTime);

    void updateReplyContent(Integer recordId, Integer replyContentId);

    GongzhonghaoMsgRecordPo getMsgInfoById(Integer recordId);

    List<GongzhonghaoMsgRecordPo> queryMessageRecordsByRange(String appId, String fromUserName, Integer startId, Integer endId);

    Integer getLeftRecordCount(Integer recordId, String appId, Date startTime);
}
