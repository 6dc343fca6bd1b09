/*
 * Declares storage for QR code reply settings tied to category ids: writes return Boolean, reads
 * return business objects, listing by account is paged with a matching count, and default rows are
 * added or removed for single categories or lists of them.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoQrcodeReplyPo;

import java.util.List;

public interface GongzhonghaoQrcodeReplyDao {
    Boolean save(GongzhonghaoQrcodeReplyPo po);

    Boolean update(GongzhonghaoQrcodeReplyPo po);

    Boolean saveOrUpdate(GongzhonghaoQrcodeReplyPo po);

    /**
     * Looks up by row id; getByCategoryId looks up by category, although its parameter is also
     * named id.
     */
    GongzhonghaoQrcodeReplyBo getById(Integer id);

    List<GongzhonghaoQrcodeReplyBo> getListByAccountId(Integer accountId, PageDto page);

    Integer getAllCount(Integer accountId);

    /**
     * Adds a default for one category; saveDafaultList does the same for a list.
     */
    void saveDefault(Integer categoryId);

    void deleteCategoryIds(List<Integer> categoryIds);

    void saveDafaultList(List<Integer> toAdd);

    GongzhonghaoQrcodeReplyBo getByCategoryId(Integer id);

    /**
     * Keyed by category id, like updateImageFeature.
     */
    void updateCurrentNumber(Integer categoryId, Integer curNum);

    /**
     * Matches on categoryId, not on id.
     */
    Boolean updateImageFeature(Integer categoryId, Integer posX, Integer posY, Integer width, Integer height);
}
