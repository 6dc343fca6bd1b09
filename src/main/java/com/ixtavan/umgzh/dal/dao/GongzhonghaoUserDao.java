/*
 * Declares lookups for gongzhonghao users by openid, nickname, union id and app or gongzhonghao
 * id, along with save-or-update and delete by openid. Some methods return the user record, and
 * some only report whether a match exists.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;

import java.util.List;

public interface GongzhonghaoUserDao {

    int saveOrUpdate(GongzhonghaoUserPo userPo);

    GongzhonghaoUserPo getInfoByOpenid(String openid);

    GongzhonghaoUserPo getInfoByOpenidAndGongzhonghao(String openid, String gongzhonghaoId);

    //根据openid或者昵称，获取可能匹配的用户列表
    List<GongzhonghaoUserPo> getMatchUser(String openid, String nickname);

    /**
     * This overload matches on two nickname forms within a group id, where the overload above
     * matches on openid or nickname.
     */
    List<GongzhonghaoUserPo> getMatchUser(String nickname, String sbNickname, String groupId);


    int delete(String openid);

    /**
     * The find methods return only whether a matching user exists, not the record.
     */
    boolean findUserByOpenid(String appId, String openid);

    boolean findUserByNickname(String appId, String nickname, String city);

    boolean findUserByOpenIdAndGongzhonghaoId(String gongzhonghaoId, String openid);

    GongzhonghaoUserPo getInfoByOpenidAndAppId(String openid, String gongzhonghaoAppId);

    /**
     * Lookup by union id within one gongzhonghao id.
     */
    GongzhonghaoUserPo getUserInfoByUnionId(String unionId, String gongzhonghaoId);

}
