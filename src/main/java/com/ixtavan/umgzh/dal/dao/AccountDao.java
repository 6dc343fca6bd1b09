/*
 * Persistence operations for AccountPo rows. They cover insert, update and insert-or-update,
 * single-row lookups by id, account name or auth key, and list lookups of all accounts or of a set
 * of ids.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.AccountPo;

import java.util.List;

public interface AccountDao {
    int save(AccountPo accountPo);
    
    int update(AccountPo accountPo);
    
    int saveOrUpdate(AccountPo accountPo);
    
    AccountPo getAccountPoById(int id);
    
    AccountPo getAccoutPoByName(String account);
    
    AccountPo getAccountPoByAuthKey(String authKey);

    List<AccountPo> getAllAccountPos();

    List<AccountPo> findAccountPosByAccountIds(List<Integer> accountIds);
}
