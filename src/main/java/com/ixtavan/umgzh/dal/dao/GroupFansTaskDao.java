/*
 * Reads and saves a group fans task result by task id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GroupFansTaskPo;

public interface GroupFansTaskDao {
    GroupFansTaskPo getInfoByTaskId(Integer taskId);

    Integer save(Integer taskId, Boolean qrUrlResult);
}
