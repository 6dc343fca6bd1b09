/*
 * Codes for reply content kinds; 6 to 8 are skipped, and news is 9.
 */
package com.ixtavan.umgzh.dal.def;

public class GongzhonghaoReplyContentType {
	public static final int TEXT = 1;
	public static final int IMAGE = 2;
	public static final int CARD = 3;
	public static final int LINK = 4;
	public static final int QRCODE = 5;

	public static final int NEWS = 9; // 新闻
}
