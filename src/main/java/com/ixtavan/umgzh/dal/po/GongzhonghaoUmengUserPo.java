/*
 * An appId with a Boolean scope; Lombok's getter is getScope.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GongzhonghaoUmengUserPo {
    private Integer id;
    private String appId;
    private Boolean scope;
}
