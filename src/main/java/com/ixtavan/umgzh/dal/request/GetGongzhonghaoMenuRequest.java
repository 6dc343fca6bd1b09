/*
 * Names the account and app whose menu is requested.
 */
package com.ixtavan.umgzh.dal.request;

import lombok.Data;

@Data
public class GetGongzhonghaoMenuRequest {
    private Integer accountId;
    private String appId;
}
