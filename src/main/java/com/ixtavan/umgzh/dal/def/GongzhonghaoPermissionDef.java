/*
 * Who a setting applies to: members 1, non-members 2, everyone 3.
 */
package com.ixtavan.umgzh.dal.def;

public class GongzhonghaoPermissionDef {
	public static final int HUIYUAN = 1;//会员
	public static final int NON_HUIYUAN = 2;//非会员
	public static final int ALL = 3;//不设置
}
