/*
 * Per account: an appid with its appUrl and templateId.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class SubscribeResourceAppIdPo {
    private Integer id;
    private Integer accountId;
    private String appid;
    private String appUrl;
    private String templateId;
}
