/*
 * Declares message record storage: saving takes a request object rather than a record, and reads
 * walk records for an app from a record id cursor in either order, with a batch limit and a start
 * time.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoMsgRecordPo;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;

import java.util.Date;
import java.util.List;

public interface GongzhonghaoMsgDao {
    Integer save(GongzhonghaoMsgRequest msgRequest);

    Integer getMsgCount(String appId);

    List<GongzhonghaoMsgRecordPo> queryMessageRecords(String appId, Integer recordId, boolean desc, Integer
            maxBatchNum, Date startTime);

    void updateReplyContent(Integer recordId, Integer status);

    GongzhonghaoMsgRecordPo getMsgInfoById(Integer recordId);

    /**
     * Reads within a range around recordId for one sender in one app.
     */
    List<GongzhonghaoMsgRecordPo> queryMessageRecordsByRange(String appId, String fromUserName, Integer recordId, Integer range);

    /**
     * Takes the same recordId, appId and startTime as queryMessageRecords, so both calls apply one
     * cursor.
     */
    Integer getLeftRecordCount(Integer recordId, String appId, Date startTime);
}
