/*
 * Links an openId and a wechatId to an accountId, with adminType and status.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class AdminPo {
    private Integer id;
    private Integer accountId;
    private String openId;
    private String wechatId;
    private Integer adminType;
    private Integer status;
}
