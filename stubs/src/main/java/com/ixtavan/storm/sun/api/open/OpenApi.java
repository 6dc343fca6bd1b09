package com.ixtavan.storm.sun.api.open;

import java.util.List;

import com.ixtavan.storm.sun.api.common.proto.QueryCondition;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunChat;

/** Stand-in for the robot platform's open API (Dubbo interface), members the code calls only. */
public interface OpenApi {

    SunApiResponse send(SunChat chat);

    /** data: a map whose "data" entry maps group id to SunWeChatroom. */
    SunApiResponse queryChatroomInfo(List<String> groupIds, QueryCondition condition);

    /** data: group id to member count. */
    SunApiResponse queryChatrommMemberCount(List<String> groupIds);

    /** data: wechat id to WeChatFriend. */
    SunApiResponse queryFriendInfo(List<String> wechatIds);
}
