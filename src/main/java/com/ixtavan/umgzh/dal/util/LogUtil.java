/*
 * Bracketed tag constants for prefixing log messages by kind, such as access, parameter, business,
 * system, fatal or performance, so lines of one kind can be searched together.
 */
package com.ixtavan.umgzh.dal.util;

public class LogUtil {

	public static final String KEY_ACCESS = "[ACCESS]";//access log前缀
	public static final String KEY_FINAL = "[FINAL]";
	public static final String KEY_PARAM_ERROR = "[PARAM_ERROR]";//参数错误
	public static final String KEY_BIZ_ERROR = "[BIZ_ERROR]";//业务错误
	public static final String KEY_SYS_ERROR = "[SYS_ERROR]";//系统错误
	public static final String KEY_EMPTY_ERROR = "[EMPTY_ERROR]";// 没有处理的情况
	public static final String KEY_CUSTOM_ERROR = "[CUSTOM_ERROR]";// 自定义错误
	public static final String KEY_FATAL = "[FATAL]";// 不应该发生的错误
	public static final String KEY_INVALID = "[INVALID]";// 没有效果的行为
	public static final String KEY_PERFORMANCE = "[PERFORMANCE]";//程序性能

}
