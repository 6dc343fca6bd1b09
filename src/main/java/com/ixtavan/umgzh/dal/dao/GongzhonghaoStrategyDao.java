package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.po.GongzhonghaoStrategyPo;

import java.util.List;

/**
 * Data access for strategy rows, filtered by app id, status, keyword and type.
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
    List<GongzhonghaoStrategyPo> getGongzhonghaoStrategyPos(List<String> appIds, Integer status, String keyword, Integer type, PageDto page);

    Integer getGongzhonghaoStrategyPosCount(List<String> appIds, Integer status, String keyword, Integer type);

    List<GongzhonghaoStrategyPo> getGongzhonghaoStrategyByAppId(String appId);

    Integer updateStrategyStatus(Integer id, Integer status);

    /**
     * Takes both app id and strategy id, not the id alone.
     */
    Integer stopGongzhonghaoStrategy(String appId, Integer strategyId);
}
