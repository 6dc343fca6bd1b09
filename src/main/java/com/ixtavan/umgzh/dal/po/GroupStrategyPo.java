package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GroupStrategyPo {

    private Integer id;
    private Integer triggerType; // 1 关注 2 触发
    private Integer replyType; // 1 文本消息 2 邀请卡片 3 图片 4 小程序
    private String keyword = "";
    private Integer gapTime = 0; // 单位分钟
    private Integer maxCount = 0; // 0无限制
    /**
     * By default a matched strategy stops later replies, and keyword matching is exact.
     */
    private Boolean isStop = true; // 回复该条策略后是否停止后续回复
    private Boolean isFuzzyMatch = false; // 触发方式为触发的时候，是否模糊匹配
}
