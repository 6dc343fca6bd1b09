/*
 * A reply to chatRecordId, with sender, WeChat message type, content and timestamps.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.Date;

import lombok.Data;

@Data
public class GongzhonghaoKefuReplyPo {
    private Integer id;
    private Integer chatRecordId;
    private String fromUsername;
    private Integer wechatMsgType;
    private String content;
    private Date createTime;
    private Date updateTime;
}
