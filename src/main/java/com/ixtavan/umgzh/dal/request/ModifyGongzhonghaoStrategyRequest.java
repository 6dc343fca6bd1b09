package com.ixtavan.umgzh.dal.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The add request's fields plus the strategy to change and its stop state.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ModifyGongzhonghaoStrategyRequest extends AddGongzhonghaoStrategyRequest {
    private Integer id;
    private Integer isStop;
}
