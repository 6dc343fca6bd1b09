/*
 * Every answer here carries code 0. Group ids with no table row, and wechat ids not in friends,
 * are left out of the result maps rather than reported as failures.
 */
package com.ixtavan.storm.sun.api.open;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.dubbo.config.annotation.Service;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.sun.api.common.model.SunQrCode;
import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.storm.sun.api.common.model.WeChatroom;
import com.ixtavan.storm.sun.api.common.proto.QueryCondition;
import com.ixtavan.storm.sun.api.common.proto.SunApiResponse;
import com.ixtavan.storm.sun.api.common.proto.SunChat;

/**
 * Stands in for the robot platform (Dubbo OpenApi 1.0.0), which drives WeChat accounts on other
 * machines. Sends are logged and kept in {@link #sent}. Chatrooms and member counts come from
 * um.storm_sun_wechat_chatroom: raw_content is the room record, with "qrCode" {"qrcodeUrl"} and
 * "memberCount". Friends are those the run puts in {@link #friends}, keyed by wechat id.
 */
@Service(version = "1.0.0")
public class OpenApiStandIn implements OpenApi {
    private static final Logger log = LoggerFactory.getLogger(OpenApiStandIn.class);

    public final List<SunChat> sent = new CopyOnWriteArrayList<>();
    public final Map<String, WeChatFriend> friends = new ConcurrentHashMap<>();

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Override
    public SunApiResponse send(SunChat chat) {
        log.info("robot send: {}", JSON.toJSONString(chat));
        sent.add(chat);
        return new SunApiResponse(0, null);
    }

    @Override
    public SunApiResponse queryChatroomInfo(List<String> groupIds, QueryCondition condition) {
        Map<String, SunWeChatroom> rooms = new HashMap<>();
        rooms(groupIds).forEach((id, raw) -> rooms.put(id, new SunWeChatroom(raw.toJavaObject(WeChatroom.class),
                raw.getObject("qrCode", SunQrCode.class))));
        Map<String, Object> data = new HashMap<>();
        data.put("data", rooms);
        return new SunApiResponse(0, data);
    }

    @Override
    public SunApiResponse queryChatrommMemberCount(List<String> groupIds) {
        Map<String, Integer> counts = new HashMap<>();
        rooms(groupIds).forEach((id, raw) -> counts.put(id, raw.getInteger("memberCount")));
        return new SunApiResponse(0, counts);
    }

    @Override
    public SunApiResponse queryFriendInfo(List<String> wechatIds) {
        Map<String, WeChatFriend> found = new HashMap<>();
        wechatIds.stream().filter(friends::containsKey).forEach(id -> found.put(id, friends.get(id)));
        return new SunApiResponse(0, found);
    }

    private Map<String, JSONObject> rooms(List<String> groupIds) {
        Map<String, JSONObject> rooms = new HashMap<>();
        for (String id : groupIds) {
            jdbcTemplate.query("SELECT raw_content FROM um.storm_sun_wechat_chatroom WHERE wechat_chatroom = ?",
                    rs -> { rooms.put(id, JSON.parseObject(rs.getString(1))); }, id);
        }
        return rooms;
    }
}
