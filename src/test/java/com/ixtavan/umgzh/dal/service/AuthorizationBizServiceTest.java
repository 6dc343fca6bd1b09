/*
 * Integration tests of the authorization service and its neighbours, run against the real Spring
 * context, Redis, the database and a WechatStandIn started for each test. Each test first stores
 * the WechatStandIn verify ticket in Redis, then binds fresh accounts with bind, which authorizes
 * an appId on standIn and inserts the matching row. The nanoTime suffix n and the random account
 * keep rows and Redis fields of different runs apart. Only weekOldQrMediaIsRefreshed deletes what
 * it wrote.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.po.GongzhonghaoSummaryDataPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoMenuRequest;
import com.ixtavan.umgzh.dal.util.RedisClient;

import standin.WechatStandIn;

/** J1, J3, J5-J10, J19 and J24 through the WeChat stand-in. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class AuthorizationBizServiceTest {
    /**
     * HASH is the Redis hash holding the component's tokens and ticket. IMG prefixes the upload
     * and download URLs; stripping it gives the key into standIn.files.
     */
    static final String HASH = "uqun_thirdplatform", IMG = "http://img.gsxservice.local";

    @Resource
    private AuthorizationBizService service;
    @Resource
    private GongzhonghaoUmengMenuService umengMenuService;
    @Resource
    private WechatUserService wechatUserService;
    @Resource
    private JdbcTemplate jdbc;
    private WechatStandIn standIn;
    /**
     * JUnit creates a new instance for every test method, so each test gets its own suffix and
     * account.
     */
    private final String n = String.valueOf(System.nanoTime());
    /**
     * The bound below one billion leaves room for account + 1 without overflow.
     */
    private final int account = new Random().nextInt(1_000_000_000);

    @Before
    public void start() {
        standIn = WechatStandIn.start();
        // Seeds the ticket the service reads from HASH, which
        // tokensAreFetchedOnceThenServedFromRedis compares with getVerifyTicket.
        RedisClient.getInstance().setMap(HASH, "verify_ticket", standIn.verifyTicket());
    }

    /** An account authorized on the stand-in and bound in the table. */
    static String bind(WechatStandIn standIn, JdbcTemplate jdbc, String appId, int accountId, int verifyType) {
        // verifyType goes both to standIn and to the verify_type column, so the two agree.
        standIn.authorize(appId, "Shop", 2, verifyType, 1);
        // The stored refresh token is the one standIn issued for appId, which lets the service get
        // authorizer tokens for it.
        jdbc.update("INSERT INTO um.am_authorized_gongzhonghao_info(account_id, app_id, refresh_token, verify_type) VALUES(?, ?, ?, ?)",
            accountId, appId, standIn.refreshToken(appId), verifyType);
        return appId;
    }

    @Test
    public void authorizationUrl() throws Exception {
        // 42 is the account id; it appears in the callback path.
        String url = service.getAuthorizationUrl(42, "http://shop.example/done");
        // The URL must carry a pre_auth_code from standIn and end with the callback URL encoded.
        // The redirect target inside the callback is encoded a second time.
        assertTrue(url, url.startsWith("https://mp.weixin.qq.com/cgi-bin/componentloginpage?component_appid=wx3633bacc2c47e3ad"
                + "&pre_auth_code=pac.") && url.endsWith("&redirect_uri=" + URLEncoder.encode(
                    "http://localhost:8080/gongzhonghao/authorized/42?redirectUrl=" + enc("http://shop.example/done"), "UTF-8")));
    }

    @Test
    public void tokensAreFetchedOnceThenServedFromRedis() {
        RedisClient redis = RedisClient.getInstance();
        // An empty field forces a fresh component token fetch.
        redis.setMap(HASH, "access_token", "");
        String token = service.getAccessToken(), cached = redis.getMapValue(HASH, "access_token");
        // The cached field holds a larger value that contains the token, not the bare token.
        assertTrue(token.startsWith("ct.") && cached.contains(token));
        assertEquals(token, service.getAccessToken());
        // The cached value is unchanged after the second call, so that call was served from Redis.
        assertEquals(cached, redis.getMapValue(HASH, "access_token"));
        assertEquals(redis.getMapValue(HASH, "verify_ticket"), service.getVerifyTicket());

        String app = bind(standIn, jdbc, "wxt" + n, 1, 0);
        token = service.getAuthorizerAccessToken(app);
        // Authorizer tokens are cached under a field named by the appId itself.
        cached = redis.getMapValue(HASH, app);
        assertTrue(token.startsWith("at.") && cached.contains(token));
        assertEquals(token, service.getAuthorizerAccessToken(app));
        assertEquals(cached, redis.getMapValue(HASH, app));
        // An UpdateTimestamp of 0 makes the entry look expired, so a new token is fetched even
        // though accessToken is set.
        redis.setMap(HASH, app, "{\"accessToken\":\"old\",\"ExpiresIn\":7200,\"UpdateTimestamp\":0}");
        assertTrue(service.getAuthorizerAccessToken(app).startsWith("at."));
    }

    @Test
    public void boundAccountsOfTwoCustomers() {
        bind(standIn, jdbc, "wxa" + n, account, 0);
        // verifyType -1 keeps this account out of the bound list, and
        // getLatestNotCertifyGongzhonghao returns it instead.
        bind(standIn, jdbc, "wxv" + n, account, -1);
        bind(standIn, jdbc, "wxb" + n, account + 1, 1);
        // For account, only the app with verify type 0 counts as bound; the type 1 app belongs to
        // account + 1.
        assertEquals(1, service.findBindGongzhonghaoList(account).size());
        assertEquals("wxa" + n, service.findBindGongzhonghaoList(account).get(0).getAppId());
        assertEquals("wxb" + n, service.findBindGongzhonghaoList(account + 1).get(0).getAppId());
        assertEquals("wxv" + n, service.getLatestNotCertifyGongzhonghao(account).getAppId());
        // account + 1 has no app with verify type -1, so the answer is null.
        assertNull(service.getLatestNotCertifyGongzhonghao(account + 1));
    }

    @Test
    public void menuIsRewrittenStoredPostedAndReadBack() {
        String app = bind(standIn, jdbc, "wxm" + n, account, 0);
        // Registers the app as a umeng user, so createMenu rewrites its view link as checked
        // below.
        jdbc.update("INSERT INTO um.am_gongzhonghao_umeng_user(app_id, scope) VALUES(?, 1)", app);
        String click = "{\"type\":\"click\",\"name\":\"Go\",\"key\":\"K1" + n + "\"}";
        // The menu has a top-level click button K1 and a parent More whose sub buttons are a view
        // link and a click button K2.
        assertTrue(service.createMenu(app, "{\"button\":[" + click + ",{\"name\":\"More\",\"sub_button\":[{\"type\":\"view\","
                + "\"name\":\"Site\",\"url\":\"http://www.genshuixue.com/c\"},{\"type\":\"click\",\"name\":\"Hi\",\"key\":\"K2" + n + "\"}]}]}"));
        GetGongzhonghaoMenuRequest request = new GetGongzhonghaoMenuRequest();
        request.setAccountId(account);
        JSONObject stored = service.getGongzhonghaoMenu(request).getMenu();
        // The menu the service stored and the one it posted to standIn must be the same JSON,
        // rewritten link included.
        assertEquals(JSONObject.parseObject(standIn.menus.get(app)), stored);
        String site = stored.getJSONArray("button").getJSONObject(1).getJSONArray("sub_button").getJSONObject(0).getString("url");
        assertTrue(site, site.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + app));
        // Each click key becomes a strategy row for the app, so both K1 and K2 are found.
        assertEquals(2, (int) jdbc.queryForObject("SELECT count(*) FROM um.am_gongzhonghao_strategy WHERE app_id = ? AND keyword IN (?, ?)",
            Integer.class, app, "K1" + n, "K2" + n));

        // A smaller menu replaces the stored one; with no view link, nothing is rewritten.
        assertTrue(service.createMenu(app, "{\"button\":[" + click + "]}"));
        request.setAppId(app);
        assertEquals(JSONObject.parseObject("{\"button\":[" + click + "]}"), service.getGongzhonghaoMenu(request).getMenu());
        assertEquals(JSONObject.parseObject(standIn.menus.get(app)), service.getGongzhonghaoMenu(request).getMenu());
    }

    @Test
    public void yesterdaysFiguresAreStoredThenServedFromTheTable() {
        String app = bind(standIn, jdbc, "wxs" + n, 1, 0);
        // day is one day before now, in seconds.
        long day = System.currentTimeMillis() / 1000 - 86400;
        standIn.registerUser(app, "o1", Map.of("subscribe_time", day));
        standIn.registerUser(app, "o2", Map.of("subscribe_time", day));
        // o3 followed three days earlier and left on day, so it is a cancel but not a new user.
        standIn.registerUser(app, "o3", Map.of("subscribe_time", day - 3 * 86400, "unsubscribe_time", day));
        // One message record on day gives news 1.
        jdbc.update("INSERT INTO um.am_gongzhonghao_msg_record(app_id, create_time) VALUES(?, ?)", app, new java.sql.Timestamp(day * 1000));
        for (int i = 0; i < 2; i++) {
            GongzhonghaoSummaryDataPo po = service.getGongzhonghaoSummaryData(app);
            // Expected values: news 1, new users 2 (o1, o2), cancels 1 (o3), source 0 and
            // cumulative 2.
            assertEquals("1 2 1 0 2", po.getNews() + " " + po.getNewUser() + " " + po.getCancelUser() + " " + po.getUserSource() + " "
                    + po.getUserCumulate());
            // o4 follows after the first pass, yet the second pass must still see 2 new users.
            // That shows the figures come from the stored row.
            standIn.registerUser(app, "o4", Map.of("subscribe_time", day));
        }
    }

    @Test
    public void imagesGoToTheUploadServerAndWechat() throws Exception {
        String app = bind(standIn, jdbc, "wxi" + n, 1, 0);
        // Random pixels defeat PNG compression, so the service must shrink the upload below 512000
        // bytes while keeping the width of 700.
        BufferedImage image = new BufferedImage(700, 700, BufferedImage.TYPE_INT_RGB);
        Random random = new Random();
        for (int i = 0; i < 700 * 700; i++) {
            image.setRGB(i % 700, i / 700, random.nextInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] png = out.toByteArray();
        Map<String, String> result = service.uploadImageToWechat(new MockMultipartFile("img", "poster.png", "image/png", png), app);
        // standIn keeps uploaded media under /mmbiz/ plus the mediaId it returned.
        byte[] sent = standIn.files.get("/mmbiz/" + result.get("mediaId"));
        assertTrue(sent.length < 512000 && ImageIO.read(new ByteArrayInputStream(sent)).getWidth() == 700);
        // The same bytes also went to the upload server; its URL minus IMG is their key in files.
        assertArrayEquals(sent, standIn.files.get(result.get("url").replace(IMG, "")));
        assertEquals("poster.png http://mmbiz.qpic.cn/mmbiz/" + result.get("mediaId"), result.get("picName") + " " + result.get("wechatUrl"));

        File file = File.createTempFile("gsx", ".png");
        Files.write(file.toPath(), png);
        // uploadImgToGsx sends the file unchanged and answers a URL under IMG.
        assertArrayEquals(png, standIn.files.get(service.uploadImgToGsx(file.getPath(), "gsx.png").replace(IMG, "")));

        standIn.files.put("/qr" + n + ".png", png);
        // For a plain QR URL, the downloaded bytes reach WeChat unchanged.
        result = service.getMediaResult(app, IMG + "/qr" + n + ".png", "qr.png", "g" + n);
        assertArrayEquals(png, standIn.files.get("/mmbiz/" + result.get("mediaId")));
        assertEquals("http://mmbiz.qpic.cn/mmbiz/" + result.get("mediaId"), result.get("wechatUrl"));
        // a robot's own group QR code is drawn on the frame the image host serves
        standIn.files.put("/stormEarth/robotFiles/qrCode" + n + ".png", AuthorizerEventHandleServiceTest.png(430, 430));
        // This URL has a different host but a path that standIn serves. The path marks the file as
        // a robot's QR code, which gets framed.
        result = service.getMediaResult(app, "http://file.example/stormEarth/robotFiles/qrCode" + n + ".png", "qr.png", "r" + n);
        BufferedImage framed = ImageIO.read(new ByteArrayInputStream(standIn.files.get("/mmbiz/" + result.get("mediaId"))));
        // The framed image must be 680 by 730, opaque white at the corner and opaque black at
        // (125, 150).
        assertEquals("680x730 " + 0xFF000000 + " " + 0xFFFFFFFF, framed.getWidth() + "x" + framed.getHeight() + " "
                + framed.getRGB(125, 150) + " " + framed.getRGB(0, 0));
    }

    @Test
    public void weekOldQrMediaIsRefreshed() {
        // Four groups: old has a served QR code and a 7-day-old entry, and fresh is 1 day old.
        // lost has no am_chatroom_qrcode row, and dead has one pointing at a file standIn lacks.
        String app = bind(standIn, jdbc, "wxq" + n, 1, 0), old = "g" + n, fresh = "f" + n, lost = "l" + n, dead = "d" + n, url = IMG + "/qr" + n + ".png";
        standIn.files.put("/qr" + n + ".png", new byte[] {1, 2, 3});
        // The third column is the age of update_time in days.
        String sql = "SELECT media_id, wechat_url, DATEDIFF(now(), update_time) FROM um.am_gongzhonghao_chatroom_qrcode_media WHERE group_id = ?";
        try {
            // week-old entries whose group QR code is no longer recorded, or no longer served, are skipped
            jdbc.update("INSERT INTO um.am_chatroom_qrcode(group_id, url, name) VALUES(?, ?, 'qr')", dead, IMG + "/none" + n + ".png");
            for (String group : new String[] {lost, dead}) {
                jdbc.update("INSERT INTO um.am_gongzhonghao_chatroom_qrcode_media(group_id, url, name, app_id, media_id, create_time,"
                        + " update_time, wechat_url) VALUES(?, ?, 'qr', ?, 'm0', now(), now() - INTERVAL 8 DAY, 'w0')", group, url, app);
            }
            for (String group : new String[] {old, fresh}) {
                jdbc.update("INSERT INTO um.am_chatroom_qrcode(group_id, url, name) VALUES(?, ?, 'qr')", group, url);
                jdbc.update("INSERT INTO um.am_gongzhonghao_chatroom_qrcode_media(group_id, url, name, app_id, media_id, create_time,"
                        + " update_time, wechat_url) VALUES(?, ?, 'qr', ?, 'm0', now(), now() - INTERVAL ? DAY, 'w0')", group, url, app,
                    group.equals(old) ? 7 : 1);
            }
            // The count is checked as at least one, because entries left by other runs may also be
            // due.
            assertTrue(service.updateQrcode() >= 1);
            Object[] row = jdbc.queryForList(sql, old).get(0).values().toArray();
            assertArrayEquals(new byte[] {1, 2, 3}, standIn.files.get("/mmbiz/" + row[0]));
            // The old entry gets a new mediaId, the matching WeChat URL and an update_time of
            // today.
            assertArrayEquals(new Object[] {row[0], "http://mmbiz.qpic.cn/mmbiz/" + row[0], 0}, row);
            // The 1-day-old entry keeps its media id, URL and age.
            assertArrayEquals(new Object[] {"m0", "w0", 1}, jdbc.queryForList(sql, fresh).get(0).values().toArray());
        } finally {
            // Only media rows are deleted here; the am_chatroom_qrcode rows stay.
            jdbc.update("DELETE FROM um.am_gongzhonghao_chatroom_qrcode_media WHERE group_id IN (?, ?, ?, ?)", old, fresh, lost, dead);
        }
    }

    @Test
    public void inviteLandingSavesInviterLinkAndRedirects() {
        // The redirect carries the inviter openid a, task 12 and source app s, which the service
        // stores.
        String app = bind(standIn, jdbc, "wxl" + n, 1, 0), redirect = "http://localhost:8080/card?openid=a" + n + "&taskid=12&sourceappid=s" + n;
        standIn.registerUser(app, "b" + n, Map.of("nickname", "Lily"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The oauth code from standIn resolves to follower b, whose nickname Lily is saved.
        service.setCookieAndRedirect(app, standIn.oauthCode(app, "b" + n), redirect, new MockHttpServletRequest(), response);
        assertEquals(redirect, response.getRedirectedUrl());
        // The invite row is keyed by the source app s, not by app, and its status starts at 0.
        assertEquals("{open_id=a" + n + ", invited_open_id=b" + n + ", nick_name=Lily, task_id=12, status=0}", jdbc.queryForMap(
            "SELECT open_id, invited_open_id, nick_name, task_id, status FROM um.am_gongzhonghao_invite_user_conn WHERE app_id = ?",
            "s" + n).toString());
    }

    /** J19: view links of two apps rewritten to web authorization with each app's scope. */
    @Test
    public void menuLinksOfTwoAppsRewritten() throws Exception {
        // Three view links: lm and site must be rewritten, and open must stay as it is.
        String lm = "http://m-lm.genshuixue.com/x?a=1", site = "http://www.genshuixue.com/c", open = "https://open.weixin.qq.com/x";
        String menu = "{\"menu\":{\"button\":[{\"type\":\"view\",\"url\":\"" + lm + "\"},{\"sub_button\":[{\"type\":\"view\",\"url\":\""
                + site + "\"},{\"type\":\"view\",\"url\":\"" + open + "\"}]}]}}";
        for (int i = 0; i < 2; i++) {
            // App 0 gets scope 1 and app 1 gets scope 0; they read back as true and false.
            jdbc.update("INSERT INTO um.am_gongzhonghao_umeng_user(app_id, scope) VALUES(?, ?)", "wxu" + i + n, 1 - i);
            Boolean scope = umengMenuService.getUserByAppId("wxu" + i + n).getScope();
            assertEquals(i == 0, scope);
            // The expected wrapper puts the target in redirect_uri of web authorization, with the
            // userinfo scope for true and base for false.
            String wrap = "{\"type\":\"view\",\"url\":\"https://open.weixin.qq.com/connect/oauth2/authorize?appid=wxu" + i + n
                    + "&redirect_uri=%s&response_type=code&scope=snsapi_" + (i == 0 ? "userinfo" : "base")
                    + "&state=STATE&component_appid=wx3633bacc2c47e3ad#wechat_redirect\"}";
            // lm goes through the agent bind path with the component appid, and site through
            // setCookie. Each target is encoded twice: once inside the redirect and once as
            // redirect_uri.
            assertEquals(JSONObject.parseObject("{\"button\":[" + String.format(wrap, enc("http://localhost:8080/umeng/agent/bind?redirectUrl="
                    + enc(lm) + "&component_appid=wx3633bacc2c47e3ad")) + ",{\"sub_button\":[" + String.format(wrap,
                    enc("http://localhost:8080/umeng/setCookie?redirectUrl=" + enc(site))) + ",{\"type\":\"view\",\"url\":\"" + open
                    + "\"}]}]}"), JSONObject.parseObject(umengMenuService.setMenu(menu, scope, "wxu" + i + n)));
        }
        // An app without a umeng user row gives null.
        assertNull(umengMenuService.getUserByAppId("none" + n));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** J24: followers of two apps by openid; a token the platform rejects gives null. */
    @Test
    public void userInfoOfTwoAppsAndUsers() {
        for (int i = 1; i <= 2; i++) {
            // Each app gets one follower with its own nickname, unionid and subscribe time.
            standIn.registerUser(bind(standIn, jdbc, "wxw" + i + n, 1, 0), "o" + i, Map.of("nickname", "Nick" + i, "unionid", "u" + i,
                "subscribe_time", 1500000000L + i));
        }
        for (int i = 1; i <= 2; i++) {
            GongzhonghaoUserPo user = wechatUserService.getUserInfo("o" + i, "wxw" + i + n);
            assertEquals("o" + i + " Nick" + i + " u" + i + " " + (1500000000L + i), user.getOpenid() + " " + user.getNickname() + " "
                    + user.getUnionid() + " " + user.getSubscribeTime());
        }
        // A current UpdateTimestamp makes the token x look valid, so the service sends it
        // unchanged to standIn.
        RedisClient.getInstance().setMap(HASH, "wxw1" + n, "{\"accessToken\":\"x\",\"ExpiresIn\":7200,\"UpdateTimestamp\":"
                + System.currentTimeMillis() + "}");
        assertNull(wechatUserService.getUserInfo("o1", "wxw1" + n));
    }
}
