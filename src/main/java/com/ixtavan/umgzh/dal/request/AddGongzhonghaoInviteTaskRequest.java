/*
 * Holds the input for creating an invite task, with Lombok @Data generating the accessors: card
 * text and background, the content sent on finish, notification texts and points.
 */
package com.ixtavan.umgzh.dal.request;

import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;

import java.util.List;

import lombok.Data;

@Data
public class AddGongzhonghaoInviteTaskRequest implements ValidateRequest{


    private String topic;
    private String appId;
    private String keywords;
    private Integer limits;

    private String cardTitle;
    private String cardDes;
    private String cardUrl;
    private String styles;  // 背景样式
    private String background;  // 背景图片
    private String imageName;   // 背景图片名称
    private String wechatUrl;   // 微信二维码图片链接
    private String ownerOpenId;

    private Boolean forcePush;
    private List<GongzhonghaoReplyContentPo> finishContent;
    private String firstInvitationCompleteNotification;
    private String otherInvitationCompleteNotification;
    private String getInviteCardNotification;
    private Integer points;

    @Override
    public boolean validate() {
        // Every request is accepted, because none of the fields is checked for null or blank
        // values.
        return true;
    }
}
