/*
 * GroupReplyContentPo's type, content and order, without id or strategyId.
 */
package com.ixtavan.umgzh.dal.bo;

import lombok.Data;

@Data
public class GroupReplyContentBo {
    private Integer contentType;
    private String content;
    private Integer contentOrder;
}
