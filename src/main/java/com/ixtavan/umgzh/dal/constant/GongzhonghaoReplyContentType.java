/*
 * Integer codes for the kind of content a reply carries: text, image, card, link or QR code.
 */
package com.ixtavan.umgzh.dal.constant;

/** 回复的内容类型 */
public class GongzhonghaoReplyContentType {
    public static final int TEXT    = 1;    //文字
    public static final int IMAGE   = 2;    //图片
    public static final int CARD    = 3;    //卡片
    public static final int LINK    = 4;    //链接
    public static final int QRCODE  = 5;    //二维码
}
