/*
 * Drives AuthorizerEventHandleService with encrypted pushes built by one shared WechatStandIn, and
 * checks message records, follower rows and the customer-service messages WechatStandIn collects.
 * The static helpers account, user, push, sent and poll, and the wechat field, are imported by
 * GongzhonghaoInviteCardServiceTest, so changing them affects that class too. Replies and rows are
 * read by polling for up to about ten seconds. For the fixed app id in
 * whitelistedAppGetsTheTestReplies, handleEvent returns an encrypted reply, which open verifies
 * and decrypts with the WXBizMsgCrypt bean.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.util.RedisClient;
import com.ixtavan.umgzh.dal.util.XmlParseUtils;
import com.ixtavan.umgzh.dal.util.aes.WXBizMsgCrypt;

import standin.WechatStandIn;

/** J11: encrypted pushes of an account's messages and events take their paths to stored rows and replies. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class AuthorizerEventHandleServiceTest {
    /**
     * Static and shared across tests and across the importing class; its messages and files only
     * accumulate, so every lookup filters by an openid that is unique to the run.
     */
    static final WechatStandIn wechat = WechatStandIn.start();

    @Resource
    private AuthorizerEventHandleService service;
    @Resource
    private WechatMaterialService wechatMaterialService;
    @Resource
    private JdbcTemplate jdbc;
    @Resource
    private WXBizMsgCrypt crypt;
    @Value("${upload_path}")
    private String uploadPath;

    /** An authorized service account and its followers. */
    static void account(JdbcTemplate jdbc, String appId, int accountId, String... openids) {
        // The values passed to authorize match the row inserted below: nick_name 'Ev',
        // service_type 2, verify_type 0.
        wechat.authorize(appId, "Ev", 2, 0, 1);
        // The same hash name the other test classes use for the verify_ticket field.
        RedisClient.getInstance().setMap("uqun_thirdplatform", "verify_ticket", wechat.verifyTicket());
        // The refresh token is the one WechatStandIn issued for appId, so the stored row agrees
        // with the authorization just set up.
        jdbc.update("INSERT INTO um.am_authorized_gongzhonghao_info(account_id, app_id, refresh_token, nick_name, service_type, "
                + "verify_type, gongzhonghao_id) VALUES(?, ?, ?, 'Ev', 2, 0, ?)", accountId, appId, wechat.refreshToken(appId), "gh_" + appId);
        for (String openid : openids) {
            // Each follower's nickname is "N" + openid; the stored-user check and the invite-card
            // web-link case both rely on this.
            user(appId, openid, "N" + openid);
        }
    }

    /** A follower as user/info describes one. */
    static void user(String appId, String openid, String nickname) {
        wechat.registerUser(appId, openid, JSONObject.parseObject("{\"sex\":1,\"city\":\"Hefei\",\"language\":\"zh_CN\",\"tagid_list\":[]}")
                .fluentPut("nickname", nickname));
    }

    /** The platform's encrypted push of a message from openid to the account. */
    static String push(AuthorizerEventHandleService service, String appId, String openid, String type, String rest) throws Exception {
        // ToUserName equals the gongzhonghao_id that account stores ("gh_" + appId), and
        // CreateTime is given in seconds.
        String[] p = wechat.push("<xml><ToUserName><![CDATA[gh_" + appId + "]]></ToUserName><FromUserName><![CDATA[" + openid
                + "]]></FromUserName><CreateTime>" + System.currentTimeMillis() / 1000 + "</CreateTime><MsgType><![CDATA[" + type
                + "]]></MsgType>" + rest + "</xml>");
        // Unlike the callback service, handleEvent here takes the app id first, then the four
        // parts of the encrypted push.
        return service.handleEvent(appId, p[0], p[1], p[2], "aes", p[3]);
    }

    /** Customer-service messages to openid (text or "image:" media id), once there are count (at most 10 s). */
    static List<String> sent(String openid, int count) throws InterruptedException {
        // Keeps messages in arrival order, turning a text into its content and an image into
        // "image:" + media_id; with count 0 the condition holds at once, so the call just reads
        // what has been sent so far.
        return poll(() -> wechat.messages.stream().filter(m -> openid.equals(m.getString("touser"))).map(m -> m.containsKey("text")
                ? m.getJSONObject("text").getString("content") : "image:" + m.getJSONObject("image").getString("media_id"))
                .collect(Collectors.toList()), got -> got.size() >= count);
    }

    /** The value once done (or after 10 s). */
    static <T> T poll(Supplier<T> value, Predicate<T> done) throws InterruptedException {
        // One read, then at most 100 more, 100 ms apart, which is about 10 s; the last value is
        // returned even when done never holds, so the caller's assertion reports the failure.
        T got = value.get();
        for (int i = 0; i < 100 && !done.test(got); i++) {
            Thread.sleep(100);
            got = value.get();
        }
        return got;
    }

    /**
     * An empty w×h RGB image encoded as PNG bytes.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Adds a strategy with permission 3 and its reply contents; a content starting with "image:"
     * is stored as type 2 with the text after the prefix as media_id, and any other content as
     * type 1 with no media id.
     */
    private void strategy(String appId, int replyType, String keyword, String... contents) {
        jdbc.update("INSERT INTO um.am_gongzhonghao_strategy(reply_type, keyword, permission, app_id) VALUES(?, ?, 3, ?)", replyType, keyword, appId);
        // The app id is unique to the test, so max(id) for it is the row just inserted.
        Integer id = jdbc.queryForObject("SELECT max(id) FROM um.am_gongzhonghao_strategy WHERE app_id=?", Integer.class, appId);
        for (String c : contents) {
            jdbc.update("INSERT INTO um.am_gongzhonghao_reply_content(content_type, content, strategy_id, content_order, media_id) "
                    + "VALUES(?, ?, ?, 0, ?)", c.startsWith("image:") ? 2 : 1, c, id, c.startsWith("image:") ? c.substring(6) : null);
        }
    }

    private int rows(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    @Test
    public void textAndImageMessagesAreStoredAndAnswered() throws Exception {
        String appId = "wxev" + System.nanoTime(), u = "o" + appId;
        account(jdbc, appId, 1, u);
        // The PNG bytes are registered under the same path that the URL passed to addImage ends
        // with.
        wechat.files.put("/ev/" + appId + ".png", png(40, 40));
        String mediaId = wechatMaterialService.addImage(uploadPath + appId + ".png", appId, "http://img.example/ev/" + appId + ".png",
                appId + ".png", true).get("mediaId");
        strategy(appId, 2, "hello", "hi there", "image:" + mediaId);
        // A reply_type 3 strategy with this fixed keyword; the later "what" message matches no
        // keyword and is expected to get this strategy's reply.
        strategy(appId, 3, "默认回复", "default reply");

        // handleEvent itself answers "success"; the strategy's two contents arrive separately, as
        // customer-service messages in order.
        assertEquals("success", push(service, appId, u, "text", "<Content>hello</Content><MsgId>1</MsgId>"));
        assertEquals(Arrays.asList("hi there", "image:" + mediaId), sent(u, 2));
        push(service, appId, u, "text", "<Content>what</Content>");
        // The default reply is the third message u has received.
        assertEquals("default reply", sent(u, 3).get(2));

        push(service, appId, u, "image", "<PicUrl>http://img.example/ev/p.png</PicUrl><MediaId>m</MediaId>");
        // Waits until three records exist: the two texts and the image.
        poll(() -> rows("SELECT count(*) FROM um.am_gongzhonghao_msg_record WHERE app_id=?", appId), n -> n == 3);
        // A text is recorded as type 1 with its content; the image below is type 2 with its PicUrl
        // as raw_content.
        assertEquals(1, rows("SELECT count(*) FROM um.am_gongzhonghao_msg_record WHERE app_id=? AND openid=? AND type=1 "
                + "AND raw_content='hello' AND gongzhonghao_id=?", appId, u, "gh_" + appId));
        assertEquals(1, rows("SELECT count(*) FROM um.am_gongzhonghao_msg_record WHERE app_id=? AND type=2 "
                + "AND raw_content='http://img.example/ev/p.png'", appId));
        // The follower row carries the nickname from the user profile registered in account.
        assertEquals(1, rows("SELECT count(*) FROM um.am_gongzhonghao_user WHERE openid=? AND nickname=?", u, "N" + u));
    }

    @Test
    public void eventsTakeTheirPaths() throws Exception {
        // One follower per event, so each event's replies can be told apart by openid.
        String appId = "wxev" + System.nanoTime(), a = "a" + appId, b = "b" + appId, c = "c" + appId, d = "d" + appId, v = "v" + appId;
        account(jdbc, appId, 1, a, b, c, d, v);
        // Per the assertion below, the reply_type 1 strategy answers a plain subscribe, a
        // subscribe with qrscene_77 and a SCAN, while the CLICK key menu_k matches the reply_type
        // 2 keyword.
        strategy(appId, 1, "关注", "welcome");
        strategy(appId, 2, "menu_k", "menu answer");

        push(service, appId, a, "event", "<Event>subscribe</Event>");
        push(service, appId, b, "event", "<Event>subscribe</Event><EventKey>qrscene_77</EventKey>");
        push(service, appId, c, "event", "<Event>SCAN</Event><EventKey>77</EventKey>");
        push(service, appId, d, "event", "<Event>CLICK</Event><EventKey>menu_k</EventKey>");
        assertEquals(Arrays.asList("welcome", "welcome", "welcome", "menu answer"),
                Arrays.asList(sent(a, 1).get(0), sent(b, 1).get(0), sent(c, 1).get(0), sent(d, 1).get(0)));

        // A VIEW event is expected to save the follower row but send nothing.
        push(service, appId, v, "event", "<Event>VIEW</Event><EventKey>http://x</EventKey>");
        assertEquals(1, (int) poll(() -> rows("SELECT count(*) FROM um.am_gongzhonghao_user WHERE openid=? AND gongzhonghao_id=?", v,
                "gh_" + appId), n -> n > 0));
        assertTrue(sent(v, 0).isEmpty());
    }

    /** An encrypted reply, checked and decrypted as the platform does. */
    private String open(String reply) throws Exception {
        // Takes MsgSignature, TimeStamp and Nonce from the reply XML and decrypts it with the same
        // crypt bean, which fails if the signature does not match.
        Map<String, String> xml = XmlParseUtils.parseXml(reply);
        return crypt.decryptMsg(xml.get("MsgSignature"), xml.get("TimeStamp"), xml.get("Nonce"), reply);
    }

    @Test
    public void whitelistedAppGetsTheTestReplies() throws Exception {
        // This fixed app id, not a run-unique one, is the case the test expects special replies
        // for.
        String appId = "wx570bc396a51b8ff8", u = "t" + System.nanoTime();
        RedisClient.getInstance().setMap("uqun_thirdplatform", "verify_ticket", wechat.verifyTicket());
        String code = wechat.authorize(appId, "Test", 2, 0, 1);
        user(appId, u, "T");
        // the replies travel encrypted, as the pushes do
        String reply = open(push(service, appId, u, "event", "<Event>LOCATION</Event>"));
        // A LOCATION event is answered with "LOCATIONfrom_callback", addressed to u.
        assertTrue(reply, reply.contains("<Content>LOCATIONfrom_callback</Content>") && reply.contains("<ToUserName>" + u));
        reply = open(push(service, appId, u, "text", "<Content>TESTCOMPONENT_MSG_TYPE_TEXT</Content>"));
        assertTrue(reply, reply.contains("<Content>TESTCOMPONENT_MSG_TYPE_TEXT_callback</Content>"));
        // The QUERY_AUTH_CODE reply is only checked to be a text message; the code itself is
        // expected back as a separate customer-service message, code + "_from_api".
        assertTrue(open(push(service, appId, u, "text", "<Content>QUERY_AUTH_CODE:" + code + "</Content>")).contains("<MsgType>text"));
        assertEquals(Arrays.asList(code + "_from_api"), sent(u, 1));
    }
}
