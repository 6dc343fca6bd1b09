package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;

import java.util.List;

public interface GongzhonghaoUserDao {

    int saveOrUpdate(GongzhonghaoUserPo userPo);

    GongzhonghaoUserPo getInfoByOpenid(String openid);

    GongzhonghaoUserPo getInfoByOpenidAndGongzhonghao(String openid, String gongzhonghaoId);

    //根据openid或者昵称，获取可能匹配的用户列表
    List<GongzhonghaoUserPo> getMatchUser(String openid, String nickname);

    List<GongzhonghaoUserPo> getMatchUser(String openid, String nickname, String gognzhonghao_id);


    int delete(String openid);

    /**
     * Existence checks that return a boolean rather than the user row.
     */
    boolean findUserByOpenid(String openid, String gognzhonghao_id);

    boolean findUserByNickname(String nickname, String openid, String gognzhonghao_id);

    boolean findUserByOpenIdAndGongzhonghaoId(String openid, String gongzhonghaoId);

    GongzhonghaoUserPo getInfoByOpenidAndAppId(String openid, String gongzhonghaoAppId);

    /**
     * Lookup by union id within one app id.
     */
    GongzhonghaoUserPo getUserInfoByUnionId(String unionId, String appId);

}
