/*
 * A user's status and index for one resource, by openId and resourceId.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class SubscribeResourceUserPo {
    private Integer id;
    private String openId;
    private Integer resourceId;
    private Boolean status;
    private Integer index;
}
