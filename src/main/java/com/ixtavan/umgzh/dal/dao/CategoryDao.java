/*
 * Declares persistence operations for CategoryPo rows, scoped by account id. They cover save and
 * update, lookups by id or by account and name, all of an account's categories or their ids, and
 * batch delete. getUndesignatedCategory and getAllCategoryPo each return a single category for an
 * account.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.po.CategoryPo;

import java.util.List;

public interface CategoryDao {
    int save(CategoryPo categoryPo); 
    
    int update(CategoryPo categoryPo);
    
    int saveOrUpdate(CategoryPo categoryPo);
    
    CategoryPo getCategoryPoById(int id);
    
    CategoryPo getCategoryPoByAccountIdAndName(Integer accountId, String name);
    
    List<CategoryPo> getCategoryPosByAccountId(Integer accountId);
    
    List<Integer> getCategoryIdsByAccountId(int accountId);
    
    CategoryPo getUndesignatedCategory(Integer accountId);
    
    CategoryPo getAllCategoryPo(int accountId);

    int delCategorys(List<Integer> categoryIdss);

    List<CategoryPo> getCategoryPos(List<Integer> categoryIds, String name, PageDto pageDto);

    List<CategoryPo> getCategoryPos(List<Integer> categoryIds);

    /**
     * Takes the same category ids and name as the paged getCategoryPos, so the two together give
     * one page and the total count for paging.
     */
    int getCategoryListCount(List<Integer> categoryIds, String name);
}
