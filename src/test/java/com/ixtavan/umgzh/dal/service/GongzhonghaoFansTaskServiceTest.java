/*
 * Tests GongzhonghaoFansTaskService: adding, listing with paging, editing and switching fans
 * tasks, then reviewing screenshots sent in a check group (shenheMessage), rechecking users and
 * refreshing a group's QR image. Fixture rows are written directly with JdbcTemplate, friends go
 * into OpenApiStandIn, and images and platform users go into WechatStandIn. run and accountId make
 * names, ids and categories unique to each test instance. records reads a group's check rows as
 * "type status" pairs in id order, and most review outcomes are compared through it.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.*;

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
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.storm.sun.api.open.OpenApiStandIn;
import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoFansTaskBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoFansTaskListBo;
import com.ixtavan.umgzh.dal.bo.GroupReplyContentBo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoFansTaskPo;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoFansTaskRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoFansTaskListRequest;
import com.ixtavan.umgzh.dal.util.RedisClient;

import standin.WechatStandIn;

/** J13 fans tasks; J14 screenshot review, recheck and group QR refresh. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class GongzhonghaoFansTaskServiceTest {

    @Resource
    private GongzhonghaoFansTaskService fansTaskService;
    @Resource
    private OpenApiStandIn openApiStandIn;
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * nanoTime per instance; accountId takes it modulo 1,000,000,000 so it fits in an int.
     */
    private final String run = String.valueOf(System.nanoTime());
    private final int accountId = (int) (System.nanoTime() % 1_000_000_000);

    @Test
    public void tasksAreAddedListedUpdatedAndSwitched() {
        // Two apps under one account, so listing by account finds two tasks.
        String appA = "wxa" + run, appB = "wxb" + run;
        account(appA, "Alpha");
        account(appB, "Beta");
        int checkCat = category("check"), checkedCat = category("checked");
        // task() sets the creator open id to "op" + run; this admin row maps it to a wechat id
        // whose friend nickname "Boss" is expected as the listed creator.
        jdbcTemplate.update("INSERT INTO um.am_admin(account_id, open_id, wechat_id) VALUES(?, ?, ?)", accountId, "op" + run, "wx_boss" + run);
        friend("wx_boss" + run, "Boss");

        assertTrue(fansTaskService.addNewTask(task(null, appA, "first", checkCat, checkedCat, 2)));
        assertTrue(fansTaskService.addNewTask(task(null, appB, "second", checkCat, checkedCat, 1)));
        List<GongzhonghaoFansTaskPo> byApp = fansTaskService.getFansTasksByAppid(appA);
        assertEquals(1, byApp.size());
        // The getter is spelled getMedisId as it stands; it holds the mediaId task() set, "m" +
        // topic.
        assertEquals("mfirst", byApp.get(0).getMedisId());
        int id = byApp.get(0).getId();

        // Page 2 with size 1 still reports a count of 2, which shows both new tasks are in status
        // 1; reading page 1 as well collects both tasks whatever their order.
        GetGongzhonghaoFansTaskListRequest list = new GetGongzhonghaoFansTaskListRequest();
        list.setAccountId(accountId);
        list.setStatus(1);
        list.setPageDto(new PageDto());
        list.getPageDto().setPageNum(2);
        list.getPageDto().setPageSize(1);
        List<GongzhonghaoFansTaskListBo> page = fansTaskService.getFansTasksByAccountId(list);
        assertEquals(Integer.valueOf(2), list.getPageDto().getCount());
        list.getPageDto().setPageNum(1);
        page.addAll(fansTaskService.getFansTasksByAccountId(list));
        // The order of the two pages is not fixed, so the "first" task is picked by topic.
        GongzhonghaoFansTaskListBo a = page.get(page.get(0).getTopic().equals("first") ? 0 : 1);
        // Expected pieces in order: the app's nickname, the checked category's name as type, the
        // creator's friend nickname, and the fixed label shown for check type 2.
        assertEquals("Alpha checked" + run + " Boss 自动审核", String.join(" ", a.getGongzhonghaoName(), a.getType(), a.getCreateUser(), a.getCheckType()));
        // The creation time must fall within ten minutes (600,000 ms) of now.
        assertTrue(Math.abs(a.getCreateTime() - System.currentTimeMillis()) < 600_000);

        // Passing an existing id makes addNewTask update that task; the check type changes to 3.
        assertTrue(fansTaskService.addNewTask(task(id, appA, "first v2", checkCat, checkedCat, 3)));
        GongzhonghaoFansTaskBo read = fansTaskService.getFansTasksById(id);
        // gongzhonghaoId reads back as the app's nickname "Alpha", and gapTime as 10 although
        // task() never sets it.
        assertEquals("first v2 Alpha 3 10", read.getTopic() + " " + read.getGongzhonghaoId() + " " + read.getCheckType() + " " + read.getGapTime());
        assertEquals("hi first v2", read.getGroupReplyContent().get(0).getContent());

        // After this call the task is listed under status 2, alone, so the count drops to 1.
        assertTrue(fansTaskService.updateTaskStatus(id, 1));
        list.setStatus(2);
        assertEquals("first v2", fansTaskService.getFansTasksByAccountId(list).get(0).getTopic());
        assertEquals(Integer.valueOf(1), list.getPageDto().getCount());
        // no status: every task of the account
        list.setStatus(null);
        fansTaskService.getFansTasksByAccountId(list);
        assertEquals(Integer.valueOf(2), list.getPageDto().getCount());
    }

    @Test
    public void screenshotsAreReviewedAndPassedUsersGetTheGroupQr() {
        WechatStandIn wechat = WechatStandIn.start();
        RedisClient.getInstance().setMap("uqun_thirdplatform", "verify_ticket", wechat.verifyTicket());
        String app = "wxs" + run, checkGroup = "chk" + run + "@chatroom", joinGroup = "join" + run + "@chatroom";
        // account() leaves refresh_token empty, so the token WechatStandIn issued for app is
        // copied in next.
        wechat.authorize(app, "Shop", 2, 0);
        account(app, "Shop");
        jdbcTemplate.update("UPDATE um.am_authorized_gongzhonghao_info SET refresh_token = ? WHERE app_id = ?", wechat.refreshToken(app), app);
        int checkCat = category("check"), checkedCat = category("checked");
        // checkGroup belongs to the check category and joinGroup to the checked one.
        jdbcTemplate.update("INSERT INTO um.am_chatroom(group_id, category_id) VALUES(?, ?), (?, ?)", checkGroup, checkCat, joinGroup, checkedCat);
        // The checked category's QR reply prefers joinGroup with a limit of 100 and its auto
        // features off; joinGroup's stored member count of 3 is well below that limit.
        jdbcTemplate.update("INSERT INTO um.am_gongzhonghao_qrcode_reply(category_id, limitation, preference_group_id, auto_create, auto_qrcode,"
                + " is_open_groups, user_define) VALUES(?, 100, ?, 0, 0, 0, 0)", checkedCat, joinGroup);
        jdbcTemplate.update("INSERT INTO um.storm_sun_wechat_chatroom VALUES(?, '{\"memberCount\":3}')", joinGroup);
        jdbcTemplate.update("INSERT INTO um.am_chatroom_qrcode(group_id, url, name) VALUES(?, ?, 'Join.jpg')", joinGroup, img("qr", "QR1"));
        // Every task points at the "base" image unless overridden, so the "paid" task's image
        // content is PAID, while "shared" is given SHARED.
        img("base", "PAID");
        AddGongzhonghaoFansTaskRequest shared = task(null, app, "shared", checkCat, checkedCat, 2);
        shared.setImage(img("other", "SHARED"));
        fansTaskService.addNewTask(shared);
        fansTaskService.addNewTask(task(null, app, "paid", checkCat, checkedCat, 2));
        // Index 1 is taken to be the second task added, "paid".
        int paidStrategy = fansTaskService.getFansTasksByAppid(app).get(1).getGroupStrategyId();
        String[] u1 = joiner(wechat, app, "1", checkGroup, checkCat), u2 = joiner(wechat, app, "2", checkGroup, checkCat);
        // Messages sent before the reviews are skipped by slicing from this index.
        int before = wechat.messages.size();

        // each joiner is checked against both tasks; the strangers were never sent to the group, and the robot knows nothing of one
        assertEquals(Integer.valueOf(paidStrategy), fansTaskService.shenheMessage(Arrays.asList(u1[0], "nobody" + run), checkGroup,
                img("good", "PAID"), false));
        // Content NO matches neither task, so null; the third joiner was never put into the check
        // group.
        assertNull(fansTaskService.shenheMessage(Arrays.asList(u2[0], joiner(wechat, app, "3", null, 0)[0]), checkGroup, img("bad", "NO"), false));
        // Two rows per user, one per task, in the order u1, nobody, u2, u3: u1 gives "0 0" then "0
        // 1" (passed the paid task), the users outside the group give "2 0" twice, and u2 gives "0
        // 0" twice.
        assertEquals(Arrays.asList("0 0", "0 1", "2 0", "2 0", "0 0", "0 0", "2 0", "2 0"), records(checkGroup));
        List<JSONObject> sent = wechat.messages.subList(before, wechat.messages.size());
        // Only u1 is messaged, twice; the second message is an image whose media id is then looked
        // up.
        assertEquals(Arrays.asList(u1[1], u1[1]), sent.stream().map(m -> m.getString("touser")).collect(Collectors.toList()));
        String mediaId = sent.get(1).getJSONObject("image").getString("media_id");
        String mediaSql = "SELECT CONCAT_WS(' ', media_id, url) FROM um.am_gongzhonghao_chatroom_qrcode_media WHERE group_id = ?";
        // The media id is cached together with the QR image URL it was made from.
        assertEquals(mediaId + " " + img("qr", "QR1"), jdbcTemplate.queryForObject(mediaSql, String.class, joinGroup));

        // MIN(id) selects u2's first row, the one for the shared task.
        int u2Record = jdbcTemplate.queryForObject("SELECT MIN(id) FROM um.am_gongzhonghao_fans_user_check_info WHERE wechat_id = ?", Integer.class, u2[0]);
        assertNotNull(fansTaskService.recheckMessage(u2[0], u2Record, checkGroup, true));
        assertEquals(u2[1], wechat.messages.get(wechat.messages.size() - 1).getString("touser"));
        // Row 1 stays "0 1" for u1, and row 4, u2's rechecked row, becomes "5 1"; joined with a
        // space this gives "0 1 5 1".
        assertEquals("0 1 5 1", String.join(" ", records(checkGroup).get(1), records(checkGroup).get(4)));
        int nobodyRecord = jdbcTemplate.queryForObject("SELECT MIN(id) FROM um.am_gongzhonghao_fans_user_check_info WHERE wechat_id = ?",
                Integer.class, "nobody" + run);
        // Rechecking the user outside the group changes row 2 to type 5 while its status stays 0.
        fansTaskService.recheckMessage("nobody" + run, nobodyRecord, checkGroup, true);
        assertEquals("5 0", records(checkGroup).get(2));
        assertTrue(fansTaskService.isShenHeChatroom(accountId, checkGroup, 1));
        assertFalse(fansTaskService.isShenHeChatroom(accountId, joinGroup, 1));

        // After the refresh, the media row holds the new URL, the old media file is gone and the
        // new media id serves the bytes QR2.
        fansTaskService.dealModifyQrcode(joinGroup, checkedCat, img("qr2", "QR2"), 1);
        String[] media = jdbcTemplate.queryForObject(mediaSql, String.class, joinGroup).split(" ");
        assertEquals(img("qr2", "QR2"), media[1]);
        assertFalse(wechat.files.containsKey("/mmbiz/" + mediaId));
        assertArrayEquals("QR2".getBytes(), wechat.files.get("/mmbiz/" + media[0]));
    }

    /** A task reviewed in the group records every joiner of a manual pass; an unchecked check-type-1 review passes none. */
    @Test
    public void groupReviewedTaskRecordsEachJoiner() {
        // The task's check and checked categories are the same; the am_group_fans_task_id row with
        // status 1 is what this test uses to mark the task as reviewed in the group.
        String app = "wxg" + run, group = "grp" + run + "@chatroom";
        int checkCat = category("check");
        jdbcTemplate.update("INSERT INTO um.am_chatroom(group_id, category_id) VALUES(?, ?)", group, checkCat);
        fansTaskService.addNewTask(task(null, app, "group", checkCat, checkCat, 1));
        GongzhonghaoFansTaskPo task = fansTaskService.getFansTasksByAppid(app).get(0);
        jdbcTemplate.update("INSERT INTO um.am_group_fans_task_id(task_id, status) VALUES(?, 1)", task.getId());

        // A manual pass (true) with no screenshot returns the strategy id and records "1 1" for
        // each joiner.
        assertEquals(task.getGroupStrategyId(), fansTaskService.shenheMessage(Arrays.asList("a" + run, "b" + run), group, null, true));
        // With the flag false, the check-type-1 task returns null and records "0 0".
        assertNull(fansTaskService.shenheMessage(Arrays.asList("c" + run), group, "http://img.example/c.png", false));
        assertEquals(Arrays.asList("1 1", "1 1", "0 0"), records(group));
    }

    private List<String> records(String group) {
        return jdbcTemplate.queryForList("SELECT CONCAT_WS(' ', type, status) FROM um.am_gongzhonghao_fans_user_check_info WHERE group_id = ? ORDER BY id",
                String.class, group);
    }

    /**
     * Stores the content bytes under "/" + name + run + ".png" and returns a URL with that same
     * path; repeating the same arguments writes the same bytes and returns the same URL, so
     * assertions can call it again to get an expected value.
     */
    private String img(String name, String content) {
        WechatStandIn.start().files.put("/" + name + run + ".png", content.getBytes());
        return "http://img.gsxservice.local/" + name + run + ".png";
    }

    /** A follower of app sent into group (null: a stranger) who joins it: {wechat id, openid}. */
    private String[] joiner(WechatStandIn wechat, String app, String n, String group, int category) {
        // Wechat id "wu" + n + run and openid "o" + n + run; only the wechat id is registered as a
        // friend.
        String wechatId = "wu" + n + run, openId = "o" + n + run;
        friend(wechatId, "Nick" + n + run);
        // With a null group, the joiner gets no follower row, no group link and no platform user,
        // only the friend entry.
        if (group != null) {
            jdbcTemplate.update("INSERT INTO um.am_gongzhonghao_user(openid, nickname, gongzhonghao_id) VALUES(?, ?, ?)", openId, "Nick" + n + run, "gh_" + app);
            jdbcTemplate.update("INSERT INTO um.am_gongzhonghao_openid_group(app_id, openid, group_id, category_id) VALUES(?, ?, ?, ?)", app, openId, group, category);
            wechat.registerUser(app, openId, new HashMap<>());
        }
        return new String[] {wechatId, openId};
    }

    private void friend(String wechatId, String nickname) {
        WeChatFriend friend = new WeChatFriend();
        friend.setUsername(wechatId);
        friend.setNickname(nickname);
        openApiStandIn.friends.put(wechatId, friend);
    }

    /**
     * No refresh token and verify_type 0; the gongzhonghao_id is "gh_" + appId, as in the other
     * test classes.
     */
    private void account(String appId, String nickName) {
        jdbcTemplate.update("INSERT INTO um.am_authorized_gongzhonghao_info(account_id, app_id, nick_name, verify_type, gongzhonghao_id)"
                + " VALUES(?, ?, ?, 0, ?)", accountId, appId, nickName, "gh_" + appId);
    }

    /**
     * Category names carry the run suffix, so the lookup by name finds only this row.
     */
    private int category(String name) {
        jdbcTemplate.update("INSERT INTO um.am_category(account_id, name) VALUES(?, ?)", accountId, name + run);
        return jdbcTemplate.queryForObject("SELECT id FROM um.am_category WHERE name = ?", Integer.class, name + run);
    }

    /**
     * A null id adds a task and an existing id updates it; the image defaults to the "base" URL,
     * the media id is "m" + topic, and the only reply is the text "hi " + topic.
     */
    private AddGongzhonghaoFansTaskRequest task(Integer id, String appId, String topic, int checkCat, int checkedCat, int checkType) {
        AddGongzhonghaoFansTaskRequest r = new AddGongzhonghaoFansTaskRequest();
        r.setId(id);
        r.setAccountId(accountId);
        r.setOpenId("op" + run);
        r.setAppId(appId);
        r.setTopic(topic);
        r.setCheckType(checkType);
        r.setImage("http://img.gsxservice.local/base" + run + ".png");
        r.setMediaId("m" + topic);
        r.setCheckCategoryId(checkCat);
        r.setCheckedCategoryId(checkedCat);
        GroupReplyContentBo content = new GroupReplyContentBo();
        content.setContentType(1);
        content.setContent("hi " + topic);
        r.setGroupReplyContent(Arrays.asList(content));
        return r;
    }
}
