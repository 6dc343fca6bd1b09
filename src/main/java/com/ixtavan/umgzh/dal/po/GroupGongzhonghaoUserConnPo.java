/*
 * Links an app user's openId to a wechatId.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GroupGongzhonghaoUserConnPo {
    private Integer id;
    private String appId;
    private String openId;
    private String wechatId;
}
