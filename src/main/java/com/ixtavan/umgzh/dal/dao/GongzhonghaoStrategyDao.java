package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.po.GongzhonghaoStrategyPo;

import java.util.List;

/**
 * Data access for strategy rows, filtered by app id, reply type, keyword and permission.
 */
public interface GongzhonghaoStrategyDao {

    int save(GongzhonghaoStrategyPo strategyPo);

    int update(GongzhonghaoStrategyPo strategyPo);

    int delete(Integer id);

    int saveOrUpdate(GongzhonghaoStrategyPo gongzhonghaoStrategyPo);

    GongzhonghaoStrategyPo getGongzhonghaoStrategyPoById(int id);

    /**
     * List and count take the same filters, so a page and its total agree. Only the list applies
     * page.
     */
    List<GongzhonghaoStrategyPo> getGongzhonghaoStrategyPos(List<String> appIds, Integer replyType, String keyword, Integer permission, PageDto page);

    Integer getGongzhonghaoStrategyPosCount(List<String> appIds, Integer replyType, String keyword, Integer permission);

    List<GongzhonghaoStrategyPo> getGongzhonghaoStrategyByAppId(String appId);

    Integer updateStrategyStatus(Integer id, Integer status);

    /**
     * Takes an app id and the status to set, not a strategy id.
     */
    Integer stopGongzhonghaoStrategy(String appId, Integer status);
}
