/*
 * An account's resource entry with description, image, keyword, status flag and position index.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class SubscribeResourceListPo {
    private Integer id;
    private Integer accountId;
    private String description;
    private String imgUrl;
    private String keyword;
    private Boolean status;
    private Integer index;
}
