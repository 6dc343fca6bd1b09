/*
 * A stored message: type, raw content, message time and record time, status, and the app and user
 * it belongs to.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.Date;

import lombok.Data;

@Data
public class GongzhonghaoMsgRecordPo {
    private Integer id;
    private Integer type;
    private String rawContent;
    private Date time;
    private Date createTime;
    private String gongzhonghaoId;
    private Integer status;
    private String appId;
    private String openId;
}
