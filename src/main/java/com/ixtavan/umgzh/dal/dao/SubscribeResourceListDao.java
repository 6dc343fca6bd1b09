/*
 * Lists subscribe resources by page index, or fetches a single resource by id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.SubscribeResourceListPo;

import java.util.List;

public interface SubscribeResourceListDao {

    List<SubscribeResourceListPo> getListByPageIndex(Integer pageIndex);

    SubscribeResourceListPo getResourcebyId(Integer id);
}
