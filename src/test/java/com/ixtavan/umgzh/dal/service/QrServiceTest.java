/*
 * Checks that QrService.saveQrCodeByGroupId turns a group's QR code into WeChat media of an
 * account. The URL is read from the group's chatroom JSON and the image fetched from it is
 * uploaded so that judgeEternityMaterialIsValid accepts the media id. The result is recorded in
 * the qrcode and qrcode_media tables. A second call uploads again and leaves the earlier id
 * invalid. Account setup, the PNG builder and the shared wechat object come from
 * AuthorizerEventHandleServiceTest.
 */
package com.ixtavan.umgzh.dal.service;

import static com.ixtavan.umgzh.dal.service.AuthorizerEventHandleServiceTest.account;
import static com.ixtavan.umgzh.dal.service.AuthorizerEventHandleServiceTest.png;
import static com.ixtavan.umgzh.dal.service.AuthorizerEventHandleServiceTest.wechat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoMaterialBo;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;

/** J20: a group's QR code becomes WeChat media of an account; the next call replaces and deletes the old media. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class QrServiceTest {

    @Resource
    private QrService qrService;
    @Resource
    private GongzhonghaoWechatUtil wechatUtil;
    @Resource
    private JdbcTemplate jdbc;

    @Test
    public void groupQrCodeGoesToWechatMedia() throws Exception {
        String appId = "wxqr" + System.nanoTime(), groupId = "room" + appId + "@chatroom";
        String url = "http://img.gsxservice.local/qr/" + appId + ".png";
        account(jdbc, appId, 1);
        // The QR URL's path is served as a 430 by 430 PNG.
        wechat.files.put("/qr/" + appId + ".png", png(430, 430));
        jdbc.update("INSERT INTO um.storm_sun_wechat_chatroom(wechat_chatroom, raw_content) VALUES(?, ?)", groupId,
                "{\"chatroomNickname\":\"Gr\",\"qrCode\":{\"qrcodeUrl\":\"" + url + "\"},\"memberCount\":3}");

        GongzhonghaoMaterialBo first = qrService.saveQrCodeByGroupId(groupId, appId);
        assertEquals(url, first.getImgUrl());
        assertTrue(wechatUtil.judgeEternityMaterialIsValid(appId, first.getMediaId()));
        // The stored file name is the group nickname Gr with .jpg appended.
        assertEquals("Gr.jpg", jdbc.queryForObject("SELECT name FROM um.am_chatroom_qrcode WHERE group_id=?", String.class, groupId));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM um.am_gongzhonghao_chatroom_qrcode_media WHERE group_id=? AND app_id=?",
                groupId, appId);
        assertEquals(first.getMediaId(), row.get("media_id"));
        // The media row keeps both the media id and the mmbiz.qpic.cn URL from the upload.
        assertTrue(String.valueOf(row.get("wechat_url")).startsWith("http://mmbiz.qpic.cn/"));

        // Calling again for the same group and account uploads anew: a different id, the first no
        // longer valid, and the row updated to the new id.
        GongzhonghaoMaterialBo second = qrService.saveQrCodeByGroupId(groupId, appId);
        assertNotEquals(first.getMediaId(), second.getMediaId());
        assertFalse(wechatUtil.judgeEternityMaterialIsValid(appId, first.getMediaId()));
        assertTrue(wechatUtil.judgeEternityMaterialIsValid(appId, second.getMediaId()));
        assertEquals(second.getMediaId(), jdbc.queryForObject("SELECT media_id FROM um.am_gongzhonghao_chatroom_qrcode_media "
                + "WHERE group_id=? AND app_id=?", String.class, groupId, appId));

        // A group with no chatroom row yields null.
        assertNull(qrService.saveQrCodeByGroupId("none" + groupId, appId));
    }
}
