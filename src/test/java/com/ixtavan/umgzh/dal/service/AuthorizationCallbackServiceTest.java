/*
 * Checks AuthorizationCallbackService against the Spring context, the database reached through
 * JdbcTemplate, Redis through RedisClient, and a WechatStandIn started before each test. One test
 * sends encrypted platform pushes through handleEvent. It checks that a verify ticket is stored,
 * that an unauthorized push marks the account deleted and stops its strategies, and that a push
 * with a broken signature is refused. The other test runs the authorized callback and checks the
 * saved account row, the cached token, the menu, the strategy made from the menu, and one QR reply
 * per category.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import javax.annotation.Resource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMenuDao;
import com.ixtavan.umgzh.dal.util.RedisClient;
import com.ixtavan.umgzh.dal.util.aes.AesException;

import standin.WechatStandIn;

/** J2 and J4: platform pushes and the finished authorization. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class AuthorizationCallbackServiceTest {
    /**
     * Both test classes use this one Redis hash, which holds the verify_ticket field and one token
     * field per app id.
     */
    private static final String HASH = AuthorizationBizServiceTest.HASH;

    @Resource
    private AuthorizationCallbackService service;
    @Resource
    private GongzhonghaoMenuDao menuDao;
    @Resource
    private JdbcTemplate jdbc;
    private WechatStandIn standIn;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own nanoTime suffix
     * and its app ids do not clash with rows that earlier runs left in the shared database.
     */
    private final String n = String.valueOf(System.nanoTime());

    @Before
    public void start() {
        standIn = WechatStandIn.start();
    }

    /**
     * Wraps one InfoType and one tag/value pair in platform push XML, has WechatStandIn encrypt
     * it, and hands the parts to handleEvent in order; for example, push("unauthorized",
     * "AuthorizerAppid", app, true) announces that app was unauthorized.
     */
    private String push(String type, String tag, String value, boolean signed) throws Exception {
        String[] p = standIn.push("<xml><AppId><![CDATA[wx3633bacc2c47e3ad]]></AppId><CreateTime>1413192605</CreateTime><InfoType><![CDATA["
                + type + "]]></InfoType><" + tag + "><![CDATA[" + value + "]]></" + tag + "></xml>");
        // When signed is false, a "0" is put in front of the last part so it no longer matches;
        // the forged-ticket case expects handleEvent to throw AesException for this.
        return service.handleEvent(p[0], p[1], p[2], "aes", signed ? p[3] : "0" + p[3]);
    }

    @Test
    public void pushesAreDecryptedAndHandled() throws Exception {
        String ticket = standIn.verifyTicket();
        assertEquals("success", push("component_verify_ticket", "ComponentVerifyTicket", ticket, true));
        assertEquals(ticket, RedisClient.getInstance().getMapValue(HASH, "verify_ticket"));

        // The strategy row inserted next belongs to the bound app, so the unauthorized push can be
        // seen acting on the app's strategies as well as on its account row.
        String app = AuthorizationBizServiceTest.bind(standIn, jdbc, "wxu" + n, 1, 0);
        jdbc.update("INSERT INTO um.am_gongzhonghao_strategy(reply_type, keyword, app_id) VALUES(2, 'k', ?)", app);
        assertEquals("success", push("unauthorized", "AuthorizerAppid", app, true));
        // "1 2" is is_del = 1 on the account joined with is_stop = 2 on its strategy.
        assertEquals("1 2", jdbc.queryForObject("SELECT concat(a.is_del, ' ', s.is_stop) FROM um.am_authorized_gongzhonghao_info a"
                + " JOIN um.am_gongzhonghao_strategy s ON s.app_id = a.app_id WHERE a.app_id = ?", String.class, app));
        // The rejected push must throw, and the stored ticket must still not be the forged value.
        try {
            push("component_verify_ticket", "ComponentVerifyTicket", "forged", false);
            fail("a wrong signature is accepted");
        } catch (AesException e) {
            assertNotEquals("forged", RedisClient.getInstance().getMapValue(HASH, "verify_ticket"));
        }
    }

    @Test
    public void authorizedCallbackSavesAccountTokenMenuStrategiesAndQrDefaults() {
        // No ticket push happens in this test, so the verify ticket is written into the hash
        // directly.
        RedisClient.getInstance().setMap(HASH, "verify_ticket", standIn.verifyTicket());
        int account = new Random().nextInt(1_000_000_000);
        String app = "wxc" + n, menu = "{\"button\":[{\"type\":\"click\",\"name\":\"Go\",\"key\":\"C" + n + "\"}]}";
        // Two categories for this account; the last assertion expects exactly one QR reply row for
        // each, so 2.
        jdbc.update("INSERT INTO um.am_category(account_id, name) VALUES(?, 'vip'), (?, 'trial')", account, account);
        // The numbers passed to authorize come back in the saved row: 2 as service_type, 0 as
        // verify_type and 1, 15 as func_info "1,15".
        String code = standIn.authorize(app, "Tea House", 2, 0, 1, 15);
        standIn.menus.put(app, menu);
        MockHttpServletResponse response = new MockHttpServletResponse();
        service.handleAuthorizedCallbackEvent(new MockHttpServletRequest(), response, account, code, "http://shop.example/" + n);
        assertEquals("http://shop.example/" + n, response.getRedirectedUrl());

        // Traced field by field: account id, "1,15", nickname, 2, 0, "gh_" + app, the QR code URL
        // for app, and the first three characters of the refresh token, "rt.".
        assertEquals(account + " 1,15 Tea House 2 0 gh_" + app + " http://mmbiz.qpic.cn/mmbiz/qr_" + app + " rt.", jdbc.queryForObject(
            "SELECT concat_ws(' ', account_id, func_info, nick_name, service_type, verify_type, gongzhonghao_id, qrcode_url, left(refresh_token, 3))"
                + " FROM um.am_authorized_gongzhonghao_info WHERE app_id = ?", String.class, app));
        assertTrue(RedisClient.getInstance().getMapValue(HASH, app).contains("\"accessToken\":\"at."));
        assertEquals(JSONObject.parseObject(menu), menuDao.getGongzhonghaoMenuByAppid(app).getMenu());
        // The click button's key "C" + n must become exactly one strategy keyword for the app.
        assertEquals(1, (int) jdbc.queryForObject("SELECT count(*) FROM um.am_gongzhonghao_strategy WHERE app_id = ? AND keyword = ?",
            Integer.class, app, "C" + n));
        assertEquals(2, (int) jdbc.queryForObject("SELECT count(*) FROM um.am_gongzhonghao_qrcode_reply r JOIN um.am_category c"
                + " ON r.category_id = c.id WHERE c.account_id = ?", Integer.class, account));
    }
}
