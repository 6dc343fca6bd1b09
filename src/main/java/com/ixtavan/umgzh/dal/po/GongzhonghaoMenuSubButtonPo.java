/*
 * A menu button; subButton nests the same type, so a menu forms a tree.
 */
package com.ixtavan.umgzh.dal.po;

import java.util.List;

import lombok.Data;

@Data
public class GongzhonghaoMenuSubButtonPo {
    private String name;
    private String type;
    private String url;
    private String key;
    private List<GongzhonghaoMenuSubButtonPo> subButton;
}
