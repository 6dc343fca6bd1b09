/*
 * Carries one fans task between layers as a mutable bean; Lombok generates its accessors, equality
 * and string form, and the group reply list holds persistence objects directly.
 */
package com.ixtavan.umgzh.dal.bo;

import com.ixtavan.umgzh.dal.po.GroupReplyContentPo;
import lombok.Data;
import lombok.ToString;

import java.util.List;

@Data
@ToString
public class GongzhonghaoFansTaskBo {
    private Integer id;
    private String topic;
    private String appId;
    private String gongzhonghaoId;
    private Integer checkType;
    private String image;
    private String imageName;
    private Integer checkedCategoryId;
    private Integer checkCategoryId;
    /**
     * A new instance starts with 0 here instead of null, and gapTime and maxCount start at 10 and
     * 5.
     */
    private Integer isStop = 0;
    private List<GroupReplyContentPo> groupReplyContent;
    private Integer gapTime = 10;
    private Integer maxCount = 5;
}
