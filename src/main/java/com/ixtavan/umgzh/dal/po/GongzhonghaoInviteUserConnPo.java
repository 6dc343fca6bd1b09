/*
 * One inviter-to-invitee link per task; the invite processor sets status 1 once the link is
 * counted.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.Date;

import lombok.Data;

@Data
public class GongzhonghaoInviteUserConnPo {
    private String appId;
    private String openId;
    private String invitedOpenId;
    private Integer status;
    private String nickName;
    private Integer taskId;
    private Date createTime;
    private Date updateTime;
}
