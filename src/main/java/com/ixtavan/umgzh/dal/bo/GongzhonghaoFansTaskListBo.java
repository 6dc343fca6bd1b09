/*
 * A flat fans-task list row; unlike the task record, createTime is a Long and checkType is text.
 */
package com.ixtavan.umgzh.dal.bo;

import lombok.Data;

@Data
public class GongzhonghaoFansTaskListBo {
    private Integer id;
    private String topic;
    private Long createTime;
    private String type;
    private String createUser;
    private String checkType;
    private String gongzhonghaoName;
    private String imageName;
    private String image;
    private Integer isStop;
}
