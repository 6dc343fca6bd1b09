package com.ixtavan.umgzh.dal.def;

/**
 * Message types and event types share one int space; events start at 33.
 */
public class GongzhonghaoMsgType {
	//消息类型
	public static int TXT = 1;//文字消息
	public static int IMG = 2;//图片消息
	public static int QRCODE = 3;//二维码消息
	public static int CARD = 4;//名片消息

	//消息事件
	public static int GUANZHU = 33;//关注
	public static int SCAN = 34;//扫描
	public static int VIEW = 35;//点击菜单跳转链接
}
