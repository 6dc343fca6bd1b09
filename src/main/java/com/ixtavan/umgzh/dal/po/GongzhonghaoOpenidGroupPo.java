/*
 * Maps an app user's openId to a groupId and a categoryId.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GongzhonghaoOpenidGroupPo {
    private Integer id;
    private String appId;
    private String openId;
    private String groupId;
    private Integer categoryId;
}
