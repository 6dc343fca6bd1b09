/*
 * A user profile read with Gson. Fields named as in the JSON, such as openid and headimgurl, map
 * directly without annotations.
 */
package com.ixtavan.umgzh.dal.po;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class GongzhonghaoUserPo {
    private Integer id;
    private String openid;
    private String unionid;
    private String city;
    private String province;
    private String country;
    private String headimgurl;
    private String language;
    private String nickname;
    private String remark;
    private Integer sex;
    private String gongzhonghaoId;
    // WeChat's user info JSON names these two in snake case
    @SerializedName("subscribe_time")
    private Long subscribeTime;
    @SerializedName("tagid_list")
    private String[] tagidList;
    private String oriNickname;
    private String groupid;
}
