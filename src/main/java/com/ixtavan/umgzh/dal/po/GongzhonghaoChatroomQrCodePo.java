/*
 * Like ChatroomQrCodePo but per appId, with mediaId and wechatUrl added and no isValid flag.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.Date;

import lombok.Data;

@Data
public class GongzhonghaoChatroomQrCodePo {
    private Integer id;
    private String groupId;
    private String url;
    private String name;
    private String appId;
    private String mediaId;
    private Date createTime;
    private Date updateTime;
    private String wechatUrl;
}
