/*
 * Declares operations on fans tasks. They cover lookups by app id, account request and task id,
 * creating and updating tasks, and changing status. Others audit and recheck messages, check a
 * group and handle a changed QR code.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoFansTaskBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoFansTaskListBo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoFansTaskPo;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoFansTaskRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoFansTaskListRequest;

import java.util.List;

public interface GongzhonghaoFansTaskService 
{

	List<GongzhonghaoFansTaskPo> getFansTasksByAppid(String appId);
	
	List<GongzhonghaoFansTaskListBo> getFansTasksByAccountId(GetGongzhonghaoFansTaskListRequest request);

	boolean addNewTask(AddGongzhonghaoFansTaskRequest request);
	
	boolean updateNewTask(AddGongzhonghaoFansTaskRequest request);

	/**
	 * Returns a primitive boolean, while the status is a boxed Integer that may be null.
	 */
	boolean updateTaskStatus(Integer id, Integer status);
	
	GongzhonghaoFansTaskBo getFansTasksById(Integer taskId);
	
	/**
	 * bChecked is a Boolean and may be null, unlike the primitive parameters of
	 * isShenHeChatroom.
	 */
	Integer shenheMessage(List<String> wechatIds, String groupId, String verifyImage, Boolean bChecked);

	/**
	 * Takes a single wechat id plus an audit task id, unlike shenheMessage, which takes a list of
	 * ids and a verify image.
	 */
	Integer recheckMessage(String wechatId,Integer auditTaskId,String groupId,Boolean bChecked);
	
	boolean isShenHeChatroom(int accountId, String groupId, int type);
	
	void dealModifyQrcode(String groupId, Integer categoryId, String qrcodeUrl, Integer type);
}
