/*
 * Join row pairing a strategyId with a categoryId.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GroupStrategyCategoryConnPo {
    private Integer id;
    private Integer strategyId;
    private Integer categoryId;
}
