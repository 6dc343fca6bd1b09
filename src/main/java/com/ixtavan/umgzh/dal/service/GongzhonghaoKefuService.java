package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.bo.CustomerMessageRecordBo;

import java.util.Date;
import java.util.List;

/**
 * Date, Boolean and Integer parameters are boxed and may be null. isCloseRobotReply and
 * isPickRecent are primitive and must always be given.
 */
public interface GongzhonghaoKefuService {

	//查询某个连天记录中的所有消息
	List<CustomerMessageRecordBo> queryMessageRecords(String appId, boolean isCloseRobotReply, Integer msgId, boolean isPickRecent, Integer maxSize,
			Date createDate, Boolean isCloseCustomReply);
    
	//发送客服消息
	void sendCustomerMessage(String appId, Integer msgType,List<String> addressList,  String content,Integer chatRecordId,String fromUsername);

	//获取CustomerMessageRecordPo的所有属性
	List<CustomerMessageRecordBo> queryContextRecords(Integer chatRecordId,Integer range);

	//查询指定公众号给指定openId发送客服消息当前允许的发送条数
	Integer getLeftRecordCount(Integer chatRecordId, String appId, Date date);
}
