/*
 * An app's menu, kept whole as a fastjson JSONObject.
 */
package com.ixtavan.umgzh.dal.po;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class GongzhonghaoMenuPo {
    private String appId;
    private JSONObject menu;
}
