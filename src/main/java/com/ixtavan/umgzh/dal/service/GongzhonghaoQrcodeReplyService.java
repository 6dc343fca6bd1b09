package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoQrcodeReplyPo;
import com.ixtavan.umgzh.dal.request.EditQrStrategyListRequest;
import com.ixtavan.umgzh.dal.request.FindQrStrategyListRequest;

import java.util.List;

/**
 * saveDefault takes a category id and saveDefaultByAccountId an account id. saveDafaultList takes a
 * list of category ids.
 */
public interface GongzhonghaoQrcodeReplyService {
	

	Boolean save(GongzhonghaoQrcodeReplyPo qr);

	Boolean update(EditQrStrategyListRequest request);
	
	GongzhonghaoQrcodeReplyBo getById(Integer id);
	
	GongzhonghaoQrcodeReplyBo getByCategoryId(Integer categoryId);

	List<GongzhonghaoQrcodeReplyBo> getListByAccountId(FindQrStrategyListRequest request);

	void saveDefault(Integer categoryId);

	/**
	 * Takes a whole list of category ids in one call.
	 */
	void deleteCategoryIds(List<Integer> allCategoryIds);

	void saveDafaultList(List<Integer> categoryIds);
	
	void saveDefaultByAccountId(Integer accountId);

	void updateGroupQrcode(String groupId);

	/**
	 * The position and size are boxed Integers, so null is possible, and the method returns
	 * Boolean.
	 */
	Boolean updateImageFeature(Integer categoryId, Integer posX, Integer posY, Integer width, Integer height);
}
