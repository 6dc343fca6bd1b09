/*
 * Declares chatroom and friend lookups and message sending. QrService calls getWechatRoomInfo to
 * get a room's QR code URL and nickname when none is cached.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.storm.sun.api.common.proto.SunChat;

import java.util.List;
import java.util.Map;

public interface WechatClientService {

    public SunWeChatroom getWechatRoomInfo(String chatRoomId);

    /**
     * Batch form of getWechatRoomInfo, taking a list of chatroom ids and returning a map of rooms.
     */
    public Map<String, SunWeChatroom> findWechatRoomInfos(List<String> chatroomIds);

    /**
     * 查询群成员数
     * @param chatroomIds 群ids
     * @return key为群Id，value为相应的群成员数
     */
    public Map<String, Integer> queryChatroomMemeberCount(List<String> chatroomIds);

    /**
     * This overload sends to one address. The overload taking a List of addresses sends to
     * several.
     */
    public void send(Integer weChatMsgType, String content, String address, Integer addressType);

    public void send(SunChat chat);

    /**
     * Map-returning batch form of getWechatFriendByWechatId.
     */
    public Map<String, WeChatFriend> queryFriendInfos(List<String> wechatIds);

    public WeChatFriend getWechatFriendByWechatId(String wechatId);

    public void send(Integer weChatMsgType, String content, List<String> addressList, Integer addressType);

    public void send(List<SunChat> chats);

    /**
     * List-returning counterpart of queryFriendInfos for the same ids.
     */
    List<WeChatFriend> getWechatFriendsByWechatIds(List<String> wechatIds);

}
