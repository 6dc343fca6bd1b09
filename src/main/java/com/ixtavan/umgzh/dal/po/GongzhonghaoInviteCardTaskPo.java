package com.ixtavan.umgzh.dal.po;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Lombok builds accessors, equals, hashCode and toString from every field, including the
 * finishContent list.
 */
@Data
public class GongzhonghaoInviteCardTaskPo {
    /**
     * A new object starts with imageName as an empty string and type as true; every other field,
     * id included, is null until set.
     */
    private Integer id;
    //需求主题
    private String topic;
    //公众号appId
    private String appId;
    //公众号名称
    private String gongzhonghaoName;
    //关键字
    private String keywords;
    //邀请人数限制
    private Integer limits;
    //背景URL
    private String background;
    //邀请卡样式
    private String styles;
    //推送邀请卡消息URL
    private String cardUrl;
    //邀请卡截图名
    private String imageName = "";
    //公众号跳转URL
    private String wechatUrl;
    //信息发布者OpenId
    private String ownerOpenId;
    //是否强制推送
    private Boolean forcePush;
    //邀请成功回复消息
    private List<GongzhonghaoReplyContentPo> finishContent;
    // 0 助理 1 裂变
    private Boolean type = true;
    //创建时间
    private Date createTime;
    //更新时间
    private Date updateTime;
    //二维码位置,X坐标
    private Integer qrcodePosx;
    //二维码位置,y坐标
    private Integer qrcodePosy;
    //二维码宽度
    private Integer qrcodeWidth;
    //二维码高度
    private Integer qrcodeHeight;
    //二维码URL
    private String qrcodeUrl;
    //首次邀请成功后的通知消息内容
    private String firstInvitationCompleteNotification;
    //非首次邀请成功后的通知消息内容
    private String otherInvitationCompleteNotification;
    //获取邀请卡通知内容
    private String getInviteCardNotification;
    //邀请卡邀请成功后赠送的积分数
    private Integer points;
}
