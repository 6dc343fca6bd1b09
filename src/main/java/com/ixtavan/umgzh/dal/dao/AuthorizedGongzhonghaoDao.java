/*
 * Declares storage for authorized accounts keyed by app id, with lookups by account id and by
 * account identifier, and deletion by app id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;

import java.util.List;

public interface AuthorizedGongzhonghaoDao {
    Integer save(AuthorizedGongzhonghaoPo po);

    Integer update(AuthorizedGongzhonghaoPo po);

    Integer saveOrUpdate(AuthorizedGongzhonghaoPo po);

    AuthorizedGongzhonghaoPo getAuthorizedGongzhonghaoByAppid(String appId);

    Integer deleteAuthorizedGongzhonghaoByAppid(String appId);

    List<AuthorizedGongzhonghaoPo> getGongzhonghaoAccountList(Integer accountId);

    AuthorizedGongzhonghaoPo getLatestNotVerifyGongzhonghao(Integer accountId);

    /**
     * Returns a single String, so an account with several authorized accounts yields one app id
     * here; getGongzhonghaoAccountList returns them all.
     */
    String getOneAppIdByAccountId(Integer accountId);

    /**
     * Has the same signature as getAuthorizedGongzhonghaoByAppid, so callers choose between the
     * two by name alone.
     */
    AuthorizedGongzhonghaoPo getInfoByAppid(String appid);

    AuthorizedGongzhonghaoPo getInfoByGongzhonghaoId(String gongzhonghaoId);
}
