/*
 * Holds the input for adding or updating a fans task, with Lombok @Data generating the accessors,
 * and validate checks only the required fields.
 */
package com.ixtavan.umgzh.dal.request;

import com.ixtavan.umgzh.dal.bo.GroupReplyContentBo;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AddGongzhonghaoFansTaskRequest implements ValidateRequest{

    private Integer accountId;  // 主账号ID
    private String openId;

    // 添加或更新任务时的关键数据
    private Integer id;
    private String topic;
    private String appId;
    private Integer checkType;
    private String image;
    private String mediaId="";
    private String ImageName="";

    private Integer checkedCategoryId;
    private Integer checkCategoryId;
    /**
     * Unless set, isStop, gapTime and maxCount stay 0, 10 and 5.
     */
    private Integer isStop = 0;
    private List<GroupReplyContentBo> groupReplyContent;
    private Integer gapTime = 10;
    private Integer maxCount = 5;


    @Override
    public boolean validate() {
        // A whitespace-only appId or image also fails, since isBlank counts it as blank.
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(image) || checkCategoryId == null || checkedCategoryId == null) {
            return false;
        }
        return true;
    }
}
