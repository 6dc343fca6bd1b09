/*
 * Message sender, recipient, creation time, type and content; Lombok generates the accessors.
 */
package com.ixtavan.umgzh.dal.def;

import lombok.Data;

@Data
class BaseMessage {
	private String ToUserName;
	private String FromUserName;
	private long CreateTime;
	private String MsgType;
	private String Content;

	public BaseMessage() {
	}
}
