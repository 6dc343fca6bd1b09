/*
 * Integer codes for the audience a reply strategy targets: members, non-members, or both.
 */
package com.ixtavan.umgzh.dal.constant;

import lombok.Data;

/** 回复策略权限 */
@Data
public class GongzhonghaoStrategyPermissionType {
    public static Integer HUIYUAN = 1;         //面向会员
    public static Integer NON_HUIYUAN = 2;     //面向非会员
    public static Integer ALL = 3;             //全部
}
