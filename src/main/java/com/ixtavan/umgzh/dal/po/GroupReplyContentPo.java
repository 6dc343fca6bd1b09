/*
 * One reply item of a strategy, placed by contentOrder.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GroupReplyContentPo {
    private Integer id;
    private Integer contentType;
    private String content;
    private Integer strategyId;
    private Integer contentOrder;
}
