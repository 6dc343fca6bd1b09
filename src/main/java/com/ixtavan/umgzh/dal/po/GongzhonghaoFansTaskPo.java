/*
 * A fans task row: topic, app, image, strategy and category ids, stop flag and owner; createTime
 * is an Integer here.
 */
package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GongzhonghaoFansTaskPo {
    private Integer id;
    private String topic;
    private String appId;
    private Integer checkType;
    private String imageUrl;
    private String imageName;
    /**
     * Lombok's accessors follow this spelling: getMedisId, setMedisId.
     */
    private String medisId;
    private Integer groupStrategyId;
    private Integer gongzhonghaoStrategyId;
    private Integer checkCategoryId;
    private Integer checkedCategoryId;
    private Integer isStop;
    private Integer accountId;
    private String openId;
    private Integer createTime;
}
