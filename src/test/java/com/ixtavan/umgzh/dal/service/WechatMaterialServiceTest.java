package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoMaterialNewsBo;
import com.ixtavan.umgzh.dal.util.QrCodeGenerateUtil;
import com.ixtavan.umgzh.dal.util.RedisClient;

import standin.WechatStandIn;

/** J23: news articles, the default news link, images as permanent and temporary material. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class WechatMaterialServiceTest {

    @Resource
    private WechatMaterialService service;
    @Resource
    private JdbcTemplate jdbcTemplate;
    @Value("${upload_path}")
    private String uploadPath;

    @Test
    public void materials() throws Exception {
        WechatStandIn standIn = WechatStandIn.start();
        RedisClient.getInstance().setMap("uqun_thirdplatform", "verify_ticket", standIn.verifyTicket());
        long n = System.nanoTime();
        String plain = account(standIn, "wxm" + n, 0, jdbcTemplate), fuwu = account(standIn, "wxf" + n, 2, jdbcTemplate), task = account(standIn, "wxt" + n, 0, jdbcTemplate);
        byte[] png = png();
        standIn.files.put("/img" + n + ".png", png);

        // Gives the account with a task an article link, which addDefaultNews is then expected to
        // return unchanged.
        jdbcTemplate.update("INSERT INTO um.am_gongzhonghao_invite_card_task(app_id, wechat_url, finish_content) VALUES(?, ?, '[]')",
                task, "https://mp.weixin.qq.com/s/t" + n);
        assertEquals("https://mp.weixin.qq.com/s/t" + n, service.addDefaultNews(task));
        assertEquals("http://weixin.qq.com/q/" + fuwu + "_" + QrCodeGenerateUtil.encodeSceneId(0), service.addDefaultNews(fuwu));
        assertTrue(service.addDefaultNews(plain).startsWith("https://mp.weixin.qq.com/s?__biz=" + plain + "&"));
        // no default news when the image upload is refused (a token the platform rejects)
        String refused = account(standIn, "wxr" + n, 0, jdbcTemplate);
        RedisClient.getInstance().setMap("uqun_thirdplatform", refused, "{\"accessToken\":\"x\",\"ExpiresIn\":7200,\"UpdateTimestamp\":"
                + System.currentTimeMillis() + "}");
        assertNull(service.addDefaultNews(refused));

        String url = "http://img.example/img" + n + ".png";
        Map<String, String> image = service.addImage(uploadPath + "p" + n + ".png", plain, url, "p.png", true);
        assertArrayEquals(png, standIn.files.get(image.get("wechatUrl").replace("http://mmbiz.qpic.cn", "")));
        String temporary = service.addImage(uploadPath + "t" + n + ".png", plain, url, "t.png", false).get("mediaId");
        assertArrayEquals(png, standIn.files.get("/mmbiz/" + temporary));

        service.addNews(Arrays.asList(news("A" + n, image.get("mediaId")), news("B" + n, image.get("mediaId"))), plain);
        Field field = WechatStandIn.class.getDeclaredField("media");
        field.setAccessible(true);
        String newsId = ((Map<String, JSONObject>) field.get(standIn)).entrySet().stream()
                .filter(e -> String.valueOf(e.getValue().get("news_item")).contains("A" + n)).findFirst().get().getKey();
        JSONArray items = JSONObject.parseObject(service.getMaterialInfo(plain, newsId)).getJSONArray("news_item");
        assertEquals("B" + n, items.getJSONObject(1).getString("title"));
        assertEquals("<p>A" + n + "</p>", items.getJSONObject(0).getString("content"));
        assertNull(service.getMaterialInfo(plain, "none" + n));
    }

    /** An account authorized on the stand-in and stored with its refresh token. */
    static String account(WechatStandIn standIn, String appId, int serviceType, JdbcTemplate jdbcTemplate) {
        // The authorization code returned here is not used; the row below stores the refresh
        // token, account id 0 and verify type 0.
        standIn.authorize(appId, "nick", serviceType, 0);
        jdbcTemplate.update("INSERT INTO um.am_authorized_gongzhonghao_info(account_id, app_id, refresh_token, service_type, "
                + "verify_type) VALUES(0, ?, ?, ?, 0)", appId, standIn.refreshToken(appId), serviceType);
        return appId;
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 RGB image that is never drawn on, so every pixel is black.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private GongzhonghaoMaterialNewsBo news(String title, String thumb) {
        GongzhonghaoMaterialNewsBo bo = new GongzhonghaoMaterialNewsBo();
        bo.setTitle(title);
        bo.setThumb_media_id(thumb);
        // The content wraps the title in a paragraph, which the read-back assertion compares
        // against.
        bo.setContent("<p>" + title + "</p>");
        bo.setShow_cover_pic(0);
        return bo;
    }
}
