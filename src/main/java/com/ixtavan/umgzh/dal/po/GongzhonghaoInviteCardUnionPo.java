/*
 * Pairs an appId with a fuwuhaoAppId under a Boolean status.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GongzhonghaoInviteCardUnionPo {
    private Integer id;
    private String appId;
    private String fuwuhaoAppId;
    private Boolean status;
}
