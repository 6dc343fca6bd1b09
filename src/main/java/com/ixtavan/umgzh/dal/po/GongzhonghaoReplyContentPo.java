package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GongzhonghaoReplyContentPo {
    private Integer id;
    private Integer contentType;
    private String content;
    private Integer strategyId;
    private Integer contentOrder;
    private String mediaId;
    // save() binds both; some callers never set them
    private Integer categoryId = 0;
    private Integer isStop = 0;
}
