/*
 * Declares the persistence operations for AdminPo rows. Rows are found by account id combined with
 * a wechat id or open id, or by open id, union id or wechat id alone. The get methods return one
 * AdminPo, while most find methods return lists. The two map methods take a list of ids and return
 * String-to-String maps.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.po.AdminPo;

import java.util.List;
import java.util.Map;

public interface AdminDao {
    int save(AdminPo adminPo); 
    
    int update(AdminPo adminPo);
    
    int saveOrUpdate(AdminPo adminPo);
    
    AdminPo getAdminPoByAccountIdAndWechatId(Integer accountId, String wechatId);
    
    AdminPo getAdminPoByAccountIdAndOpenId(Integer accountId, String openId);
    
    List<AdminPo> getAdminPosByAccountId(Integer accountId);

    List<AdminPo> getLegalAdminPosByAccountId(Integer accountId);
    
    List<AdminPo> findAdminPosByOpenId(String openId);

    List<AdminPo> findAdminPosByUnionId(String unionId);

    List<AdminPo> findAdminPosByAccountIdAndWechatIds(int accountId, List<String> wechatIds);

    /**
     * This is the only lookup here that takes a PageDto, so it is the paged form of the account-id
     * queries.
     */
    List<AdminPo> findAdminPosByAccountId(Integer accountId, PageDto pageDto);

    List<AdminPo> findAdminPosByWechatId(String wechatId);

    /**
     * Sets openId on the rows with wechatId; the return value is the number of rows changed.
     */
    int updateByWechatId(String wechatId, String openId);

    AdminPo getUnRegisteredAdminPoByOpenId(String openId);

    AdminPo getOneAdminPoByOpenId(String openId);

    AdminPo getOneAdminPoByWechatId(String wechatId);

    Map<String, String> getOpenId2WechatIdMap(List<String> openIds);

    Map<String, String> getWechatId2OpenIdMap(List<String> wechatIds);

}
