/*
 * Tests GongzhonghaoInviteCardService: adding, listing by status, changing, switching and deleting
 * tasks, the invite card that a keyword or sendInviteCard delivers, and the link stored when a
 * friend follows through the card's scene QR code. It reuses AuthorizerEventHandleServiceTest's
 * static fixtures and its shared wechat instance. Events are pushed through
 * AuthorizerEventHandleService, and messages are read from that instance's log through sent.
 */
package com.ixtavan.umgzh.dal.service;

import static com.ixtavan.umgzh.dal.service.AuthorizerEventHandleServiceTest.account;
import static com.ixtavan.umgzh.dal.service.AuthorizerEventHandleServiceTest.push;
import static com.ixtavan.umgzh.dal.service.AuthorizerEventHandleServiceTest.sent;
import static com.ixtavan.umgzh.dal.service.AuthorizerEventHandleServiceTest.wechat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardTaskPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoInviteTaskRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoTaskListRequest;
import com.ixtavan.umgzh.dal.request.ModifyGongzhonghaoInviteTaskRequest;
import com.ixtavan.umgzh.dal.util.QrCodeGenerateUtil;
import com.ixtavan.umgzh.dal.util.QrcodeService;

/** J12: invite-card tasks, the card a keyword or a call sends a user, and the inviter linked when a friend follows through it. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class GongzhonghaoInviteCardServiceTest {

    @Resource
    private GongzhonghaoInviteCardService service;
    @Resource
    private AuthorizerEventHandleService events;
    @Resource
    private JdbcTemplate jdbc;

    /**
     * The keywords "card  join" contain two spaces; the later push of just "join" is expected to
     * return a card. limits is 1, a card is pushed when a task is added (forcePush), and the
     * finish reply is "task done".
     */
    private Integer addTask(String appId, int accountId, String background) {
        GongzhonghaoReplyContentPo done = new GongzhonghaoReplyContentPo();
        done.setContentType(1);
        done.setContent("task done");
        AddGongzhonghaoInviteTaskRequest add = new AddGongzhonghaoInviteTaskRequest();
        add.setAppId(appId);
        add.setTopic("Invite");
        add.setKeywords("card  join");
        add.setLimits(1);
        add.setForcePush(true);
        add.setBackground(background);
        add.setFinishContent(Collections.singletonList(done));
        assertTrue(service.addTask(add));
        // The account is new to this run, so the status-0 list holds only the task just added.
        return list(accountId, 0).get(0).getId();
    }

    private List<GongzhonghaoInviteCardTaskPo> list(int accountId, int status) {
        GetGongzhonghaoTaskListRequest request = new GetGongzhonghaoTaskListRequest();
        request.setAccountId(accountId);
        request.setStatus(status);
        request.setPageDto(new PageDto());
        request.getPageDto().setPageNum(1);
        request.getPageDto().setPageSize(10);
        return service.getTaskList(request);
    }

    @Test
    public void tasksAreAddedListedModifiedSwitchedAndDeleted() throws Exception {
        String appId = "wxic" + System.nanoTime();
        int accountId = (int) (System.nanoTime() % 1000000000);
        account(jdbc, appId, accountId);
        // The background URL points at no registered file, and adding the task is still expected
        // to succeed.
        Integer id = addTask(appId, accountId, "http://img.example/none.png");
        GongzhonghaoInviteCardTaskPo task = service.getTask(id);
        assertEquals("task done", task.getFinishContent().get(0).getContent());
        // a service account's default link: its scene-0 QR code
        assertEquals("http://weixin.qq.com/q/" + appId + "_" + QrCodeGenerateUtil.encodeSceneId(0), task.getWechatUrl());

        ModifyGongzhonghaoInviteTaskRequest modify = new ModifyGongzhonghaoInviteTaskRequest();
        modify.setId(id);
        modify.setAppId(appId);
        modify.setTopic("Renamed");
        modify.setKeywords("other");
        modify.setLimits(5);
        modify.setForcePush(false);
        // A null finish content clears the stored one, as the read-back shows.
        modify.setFinishContent(null);
        assertTrue(service.modifyTask(modify));
        task = service.getTask(id);
        assertNull(task.getFinishContent());
        assertEquals("Renamed", task.getTopic());
        assertEquals(Integer.valueOf(5), task.getLimits());
        assertEquals(task.getWechatUrl(), list(accountId, 1).get(0).getWechatUrl());

        // Once the task is switched off, the status-1 list comes back null rather than empty, and
        // the task is listed under status 2.
        assertTrue(service.updateTaskStatus(id, false));
        assertNull(list(accountId, 1));
        assertEquals(id, list(accountId, 2).get(0).getId());
        assertTrue(service.deleteTask(id));
        assertNull(service.getTask(id));
    }

    @Test
    public void keywordSendsACardAndAFriendFollowingThroughItIsLinked() throws Exception {
        String appId = "wxic" + System.nanoTime(), a = "a" + appId, b = "b" + appId, c = "c" + appId;
        int accountId = (int) (System.nanoTime() % 1000000000);
        account(jdbc, appId, accountId, a, b, c);
        // A 600×900 background with a 240×240 QR code at (180, 560); the decoded card below must
        // carry the user's own scene URL where this code was.
        BufferedImage background = new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB);
        background.getGraphics().fillRect(0, 0, 600, 900);
        background.getGraphics().drawImage(MatrixToImageWriter.toBufferedImage(
                new QRCodeWriter().encode("placeholder", BarcodeFormat.QR_CODE, 240, 240)), 180, 560, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(background, "png", out);
        // Registered under the path the background URL ends with.
        wechat.files.put("/bg/" + appId + ".png", out.toByteArray());
        Integer taskId = addTask(appId, accountId, "http://img.example/bg/" + appId + ".png");

        push(events, appId, a, "text", "<Content>join</Content>");
        // substring(6) drops "image:" to leave the media id.
        String mediaId = sent(a, 1).get(0).substring(6);
        Map<String, Object> media = jdbc.queryForMap("SELECT * FROM um.am_gongzhonghao_invite_card_media WHERE app_id=? AND open_id=?", appId, a);
        assertEquals(mediaId, media.get("media_id"));
        assertEquals(taskId, media.get("task_id"));
        // The scene id is derived from the id of the user's media row.
        int sceneId = QrCodeGenerateUtil.encodeSceneId((Integer) media.get("id"));
        // the card on the image server: the background with this user's scene QR code in the placeholder's place
        BufferedImage card = ImageIO.read(new URL((String) media.get("url")));
        assertEquals(600, card.getWidth());
        assertEquals("http://weixin.qq.com/q/" + appId + "_" + sceneId, QrcodeService.decode(card).getText());

        // the card WeChat still holds is sent again; another account's task sends nothing
        assertTrue(service.sendInviteCard(a, accountId + 1, taskId));
        // Only the owning account's call is followed by a message: a's second message is the same
        // card media id.
        assertTrue(service.sendInviteCard(a, accountId, taskId));
        assertEquals("image:" + mediaId, sent(a, 2).get(1));

        // b follows through a's scene code: a then gets the finish reply "task done" and b gets
        // its own card.
        push(events, appId, b, "event", "<Event>subscribe</Event><EventKey>qrscene_" + sceneId + "</EventKey>");
        assertEquals("task done", sent(a, 3).get(2));
        assertTrue(sent(b, 1).get(0).startsWith("image:"));
        String linked = "SELECT count(*) FROM um.am_gongzhonghao_invite_user_conn WHERE app_id=? AND open_id=? AND invited_open_id=? "
                + "AND status=1 AND task_id=?";
        assertEquals(1, (int) jdbc.queryForObject(linked, Integer.class, appId, a, b, taskId));

        // a follower the web landing saw (another openid, same nickname) is linked on a plain subscribe
        jdbc.update("INSERT INTO um.am_gongzhonghao_invite_user_conn(app_id, open_id, invited_open_id, status, nick_name, task_id) "
                + "VALUES(?, ?, 'web', 0, ?, ?)", appId, a, "N" + c, taskId);
        // A plain subscribe by c, whose nickname "N" + c matches the pending web row, turns that
        // row's status to 1, while a still has only three messages.
        push(events, appId, c, "event", "<Event>subscribe</Event>");
        assertTrue(sent(c, 1).get(0).startsWith("image:"));
        assertEquals(1, (int) jdbc.queryForObject(linked, Integer.class, appId, a, "web", taskId));
        assertEquals(3, sent(a, 0).size());
    }
}
