/*
 * Looks up one user record by app id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoUmengUserPo;

public interface GongzhonghaoUmengUserDao {

    GongzhonghaoUmengUserPo getUserByAppId(String appId);

}
