/*
 * Declares persistence for fans tasks: whole-object writes, status-only changes, paged queries by
 * app ids or account id with count methods on the same filters, and lookups by check and checked
 * category.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.po.GongzhonghaoFansTaskPo;

import java.util.List;

public interface GongzhonghaoFansTaskDao {
    Integer save(GongzhonghaoFansTaskPo po);

    Integer update(GongzhonghaoFansTaskPo po);

    Integer saveOrUpdate(GongzhonghaoFansTaskPo po);

    /**
     * Takes only a task id and a status, rather than the whole object that update takes.
     */
    Integer updateStatus(Integer taskId, Integer status);

    List<GongzhonghaoFansTaskPo> getFansTaskByAppId(String appId);

    /**
     * Pairs with getFansCountByAppIds, which takes the same appIds and status but no page.
     */
    List<GongzhonghaoFansTaskPo> getFansTaskByAppIds(List<String> appIds, Integer status, PageDto page);

    List<GongzhonghaoFansTaskPo> getFansTaskByAccountId(Integer AccountId, Integer status, PageDto page);

    Integer getFansCountByAppIds(List<String> appIds, Integer status);

    Integer getFansCountByAccountId(Integer AccountId, Integer status);

    /**
     * There are two overloads: this one filters by app id and check category id, the other by
     * check category id.
     */
    List<GongzhonghaoFansTaskPo> getShenheFansTasks(String appId, int checkCategoryId);

    GongzhonghaoFansTaskPo getFansTaskById(Integer id);

    /**
     * Returns category ids alone; pass them to the getShenheFansTasks overload that takes only an
     * int to fetch the tasks.
     */
    List<Integer> getShenheCategoryIds();

    List<GongzhonghaoFansTaskPo> getShenheFansTasks(int checkCategoryId);

    /**
     * Filters on checkedCategoryId, a field separate from the checkCategoryId used by both
     * getShenheFansTasks overloads.
     */
    List<GongzhonghaoFansTaskPo> getCheckedFansTasks(int checkedCategoryId);
}
