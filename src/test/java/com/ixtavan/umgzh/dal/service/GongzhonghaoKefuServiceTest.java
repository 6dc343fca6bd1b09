/*
 * Exercises the customer-service inbox and reply sending of GongzhonghaoKefuService against a
 * Spring context with a real database. The message helper stores each incoming message through
 * GongzhonghaoMsgDao under this instance's app id and open id and returns its chat id. The inbox
 * test compares the order, types and counts of those ids. The reply test must first put the verify
 * ticket in Redis, authorize the app on WechatStandIn and add the authorized-account row before
 * sending, because the sends reach WechatStandIn. It then checks the recorded messages and files
 * together with the inbox, where each reply appears after the message it answers.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.bo.CustomerMessageRecordBo;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMsgDao;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;
import com.ixtavan.umgzh.dal.util.RedisClient;

import standin.WechatStandIn;

/** J15 customer-service inbox; J16 text and image replies. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class GongzhonghaoKefuServiceTest {

    @Resource
    private GongzhonghaoKefuService kefuService;
    @Resource
    private GongzhonghaoMsgDao gongzhonghaoMsgDao;
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * One nanoTime value per test instance; JUnit builds a new instance for each test method, so
     * every test gets its own app and follower and its inbox queries see only its own messages.
     */
    private final String run = String.valueOf(System.nanoTime()), app = "wxk" + run, openId = "ok" + run;

    @Test
    public void inboxListsRecordsContextAndCount() {
        // Stored type 2 comes back as WeChat message type 3 while type 1 stays 1, as the list 1,
        // 3, 1 below shows.
        int r1 = message(1, "hi"), r2 = message(2, "<img/>"), r3 = message(1, "bye");

        List<CustomerMessageRecordBo> all = kefuService.queryMessageRecords(app, false, null, false, 10, null, false);
        assertEquals(Arrays.asList(r1, r2, r3), ids(all));
        assertEquals(Arrays.asList(1, 3, 1), all.stream().map(CustomerMessageRecordBo::getWeChatMsgType).collect(Collectors.toList()));
        assertEquals("Kim bye", all.get(0).getNickname() + " " + all.get(2).getContent());
        // With the fourth argument true and a limit of 2, only the latest two records r2 and r3
        // come back, still in ascending order.
        assertEquals(Arrays.asList(r2, r3), ids(kefuService.queryMessageRecords(app, false, null, true, 2, null, false)));
        // Anchored at r2 with the last flag true, only the record newer than r2, here r3, is
        // returned.
        assertEquals(Arrays.asList(r3), ids(kefuService.queryMessageRecords(app, false, r2, false, 10, null, true)));
        // A context of 5 around r2 covers all three records, since fewer than 5 exist.
        assertEquals(Arrays.asList(r1, r2, r3), ids(kefuService.queryContextRecords(r2, 5)));
        // Counted from r1, the records left are r2 and r3, giving 2.
        assertEquals(Integer.valueOf(2), kefuService.getLeftRecordCount(r1, app, null));

        // An unknown app or a chat id of -1 yields null rather than an empty list, while the count
        // falls back to 0.
        assertNull(kefuService.queryMessageRecords("none" + app, false, null, false, 10, null, false));
        assertNull(kefuService.queryContextRecords(-1, 5));
        assertEquals(Integer.valueOf(0), kefuService.getLeftRecordCount(null, "none" + app, null));
    }

    @Test
    public void repliesAreSentAndRecorded() {
        WechatStandIn wechat = WechatStandIn.start();
        // The ticket goes into Redis and the app is authorized and given a row with its refresh
        // token and the gh_ id used by the stored messages, so the sends below can be made for
        // this app.
        RedisClient.getInstance().setMap("uqun_thirdplatform", "verify_ticket", wechat.verifyTicket());
        wechat.authorize(app, "Kefu", 2, 0);
        jdbcTemplate.update("INSERT INTO um.am_authorized_gongzhonghao_info(app_id, refresh_token, gongzhonghao_id) VALUES(?, ?, ?)",
                app, wechat.refreshToken(app), "gh_" + app);
        wechat.registerUser(app, openId, new HashMap<>());
        // Only this path is served, with the bytes "PNG"; the r3 reply uses a path with no entry,
        // so its fetch fails.
        wechat.files.put("/reply" + run + ".png", "PNG".getBytes());
        int r1 = message(1, "price?"), r2 = message(1, "photo?"), r3 = message(1, "another?");
        // WechatStandIn may already hold messages from other tests, so only entries from this size
        // on are checked.
        int before = wechat.messages.size();

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured to inspect the request log and is restored in finally, so a
        // failing send does not leave it redirected.
        System.setErr(new PrintStream(log, true));
        try {
            kefuService.sendCustomerMessage(app, 1, Arrays.asList(openId), "10 yuan", r1, "agent" + run);
            kefuService.sendCustomerMessage(app, 2, Arrays.asList(openId), "http://img.example/reply" + run + ".png", r2, "agent" + run);
            // an image that cannot be fetched is neither sent nor recorded as a reply
            kefuService.sendCustomerMessage(app, 2, Arrays.asList(openId), "http://img.example/none" + run + ".png", r3, "agent" + run);
        } finally {
            System.setErr(err);
        }
        // the posted request is logged without the access token in its URL
        assertTrue(log.toString().contains("httppost:/cgi-bin/message/custom/send"));
        assertFalse(log.toString().contains("send?access_token="));
        List<JSONObject> sent = wechat.messages.subList(before, wechat.messages.size());
        assertEquals("10 yuan", sent.get(0).getJSONObject("text").getString("content"));
        // The fetched bytes were uploaded: the media id in the image reply resolves to a /mmbiz/
        // file holding the same "PNG" bytes.
        assertArrayEquals("PNG".getBytes(), wechat.files.get("/mmbiz/" + sent.get(1).getJSONObject("image").getString("media_id")));

        List<CustomerMessageRecordBo> inbox = kefuService.queryMessageRecords(app, false, null, false, 10, null, false);
        assertEquals(2, sent.size());
        // Reply rows are blanked to null, so the five entries read as each incoming message
        // followed by its reply; r3 has none because its image could not be fetched.
        assertEquals(Arrays.asList(r1, null, r2, null, r3), inbox.stream().map(b -> b.getIsReply() == null ? b.getChatRecordId() : null)
                .collect(Collectors.toList()));
        assertTrue(inbox.get(0).getHasReplied());
        // The text reply at index 1 carries the agent id in its openId field, and the image reply
        // at index 3 has WeChat type 2.
        assertEquals("10 yuan agent" + run + " 2", inbox.get(1).getContent() + " " + inbox.get(1).getOpenId() + " " + inbox.get(3).getWeChatMsgType());
    }

    /** A message of the follower Kim, who is stored with the first one. */
    private int message(int type, String content) {
        // The NOT EXISTS guard inserts Kim only on the first call, so later messages reuse the
        // same follower row instead of adding duplicates.
        jdbcTemplate.update("INSERT INTO um.am_gongzhonghao_user(openid, nickname, gongzhonghao_id) SELECT ?, 'Kim', ? FROM DUAL"
                + " WHERE NOT EXISTS (SELECT 1 FROM um.am_gongzhonghao_user WHERE openid = ?)", openId, "gh_" + app, openId);
        GongzhonghaoMsgRequest msg = new GongzhonghaoMsgRequest();
        msg.setOpenid(openId);
        msg.setAppId(app);
        msg.setGongzhonghaoId("gh_" + app);
        msg.setType(type);
        msg.setContent(content);
        msg.setTime(new Timestamp(System.currentTimeMillis()));
        return gongzhonghaoMsgDao.save(msg);
    }

    /**
     * Reduces records to their chat ids in list order, so order and membership can be compared in
     * one assertion.
     */
    private List<Integer> ids(List<CustomerMessageRecordBo> records) {
        return records.stream().map(CustomerMessageRecordBo::getChatRecordId).collect(Collectors.toList());
    }
}
