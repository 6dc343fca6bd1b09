/*
 * Ties a groupId to a category, with a selection flag and maxNumber.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class ChatroomPo {
    private Integer id;
    private String groupId;
    private Integer categoryId;
    private Boolean isSelect;
    private Integer maxNumber;
}
