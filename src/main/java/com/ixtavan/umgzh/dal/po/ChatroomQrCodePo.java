/*
 * A group's QR code, by URL and name, with an isValid flag and timestamps.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.Date;

import lombok.Data;

@Data
public class ChatroomQrCodePo {
    private Integer id;
    private String groupId;
    private String url;
    private String name;
    private Boolean isValid;
    private Date createTime;
    private Date updateTime;
}
