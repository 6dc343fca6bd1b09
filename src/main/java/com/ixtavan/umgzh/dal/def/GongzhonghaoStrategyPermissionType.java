/*
 * Same permission codes as the int constants, held as reassignable Integer fields.
 */
package com.ixtavan.umgzh.dal.def;

import lombok.Data;

@Data
public class GongzhonghaoStrategyPermissionType {
	public static Integer HUIYUAN = 1;
	public static Integer NON_HUIYUAN = 2;
	public static Integer ALL = 3;
}
