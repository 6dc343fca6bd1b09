/*
 * Covers GongzhonghaoQrcodeReplyService in two parts: per-category QR reply settings, and the
 * refresh of a group's QR media for every account that holds it. The category helper saves
 * categories through CategoryDao for one account. The room helper writes each group twice, once
 * linking it to a category and once giving it a nickname in the chatroom JSON. The settings test
 * saves, updates, pages, fills defaults, edits image features and deletes in that order, each step
 * reading the state the previous one left. The refresh test first stores media for two accounts
 * through QrService, so updateGroupQrcode has old media to replace.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.dao.CategoryDao;
import com.ixtavan.umgzh.dal.po.CategoryPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoQrcodeReplyPo;
import com.ixtavan.umgzh.dal.request.EditQrStrategyListRequest;
import com.ixtavan.umgzh.dal.request.FindQrStrategyListRequest;
import com.ixtavan.umgzh.dal.util.RedisClient;

import standin.WechatStandIn;

/** J17: QR-reply settings per category and the refresh of a group's QR media. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class GongzhonghaoQrcodeReplyServiceTest {

    @Resource
    private GongzhonghaoQrcodeReplyService service;
    @Resource
    private QrService qrService;
    @Resource
    private CategoryDao categoryDao;
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Test
    public void settingsPerCategory() {
        long n = System.nanoTime();
        // nanoTime modulo 10^9 fits in an int, e.g. 1234567890123 % 1000000000 = 567890123; its
        // negation is used below as an account with no categories.
        int accountId = (int) (n % 1000000000);
        int c1 = category(accountId, "c1"), c2 = category(accountId, "c2");
        category(accountId, "未指定");
        String g1 = room(n + "a", c1, "Alpha"), g2 = room(n + "b", c1, "Beta");
        GongzhonghaoQrcodeReplyPo po = new GongzhonghaoQrcodeReplyPo();
        po.setCategoryId(c1);
        po.setLimitation(50);
        po.setPreferenceGroupId(g1);
        assertTrue(service.save(po));
        po.setCategoryId(c2);
        assertTrue(service.save(po));
        // The same object, now bound to c2, is saved a second time; c2 then reads 70, and the
        // paging below counts only two settings rows, so the repeat save replaced c2's row instead
        // of adding one.
        po.setLimitation(70);
        assertTrue(service.save(po));
        GongzhonghaoQrcodeReplyBo bo = service.getByCategoryId(c1);
        assertEquals("Alpha", bo.getPreferenceGroup());
        assertEquals(Integer.valueOf(70), service.getByCategoryId(c2).getLimitation()); // saved again over the same row

        EditQrStrategyListRequest edit = new EditQrStrategyListRequest();
        edit.setId(bo.getId());
        edit.setLimitation(60);
        edit.setAutoCreate(true);
        edit.setAutoQRCode(false);
        edit.setNamePartterns(Arrays.asList("pre", "1", "suf"));
        edit.setPreferenceGroupId(g2);
        edit.setIsUserDefine(true);
        // A user-defined setting without an image URL is rejected; the same request succeeds once
        // imgUrl is set.
        assertFalse(service.update(edit));
        edit.setImgUrl("http://img.example/bg.png");
        assertTrue(service.update(edit));
        bo = service.getById(bo.getId());
        assertEquals(Integer.valueOf(60), bo.getLimitation());
        assertEquals("http://img.example/bg.png", bo.getImgUrl());
        // Moving the preference from g1 to g2 clears is_select on g1 and sets it on g2; ordering
        // by id lists g1 first because it was inserted first.
        assertEquals(Arrays.asList(0, 1), jdbcTemplate.queryForList(
                "SELECT is_select FROM um.am_chatroom WHERE group_id IN (?, ?) ORDER BY id", Integer.class, g1, g2));

        FindQrStrategyListRequest find = new FindQrStrategyListRequest();
        find.setAccountId(accountId);
        // Page 2 with size 1 returns one row, and the total of 2 is written back into the
        // request's PageDto.
        find.setPageDto(GongzhonghaoStrategyServiceTest.page(2, 1));
        assertEquals(1, service.getListByAccountId(find).size());
        assertEquals(Integer.valueOf(2), find.getPageDto().getCount());

        int c3 = category(accountId, "c3");
        String g3 = room(n + "c", c3, "Gamma");
        // Defaults are added for c3, whose only room g3 becomes its preference group, while c1
        // keeps its edited limitation 60; the call for the negative account must simply complete.
        service.saveDefaultByAccountId(accountId);
        service.saveDefaultByAccountId(-accountId);
        assertEquals(g3, service.getByCategoryId(c3).getPreferenceGroupId());
        assertEquals(Integer.valueOf(60), service.getByCategoryId(c1).getLimitation());
        int c4 = category(accountId, "c4");
        // A single category saved with defaults gets a limitation of 90.
        service.saveDefault(c4);
        assertEquals(Integer.valueOf(90), service.getByCategoryId(c4).getLimitation());

        // The four numbers are stored as image features, the third one read back as width 30; an
        // unknown category id of -1 returns false.
        assertTrue(service.updateImageFeature(c1, 10, 20, 30, 40));
        assertEquals(Integer.valueOf(30), service.getByCategoryId(c1).getWidth());
        assertFalse(service.updateImageFeature(-1, 10, 20, 30, 40));
        // Deleting c2 and c3 removes their settings, so c2 reads null.
        service.deleteCategoryIds(Arrays.asList(c2, c3));
        assertNull(service.getByCategoryId(c2));
    }

    @Test
    public void groupQrRefreshReachesWechat() throws Exception {
        WechatStandIn standIn = WechatStandIn.start();
        RedisClient.getInstance().setMap("uqun_thirdplatform", "verify_ticket", standIn.verifyTicket());
        long n = System.nanoTime();
        String a = WechatMaterialServiceTest.account(standIn, "wxqa" + n, 2, jdbcTemplate);
        String b = WechatMaterialServiceTest.account(standIn, "wxqb" + n, 2, jdbcTemplate);
        String group = "qr" + n + "@chatroom";
        // The JSON gives the group a QR URL whose path WechatStandIn serves with the PNG from
        // WechatMaterialServiceTest.
        jdbcTemplate.update("INSERT INTO um.storm_sun_wechat_chatroom(wechat_chatroom, raw_content) VALUES(?, ?)", group,
                "{\"chatroomNickname\":\"Q\",\"qrCode\":{\"qrcodeUrl\":\"http://img.gsxservice.local/qr" + n + ".png\"}}");
        standIn.files.put("/qr" + n + ".png", WechatMaterialServiceTest.png());
        // Both accounts get media for the same group first, and their media ids are kept to check
        // the replacement.
        String oldA = qrService.saveQrCodeByGroupId(group, a).getMediaId(), oldB = qrService.saveQrCodeByGroupId(group, b).getMediaId();

        service.updateGroupQrcode(group);
        // For each account the stored media id must have changed: the old id's file is gone and
        // the new one's exists.
        for (String[] old : new String[][] {{a, oldA}, {b, oldB}}) {
            String now = jdbcTemplate.queryForObject("SELECT media_id FROM um.am_gongzhonghao_chatroom_qrcode_media "
                    + "WHERE group_id = ? AND app_id = ?", String.class, group, old[0]);
            assertFalse(standIn.files.containsKey("/mmbiz/" + old[1]));
            assertTrue(standIn.files.containsKey("/mmbiz/" + now));
        }
    }

    /**
     * Saves a non-default category with automatic QR change off and returns its generated id.
     */
    private int category(int accountId, String name) {
        CategoryPo po = new CategoryPo();
        po.setAccountId(accountId);
        po.setName(name);
        po.setIsDefault(0);
        po.setAutoChangeQrcode(false);
        return categoryDao.save(po);
    }

    private String room(String id, int categoryId, String nickname) {
        String groupId = "room" + id + "@chatroom";
        jdbcTemplate.update("INSERT INTO um.am_chatroom(group_id, category_id) VALUES(?, ?)", groupId, categoryId);
        jdbcTemplate.update("INSERT INTO um.storm_sun_wechat_chatroom(wechat_chatroom, raw_content) VALUES(?, ?)", groupId,
                "{\"chatroomNickname\":\"" + nickname + "\"}");
        return groupId;
    }
}
