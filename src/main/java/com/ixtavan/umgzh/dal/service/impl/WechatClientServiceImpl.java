/*
 * Adapts the remote OpenApi service to the WechatClientService interface, registered both as a
 * Dubbo service and as the Spring bean wechatClientService that WarnServiceImpl injects. Each
 * method forwards a request, checks the response code and casts the response data to the expected
 * map. A non-zero code is logged and then becomes null, an empty collection or simply nothing,
 * depending on the method, so each caller must handle that method's form. Sends report failure
 * only through the log.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.alibaba.dubbo.config.annotation.Reference;
import com.alibaba.dubbo.config.annotation.Service;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.storm.sun.api.common.proto.QueryCondition;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunChat;
import com.ixtavan.storm.sun.api.open.OpenApi;
import com.ixtavan.umgzh.dal.service.WechatClientService;
import com.ixtavan.umgzh.dal.util.RedisClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Service
@Component("wechatClientService")
public class WechatClientServiceImpl implements WechatClientService {
    private static final Logger log = LoggerFactory.getLogger(WechatClientServiceImpl.class);
    
    @Reference(version = "1.0.0")
    private OpenApi wechatOpenApi;
    
    RedisClient redisClient = RedisClient.getInstance();
    /**
     * Shared instance, used only to render ids into log lines.
     */
    private static final Gson json = new Gson();

    @Override
    public SunWeChatroom getWechatRoomInfo(String groupId) {

        Map<String, SunWeChatroom> roomInfos = findWechatRoomInfos(Arrays.asList(groupId));
        return roomInfos == null ? null : roomInfos.get(groupId);
    }

    @Override
    public Map<String, SunWeChatroom> findWechatRoomInfos(List<String> groupIds) {

        Map<String, SunWeChatroom> sunWeChatroomMap = new HashMap<>();
        if (CollectionUtils.isEmpty(groupIds)) {
            return sunWeChatroomMap;
        }
        QueryCondition queryCondition = new QueryCondition();
        SunApiResponse response = wechatOpenApi.queryChatroomInfo(groupIds, null);
        if (response.getCode() != 0) {
            log.error("[WechatClientService] [liberate] [queryChatroomInfo response is not 0, code:" + response.getCode() + ", groupIds:" +
            json.toJson(groupIds) + "]");
            return null;
        }
        return ((Map<String, Map<String, SunWeChatroom>>)response.getData()).get("data");
        }

    @Override
    public Map<String, Integer> queryChatroomMemeberCount(List<String> groups) {
        log.info("wechatGroupId: " + groups);
        SunApiResponse response = wechatOpenApi.queryChatrommMemberCount(groups);
        log.info("response: " + new Gson().toJson(response));
        if (response.getCode() != 0) {
            log.error("[error:" + response.getCode() + "]");
            return null;
        }
        return (Map<String, Integer>) response.getData();
    }

    /**
     * 微信消息发送
     *
     * @param weChatMsgType
     * @param content
     * @param addressList
     * @param addressType
     */
    @Override
    public void send(Integer weChatMsgType, String content, List<String> addressList, Integer addressType) {
        SunChat sunChat = new SunChat();
        sunChat.setWeChatMsgType(weChatMsgType);
        sunChat.setContent(content);
        sunChat.setAddressList(addressList);
        sunChat.setAddressType(addressType);
        log.info("sendText: 222" + content);
        // A failed code is only logged. The method returns nothing, so the caller cannot tell that
        // the send failed.
        SunApiResponse response = wechatOpenApi.send(sunChat);
        if(response.getCode() != 0) {
            log.error(" [WechatClientService] [send] [wechat response is not 0, code: " + response.getCode() + "]");
        }
    }


    /**
     * Makes the same four assignments that the four-argument send makes inline.
     */
    private SunChat buildSunChat(Integer weChatMsgType, String content, List<String> addressList, Integer addressType) {
        SunChat sunChat = new SunChat();
        sunChat.setWeChatMsgType(weChatMsgType);
        sunChat.setContent(content);
        sunChat.setAddressList(addressList);
        sunChat.setAddressType(addressType);
        return sunChat;
    }

    @Override
    public void send(Integer weChatMsgType, String content, String address, Integer addressType) {

        List<String> addressList = new ArrayList<>();
        addressList.add(address);
        send(weChatMsgType, content, addressList, addressType);
    }

    @Override
    public void send(SunChat sunChat) {

        SunApiResponse response = wechatOpenApi.send(sunChat);
        if (response.getCode() != 0) {
            log.error("[WechatClientService] [send] [send response is not 0, code:" + response.getCode() + "]");
            return;
        }
    }
    
    @Override
    public void send(List<SunChat> sunChats) {
    	
        for (SunChat sunChat : sunChats) {
            send(sunChat);
        }
    }

    @Override
    public Map<String, WeChatFriend> queryFriendInfos(List<String> wechatIds) {

        SunApiResponse response = wechatOpenApi.queryFriendInfo(wechatIds);
        if (response.getCode() != 0) {
            log.error("[WechatClientService] [queryFriendInfos] [wechat response is not 0, code:" + response.getCode() + "]");
            return null;
        }
        return (Map<String, WeChatFriend>)response.getData();
    }

    /**
     * 调用微信接口，queryFriendInfo
     *
     * @param wechatId
     * @return 查不到时返回null
     */
    @Override
    public WeChatFriend getWechatFriendByWechatId(String wechatId) {
        // Takes the first of the values returned for the single id, which is null when nothing
        // comes back.
        List<WeChatFriend> weChatFriends = getWechatFriendsByWechatIds(Arrays.asList(wechatId));
        if(CollectionUtils.isEmpty(weChatFriends)){
            return null;
        }
        return weChatFriends.get(0);
    }

    /**
     * 调用微信接口，queryFriendInfo
     *
     * @param wechatIds
     * @return 查不到时返回空列表
     */
    @Override
    public List<WeChatFriend> getWechatFriendsByWechatIds(List<String> wechatIds) {
        // The values are copied into a new list in the map's iteration order, so the result is not
        // aligned with the order of wechatIds.
        SunApiResponse response = wechatOpenApi.queryFriendInfo(wechatIds);
        if (response.getCode() != 0) {
            log.error("[WechatClientService] [findWechatUser] [queryFriendInfo response is not 0, code:" +
                    response.getCode() + "]");
            return Collections.emptyList();
        }
        Collection<WeChatFriend> collection  = ((Map<String, WeChatFriend>) response.getData()).values();

        if(CollectionUtils.isEmpty(collection)){
            return Collections.emptyList();
        }
        List<WeChatFriend> weChatFriends = new ArrayList<>();
        for(WeChatFriend weChatFriend : collection){
            weChatFriends.add(weChatFriend);
        }
        return weChatFriends;
    }

}
