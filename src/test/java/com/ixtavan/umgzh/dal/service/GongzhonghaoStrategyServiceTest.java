/*
 * Runs GongzhonghaoStrategyService through a full strategy lifecycle: keyword and type-1
 * strategies are added with ordered reply contents, read by id and by keyword, listed per account
 * or per app with paging, modified, stopped, deleted and checked against menu keys. One test
 * builds all its data under an app id and an account id derived from System.nanoTime. The
 * authorized-account row ties that app to that account, so account-wide listing finds the
 * strategies. Each step relies on the state left by the previous ones. The static page helper is
 * also used by GongzhonghaoQrcodeReplyServiceTest.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoReplyDetailBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoStrategyBo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoStrategyRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoStrategyListRequest;
import com.ixtavan.umgzh.dal.request.ModifyGongzhonghaoStrategyRequest;

/** J18: auto-reply strategies of an account, with their reply contents. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class GongzhonghaoStrategyServiceTest {

    @Resource
    private GongzhonghaoStrategyService service;
    @Resource
    private JdbcTemplate jdbcTemplate;

    @Test
    public void strategiesLifecycle() {
        long n = System.nanoTime();
        String appId = "wxs" + n, k1 = "ka" + n, k2 = "kb" + n;
        // nanoTime modulo 10^9 keeps the id in int range; its negation below stands for an account
        // with no apps.
        int accountId = (int) (n % 1000000000);
        jdbcTemplate.update("INSERT INTO um.am_authorized_gongzhonghao_info(account_id, app_id, verify_type) VALUES(?, ?, 0)",
                accountId, appId);
        AddGongzhonghaoStrategyRequest add = new AddGongzhonghaoStrategyRequest();
        add.setAppId(appId);
        add.setReplyType(2);
        // Two keywords separated by spaces become two strategies, one per keyword, each with both
        // contents, hence two ids.
        add.setKeyword(k1 + "  " + k2);
        add.setRes(Arrays.asList(content(1, "hello", null), content(2, "pic", "media1")));
        List<Integer> ids = service.addGongzhonghaoStrategy(add);
        assertEquals(2, ids.size());
        add.setReplyType(1);
        add.setRes(Arrays.asList(content(1, "welcome", null)));
        // Reply type 1 with the same request yields a single strategy, whose id is the first
        // element.
        int subscribeId = service.addGongzhonghaoStrategy(add).get(0);

        GongzhonghaoReplyDetailBo detail = service.getGongzhonghaoStrategyDetailByStrategyId(ids.get(1));
        assertEquals(k2, detail.getKeyword());
        assertEquals("media1", detail.getRes().get(1).getMediaId());
        // Content order follows list position starting at 1, so the second content has order 2.
        assertEquals(Integer.valueOf(2), detail.getRes().get(1).getContentOrder());
        detail = service.getGongzhonghaoStrategyDetailByKeyword(k1, appId);
        assertEquals("hello media1", detail.getRes().get(0).getContent() + " " + detail.getRes().get(1).getMediaId());

        GetGongzhonghaoStrategyListRequest list = listRequest(null, accountId, 2);
        List<GongzhonghaoStrategyBo> page = service.getGongzhonghaoStrategyList(list);
        assertEquals(2, page.size());
        // Three strategies exist, the two keyword ones and the type-1 one, so the count is 3
        // though the page of size 2 holds two.
        assertEquals(Integer.valueOf(3), list.getPageDto().getCount());
        list = listRequest(null, -accountId, 10); // an account with no apps
        assertTrue(service.getGongzhonghaoStrategyList(list).isEmpty());
        // The count is written back as 0 even when nothing matches.
        assertEquals(Integer.valueOf(0), list.getPageDto().getCount());

        ModifyGongzhonghaoStrategyRequest modify = new ModifyGongzhonghaoStrategyRequest();
        modify.setId(ids.get(0));
        modify.setAppId(appId);
        modify.setReplyType(2);
        modify.setKeyword("kc" + n);
        modify.setPermission(1);
        modify.setIsStop(0);
        modify.setRes(Arrays.asList(content(1, "changed", null)));
        assertEquals(ids.get(0), service.updateGongzhonghaoStrategy(modify));
        detail = service.getGongzhonghaoStrategyDetailByStrategyId(ids.get(0));
        // The update returns the same id and replaces the keyword, sets permission 1 and swaps the
        // two contents for the single new one.
        assertEquals(Arrays.asList("kc" + n, 1, 1), Arrays.asList(detail.getKeyword(), detail.getPermission(), detail.getRes().size()));

        // Status 1 on ids[1] is read back in the list below; an unknown id of -1 returns false.
        assertTrue(service.modifyGongzhonghaoStrategy(ids.get(1), 1));
        assertFalse(service.modifyGongzhonghaoStrategy(-1, 1));
        assertTrue(service.deleteGongzhonghaoStrategy(subscribeId));
        // Listing by app after deleting the type-1 strategy leaves the two keyword strategies.
        page = service.getGongzhonghaoStrategyList(listRequest(appId, null, 10));
        assertEquals(2, page.size());
        assertEquals(Integer.valueOf(1), page.stream().filter(b -> b.getId().equals(ids.get(1))).findFirst().get().getStatus());

        // a keyword's detail is its own, not that of a newer strategy whose keyword contains it
        add.setReplyType(2);
        add.setKeyword("vip" + k2);
        add.setRes(Arrays.asList(content(1, "member", null)));
        int vip = service.addGongzhonghaoStrategy(add).get(0);
        // Moving update_time a minute ahead makes the vip strategy the newest, so the lookup of k2
        // must match its own keyword exactly rather than take the newest keyword containing it.
        jdbcTemplate.update("UPDATE um.am_gongzhonghao_strategy SET update_time = now() + INTERVAL 1 MINUTE WHERE id = ?", vip);
        assertEquals("hello", service.getGongzhonghaoStrategyDetailByKeyword(k2, appId).getRes().get(0).getContent());
        assertEquals("member", service.getGongzhonghaoStrategyDetailByKeyword("vip" + k2, appId).getRes().get(0).getContent());

        String menuKey = "menu" + n;
        // Each call returns the keys that have no strategy yet, and those keys then have one:
        // menuKey0 is returned by the first call but not the second, and menuKey, returned by the
        // second, afterwards has a reply built from the key.
        assertEquals(Collections.singletonList(menuKey + "0"), service.checkMenuStrategy(appId, Arrays.asList(k2, menuKey + "0")));
        assertEquals(Collections.singletonList(menuKey), service.checkMenuStrategy(appId, Arrays.asList(menuKey, menuKey + "0")));
        assertEquals("【" + menuKey + "】暂未设置内容",
                service.getGongzhonghaoStrategyDetailByKeyword(menuKey, appId).getRes().get(0).getContent());
        assertTrue(service.checkMenuStrategy(appId, Arrays.asList(k2, menuKey)).isEmpty());
    }

    /**
     * Builds one reply content of the given type; mediaId is null for text contents.
     */
    private GongzhonghaoReplyContentPo content(int type, String text, String mediaId) {
        GongzhonghaoReplyContentPo po = new GongzhonghaoReplyContentPo();
        po.setContentType(type);
        po.setContent(text);
        po.setMediaId(mediaId);
        return po;
    }

    /**
     * Either appId or accountId may be null; both list calls here use page 1.
     */
    private GetGongzhonghaoStrategyListRequest listRequest(String appId, Integer accountId, int size) {
        GetGongzhonghaoStrategyListRequest request = new GetGongzhonghaoStrategyListRequest();
        request.setAppId(appId);
        request.setAccountId(accountId);
        request.setPageDto(page(1, size));
        return request;
    }

    static PageDto page(int num, int size) {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(num);
        pageDto.setPageSize(size);
        return pageDto;
    }
}
