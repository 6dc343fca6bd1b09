/*
 * One incoming message or event: user, app, type, content, time as a Timestamp, event type and
 * sceneId.
 */
package com.ixtavan.umgzh.dal.request;

import java.sql.Timestamp;

import lombok.Data;

@Data
public class GongzhonghaoMsgRequest {
    private String openid;
    private Integer type;
    private String content;
    private Timestamp time;
    private String gongzhonghaoId;
    private String appId;
    private String eventType;
    private Integer sceneId;
}
