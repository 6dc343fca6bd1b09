package com.ixtavan.umgzh.dal.po;

import lombok.Data;

@Data
public class GongzhonghaoFansUserCheckInfoPo {
    private Integer id;
    private String groupId;
    private String wechatId;
    private Integer type;
    private String img;
    // save() binds status with setBoolean; callers leave it unset for check type 1
    private Boolean status = false;
}
