package com.ixtavan.umgzh.dal.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The add request's fields plus the task to change.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ModifyGongzhonghaoInviteTaskRequest extends AddGongzhonghaoInviteTaskRequest {
    private Integer id;
}
