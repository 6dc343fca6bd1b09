/*
 * One card row per appId, openid and taskId; its id feeds the card's QR scene id, and mediaId
 * holds the uploaded image.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.Date;

import lombok.Data;

@Data
public class GongzhonghaoInviteCardMediaPo {
    private Integer id;
    private String appId;
    private String openid;
    private String mediaId;
    private String filePath;
    private String url;
    private Integer taskId;
    private Date createTime;
    private Date updateTime;
}
