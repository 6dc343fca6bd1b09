/*
 * Holds one customer chat message record: the sender's identity, optional group context, message
 * type and content, creation time, and reply, speaking and marking flags. Lombok @Data generates
 * its accessors, equals, hashCode and toString.
 */
package com.ixtavan.umgzh.dal.bo;

import java.util.Date;

import lombok.Data;

@Data
public class CustomerMessageRecordBo {
	
	private Integer chatRecordId;
	private String wechatId;
	private String openId;
	private String nickname;
	private String groupNickname;  //群昵称
	private String headImg;
	private Integer weChatMsgType;
	private String content;
	private Boolean isMember;
	private String groupId;
	private String groupName;
	private Date createTime;
	private Boolean hasReplied;    //是否已经回复   已回复的为true，未回复的为false
	private Boolean hasSpeaked;   //是否发言过
	private Boolean hasMarked;
	private Boolean isReply;
	

}
