/*
 * Declares list, add, modify, status update, delete and fetch operations on invite card tasks,
 * plus sending a card to one openid for an account's task.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardTaskPo;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoInviteTaskRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoTaskListRequest;
import com.ixtavan.umgzh.dal.request.ModifyGongzhonghaoInviteTaskRequest;

import java.util.List;

public interface GongzhonghaoInviteCardService {

    List<GongzhonghaoInviteCardTaskPo> getTaskList(GetGongzhonghaoTaskListRequest request);

    Boolean addTask(AddGongzhonghaoInviteTaskRequest request);

    Boolean modifyTask(ModifyGongzhonghaoInviteTaskRequest request);

    /**
     * The status is a boxed Boolean, so null can be passed as well as true or false.
     */
    Boolean updateTaskStatus(Integer taskId, Boolean status);

    Boolean deleteTask(Integer taskId);

    Boolean sendInviteCard(String openId, Integer accountId, Integer taskId);

    GongzhonghaoInviteCardTaskPo getTask(Integer taskId);

}
