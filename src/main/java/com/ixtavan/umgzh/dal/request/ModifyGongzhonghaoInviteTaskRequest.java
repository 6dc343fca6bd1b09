package com.ixtavan.umgzh.dal.request;

import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;

import java.util.List;

import lombok.Data;

@Data
public class ModifyGongzhonghaoInviteTaskRequest {
    private Integer id;
    private String appId;
    private String topic;
    private String keywords;
    private Integer limits;
    private String background;
    private String cardUrl;
    private String styles;
    private String ownerOpenId;
    private Boolean forcePush;
    private List<GongzhonghaoReplyContentPo> finishContent;
    private String firstInvitationCompleteNotification;
    private String otherInvitationCompleteNotification;
    private String getInviteCardNotification;
    private Integer points;
}
