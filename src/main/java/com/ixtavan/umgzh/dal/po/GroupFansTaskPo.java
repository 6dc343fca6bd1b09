/*
 * Links a taskId to a Boolean status, so getStatus may return null.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GroupFansTaskPo {
    private Integer id;
    private Integer taskId;
    private Boolean status;
}
