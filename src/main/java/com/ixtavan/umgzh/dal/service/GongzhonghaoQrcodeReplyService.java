package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoQrcodeReplyPo;
import com.ixtavan.umgzh.dal.request.EditQrStrategyListRequest;
import com.ixtavan.umgzh.dal.request.FindQrStrategyListRequest;

import java.util.List;

/**
 * saveDefault and saveDefaultByAccountId take the same argument. saveDafaultList takes a list of
 * account ids.
 */
public interface GongzhonghaoQrcodeReplyService {
	

	Boolean save(GongzhonghaoQrcodeReplyPo qr);

	Boolean update(EditQrStrategyListRequest request);
	
	GongzhonghaoQrcodeReplyBo getById(Integer id);
	
	GongzhonghaoQrcodeReplyBo getByCategoryId(Integer categoryId);

	List<GongzhonghaoQrcodeReplyBo> getListByAccountId(FindQrStrategyListRequest request);

	void saveDefault(Integer accountId);

	/**
	 * Takes a whole list of category ids in one call.
	 */
	void deleteCategoryIds(List<Integer> allCategoryIds);

	void saveDafaultList(List<Integer> accountIds);
	
	void saveDefaultByAccountId(Integer accountId);

	void updateGroupQrcode(String appId);

	/**
	 * The four coordinates are boxed Integers, so null is possible, and the method returns
	 * Boolean.
	 */
	Boolean updateImageFeature(Integer accountId, Integer x1, Integer y1, Integer x2, Integer y2);
}
