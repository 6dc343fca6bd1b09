/*
 * Lombok @Data bean for one set of summary counts tagged with appId and createTime; every count
 * starts at zero, not null.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GongzhonghaoSummaryDataPo {
    private Integer id;
    private String appId;
    private String createTime;
    private Integer news = 0; //图文消息总数
    private Integer newUser = 0; //新增用户数
    private Integer cancelUser = 0; //取消关注用户数
    private Integer userSource = 0; //用户来源：通过搜索公众号添加的用户
    private Integer userCumulate = 0; //累计关注人数
}
