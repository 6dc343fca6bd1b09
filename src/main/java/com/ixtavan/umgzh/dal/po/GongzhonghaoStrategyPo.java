/*
 * Lombok @Data bean for one reply strategy; the keyword starts empty and permission starts at
 * GongzhonghaoPermissionDef.ALL.
 */
package com.ixtavan.umgzh.dal.po;

import com.ixtavan.umgzh.dal.def.GongzhonghaoPermissionDef;

import lombok.Data;

@Data
public class GongzhonghaoStrategyPo {

    private Integer id;
    private Integer replyType; //0 关注后回复, 1 关键字回复
    private String keyword = ""; //触发关键字
    private Integer permission = GongzhonghaoPermissionDef.ALL; //1 仅客户组 可进群, 2 仅个人可进群
    private String appId;
    private Integer isStop;
}
