/*
 * A keyword strategy for one appId; res is a list of String-to-Integer maps.
 */
package com.ixtavan.umgzh.dal.bo;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class GongzhonghaoStrategyBo {
    private Integer id;
    private String appId;
    private String keyword;
    private Integer permission;
    private Integer status;
    private List<Map<String, Integer>> res;
}
