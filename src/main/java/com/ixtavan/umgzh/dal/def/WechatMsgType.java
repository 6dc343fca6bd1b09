package com.ixtavan.umgzh.dal.def;

/**
 * Do not mix these codes with GongzhonghaoMsgType: image is 3 here but 2 there.
 */
public class WechatMsgType {
	public static final int TEXT = 1;//文字消息
	public static final int IMAGE = 3;//图片消息
	public static final int VOICE = 34;//语音消息
	public static final int CONTACT_CARD = 42;//名片消息
	public static final int MSG_CARD = 49;//卡片式消息

	public static final int SYS = 10000; // 系统消息
	public static final int SYS_B = 10002; // 系统消息
}
