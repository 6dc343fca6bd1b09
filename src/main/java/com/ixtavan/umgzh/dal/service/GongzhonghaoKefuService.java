package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.bo.CustomerMessageRecordBo;

import java.util.Date;
import java.util.List;

/**
 * Date, Boolean and Integer parameters are boxed and may be null. isUser and isSearch are
 * primitive and must always be given.
 */
public interface GongzhonghaoKefuService {

	//查询某个连天记录中的所有消息
	List<CustomerMessageRecordBo> queryMessageRecords(String appId, boolean isUser, Integer customerId, boolean isSearch, Integer itemCountPerPage,
			Date endDate, Boolean hasRead);
    
	//发送客服消息
	void sendCustomerMessage(String appId, Integer msgType,List<String> customerOpenIds,  String content,Integer itemCountPerPage,String mediaId);

	//获取CustomerMessageRecordPo的所有属性
	List<CustomerMessageRecordBo> queryContextRecords(Integer customerId,Integer itemCountPerPage);

	//查询指定公众号给指定openId发送客服消息当前允许的发送条数
	Integer getLeftRecordCount(Integer accountId, String openId, Date currentDate);
}
