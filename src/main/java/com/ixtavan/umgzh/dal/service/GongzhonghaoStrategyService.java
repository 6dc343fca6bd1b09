/*
 * Declares operations on reply strategies. They list strategies, look up details by strategy id or
 * by keyword within an app, and add, update and delete strategies. Others change a strategy's
 * status and check menu keys for an app.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoReplyDetailBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoStrategyBo;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoStrategyRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoStrategyListRequest;
import com.ixtavan.umgzh.dal.request.ModifyGongzhonghaoStrategyRequest;

import java.util.List;

public interface GongzhonghaoStrategyService {
	
	List<GongzhonghaoStrategyBo> getGongzhonghaoStrategyList(GetGongzhonghaoStrategyListRequest request);
	
	GongzhonghaoReplyDetailBo getGongzhonghaoStrategyDetailByStrategyId(Integer strategyId);
	
	GongzhonghaoReplyDetailBo getGongzhonghaoStrategyDetailByKeyword(String keyword,String appId);

	/**
	 * Returns a list of Integers, unlike updateGongzhonghaoStrategy, which returns a single
	 * Integer.
	 */
	List<Integer> addGongzhonghaoStrategy(AddGongzhonghaoStrategyRequest request);

	Integer updateGongzhonghaoStrategy(ModifyGongzhonghaoStrategyRequest request);

	boolean deleteGongzhonghaoStrategy(Integer strategyId);

	/**
	 * Returns a list of strings for the given appId and key list.
	 */
	List<String> checkMenuStrategy(String appId,List<String> keyList);
	
	/**
	 * Takes the new status as a boxed Integer and returns a primitive boolean, as
	 * deleteGongzhonghaoStrategy does.
	 */
	boolean modifyGongzhonghaoStrategy(Integer strategyId, Integer status);
}
