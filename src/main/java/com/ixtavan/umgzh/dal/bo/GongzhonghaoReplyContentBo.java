/*
 * One reply item without the strategyId that GongzhonghaoReplyContentPo carries.
 */
package com.ixtavan.umgzh.dal.bo;

import lombok.Data;

@Data
public class GongzhonghaoReplyContentBo {
    private Integer id;
    private Integer contentType;
    private String content;
    private Integer contentOrder;
    private String mediaId;
}
