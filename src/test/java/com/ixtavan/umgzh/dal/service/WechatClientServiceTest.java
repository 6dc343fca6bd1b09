/*
 * Drives WechatClientService against OpenApiStandIn and the storm_sun chatroom table. Room info
 * and member counts come from rows whose raw_content JSON the test writes, and friend lookups are
 * answered from the friends map the helper fills. Every send variant ends up in the recorded sent
 * list. Room and friend ids carry a nanoTime value, so ids prefixed with none match nothing.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.storm.sun.api.common.proto.SunChat;
import com.ixtavan.storm.sun.api.open.OpenApiStandIn;
import com.ixtavan.umgzh.dal.Application;

/** J22: the bridge reaches the robot platform through Dubbo for rooms, counts, friends and sends. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class WechatClientServiceTest {

    @Resource
    private WechatClientService wechatClientService;
    @Resource
    private OpenApiStandIn openApiStandIn;
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Test
    public void bridgesToRobotPlatform() {
        String a = "room" + System.nanoTime() + "@chatroom", b = "b" + a;
        String sql = "INSERT INTO um.storm_sun_wechat_chatroom(wechat_chatroom, raw_content) VALUES(?, ?)";
        jdbcTemplate.update(sql, a, "{\"chatroomNickname\":\"Alpha\",\"qrCode\":{\"qrcodeUrl\":\"http://q/a.jpg\"},\"memberCount\":12}");
        jdbcTemplate.update(sql, b, "{\"chatroomNickname\":\"Beta\",\"memberCount\":3}");

        // The unknown room is left out, so the map holds only a and b.
        Map<String, SunWeChatroom> rooms = wechatClientService.findWechatRoomInfos(Arrays.asList(a, b, "none" + a));
        assertEquals(2, rooms.size());
        assertEquals("Alpha", rooms.get(a).getOriginal().getChatroomNickname());
        assertEquals("http://q/a.jpg", rooms.get(a).getQrCode().getQrcodeUrl());
        // Room b's JSON has no qrCode, so its QR code is null, and an unknown room yields null.
        assertNull(wechatClientService.getWechatRoomInfo(b).getQrCode());
        assertNull(wechatClientService.getWechatRoomInfo("none" + a));
        assertTrue(wechatClientService.findWechatRoomInfos(Collections.emptyList()).isEmpty());
        // Counts come from memberCount in each room's JSON, 12 and 3.
        Map<String, Integer> counts = wechatClientService.queryChatroomMemeberCount(Arrays.asList(a, b));
        assertEquals(Integer.valueOf(12), counts.get(a));
        assertEquals(Integer.valueOf(3), counts.get(b));

        WeChatFriend f1 = friend("u1" + a, "Tom"), f2 = friend("u2" + a, "Ann");
        assertEquals("Tom", wechatClientService.queryFriendInfos(Arrays.asList(f1.getUsername(), f2.getUsername()))
                .get(f1.getUsername()).getNickname());
        assertEquals("Ann", wechatClientService.getWechatFriendByWechatId(f2.getUsername()).getNickname());
        assertNull(wechatClientService.getWechatFriendByWechatId("none" + a));
        // The unknown id "x" is omitted, leaving the two registered friends.
        assertEquals(2, wechatClientService.getWechatFriendsByWechatIds(Arrays.asList(f1.getUsername(), f2.getUsername(), "x")).size());

        int before = openApiStandIn.sent.size();
        // The int overloads are read back as message type, content, address or address list, and
        // address type; the second call gives WeChat type 3 to u1 and u2.
        wechatClientService.send(1, "one", "u1", 2);
        wechatClientService.send(3, "two", Arrays.asList("u1", "u2"), 1);
        SunChat chat = new SunChat();
        chat.setContent("three");
        chat.setAddressList(Arrays.asList("u3"));
        wechatClientService.send(chat);
        wechatClientService.send(Arrays.asList(chat, chat));
        List<SunChat> sent = openApiStandIn.sent.subList(before, openApiStandIn.sent.size());
        // Five chats: the two int sends, the single chat, and the list of two chats, each recorded
        // on its own.
        assertEquals(5, sent.size());
        assertEquals(Arrays.asList("u1"), sent.get(0).getAddressList());
        assertEquals("one", sent.get(0).getContent());
        assertEquals(Integer.valueOf(2), sent.get(0).getAddressType());
        assertEquals(Arrays.asList("u1", "u2"), sent.get(1).getAddressList());
        assertEquals(Integer.valueOf(3), sent.get(1).getWeChatMsgType());
        assertEquals("three", sent.get(4).getContent());
    }

    /**
     * Registers the friend in OpenApiStandIn's map under its username, so lookups by that id find
     * it.
     */
    private WeChatFriend friend(String wechatId, String nickname) {
        WeChatFriend friend = new WeChatFriend();
        friend.setUsername(wechatId);
        friend.setNickname(nickname);
        openApiStandIn.friends.put(wechatId, friend);
        return friend;
    }
}
