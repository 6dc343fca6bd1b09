/*
 * Runs the invite-card flow for an app. Keyword and app lookups find a task, and genInvitecode
 * reuses or makes the user's card and sends it as customer-service messages. The two connect
 * methods record a follower against an inviter and share afterConnect for notices, finish content
 * and an optional card for the follower. Only tasks whose type flag is true accept new links.
 */
package com.ixtavan.umgzh.dal.processor;

import com.ixtavan.umgzh.dal.bo.QrcodeCoordinateBo;
import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteCardMediaDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteCardTaskDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteUserConnDao;
import com.ixtavan.umgzh.dal.def.GongzhonghaoMsgType;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoStrategyManager;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardMediaPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardTaskPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteUserConnPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.WechatMaterialService;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;
import com.ixtavan.umgzh.dal.util.ImageUtils;
import com.ixtavan.umgzh.dal.util.PanamaHttpClient;
import com.ixtavan.umgzh.dal.util.QrCodeGenerateUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 邀请卡: a user's card carries a temporary scene QR code whose scene id names the user's
 * invite-card media row (app, inviter openid, task); following through it links the follower to
 * that inviter.
 */
@Slf4j
@Service("gongzhonghaoInviteProcessor")
public class GongzhonghaoInviteProcessor {

    /**
     * One Gson shared by all calls, used for logging and for the QR-code request and reply.
     */
    private static Gson gson = new Gson();

    /**
     * Directory prefix joined to file names with no separator, so it must end with one: for
     * example, /data/up/ plus invite_card_x.png.
     */
    @Value("${upload_path}")
    private String uploadPath;

    @Resource
    private GongzhonghaoInviteCardTaskDao gongzhonghaoInviteCardTaskDao;

    @Resource
    private GongzhonghaoInviteCardMediaDao gongzhonghaoInviteCardMediaDao;

    @Resource
    private GongzhonghaoInviteUserConnDao gongzhonghaoInviteUserConnDao;

    @Resource
    private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

    @Resource(name = "authorizationBizService")
    private AuthorizationBizService authorizationBizService;

    @Resource
    private WechatMaterialService wechatMaterialService;

    @Resource(name = "gongzhonghaoWechatUtil")
    private GongzhonghaoWechatUtil gongzhonghaoWechatUtil;

    @Resource(name = "gongzhonghaoStrategyManager")
    private GongzhonghaoStrategyManager gongzhonghaoStrategyManager;

    /**
     * The app's active task one of whose space-separated keywords equals the text, or null.
     */
    public GongzhonghaoInviteCardTaskPo judgeInviteCardKeyword(String appId, String content, String openId) {
        List<GongzhonghaoInviteCardTaskPo> taskPos = gongzhonghaoInviteCardTaskDao.getInfoByKeyword(content, appId);
        log.info("appId: {}, openId: {}, content: {}, tasks: {}", appId, openId, content, gson.toJson(taskPos));
        // Null and an empty list both mean no task; when several tasks match, the first in DAO
        // order wins.
        return taskPos == null || taskPos.isEmpty() ? null : taskPos.get(0);
    }

    public Boolean judgeInviteCardAppId(String appId) {
        // The DAO is asked with its flag argument true; any returned task gives true.
        return gongzhonghaoInviteCardTaskDao.getInfoByAppId(appId, true) != null;
    }

    /**
     * Entry point by task id: the task's app must belong to accountId before a card is made and
     * sent.
     */
    public void genInviteCardByTark(String openId, Integer accountId, Integer taskId) {
        GongzhonghaoInviteCardTaskPo taskPo = gongzhonghaoInviteCardTaskDao.getTask(taskId);
        AuthorizedGongzhonghaoPo gongzhonghaoPo = taskPo == null ? null
                : authorizedGongzhonghaoDao.getAuthorizedGongzhonghaoByAppid(taskPo.getAppId());
        // A missing task, an app with no authorization row, and another account's app all end here
        // with a warning and no card.
        if (gongzhonghaoPo == null || !gongzhonghaoPo.getAccountId().equals(accountId)) {
            log.warn("邀请卡任务不存在或不属于该账号, taskId: {}, accountId: {}", taskId, accountId);
            return;
        }
        genInvitecode(taskPo.getAppId(), taskPo, openId, gongzhonghaoPo.getGongzhonghaoId());
    }

    /**
     * Sends the user his card for the task: the card still held by WeChat, else a new one drawn from
     * a scene QR code on the task's background, uploaded as temporary media and kept in the media
     * row.
     */
    public void genInvitecode(String appId, GongzhonghaoInviteCardTaskPo taskPo, String openId, String gongzhonghaoId) {
        GongzhonghaoInviteCardMediaPo mediaPo = gongzhonghaoInviteCardMediaDao.getInfo(appId, openId, taskPo.getId());
        // Reuse needs a row, a non-blank mediaId, and WeChat confirming the temporary media is
        // still valid. Otherwise a new image is made, keeping any existing row.
        if (mediaPo != null && StringUtils.isNotBlank(mediaPo.getMediaId())
                && gongzhonghaoWechatUtil.judgeTemporaryMaterialIsValid(appId, mediaPo.getMediaId())) {
            sendCard(appId, taskPo, openId, mediaPo);
            return;
        }
        if (mediaPo == null) {
            mediaPo = new GongzhonghaoInviteCardMediaPo();
            mediaPo.setAppId(appId);
            mediaPo.setOpenid(openId);
            mediaPo.setTaskId(taskPo.getId());
            // Saved before drawing so the row has an id, since the QR code's scene id is encoded
            // from that id.
            mediaPo.setId(gongzhonghaoInviteCardMediaDao.saveOrUpdate(mediaPo));
        }
        String qrcodeUrl = createSceneQrcode(appId, QrCodeGenerateUtil.encodeSceneId(mediaPo.getId()));
        // Nothing is sent; a later call finds no valid media on the row and retries with the same
        // row id.
        if (qrcodeUrl == null) {
            log.error("邀请卡二维码生成失败, appId: {}, openId: {}, taskId: {}", appId, openId, taskPo.getId());
            return;
        }
        // For example, app gh1, task 7 and row 42 give invite_card_gh1_7_42.png, so each row
        // regenerates to the same file name.
        String filename = String.format("invite_card_%s_%d_%d.png", gongzhonghaoId, taskPo.getId(), mediaPo.getId());
        String filepath = uploadPath + filename;
        new File(uploadPath).mkdirs();
        // 背景图中的二维码位置即邀请卡二维码的位置，找不到时用默认边框
        QrcodeCoordinateBo coordinateBo = ImageUtils.getQrcodeCoordinate(taskPo.getBackground());
        if (coordinateBo != null) {
            // The detected box is written back to the task on every generation and then used to
            // place the code.
            gongzhonghaoInviteCardTaskDao.updateQrcodeInfo(taskPo.getId(), coordinateBo.getPosX(), coordinateBo.getPosY(),
                    coordinateBo.getWidth(), coordinateBo.getHeight());
            ImageUtils.drawQrcodeWithFrame(qrcodeUrl, taskPo.getBackground(), filepath, coordinateBo.getPosX(),
                    coordinateBo.getPosY(), coordinateBo.getWidth(), coordinateBo.getHeight());
        } else {
            ImageUtils.drawQrcodeWithFrame(qrcodeUrl, filepath);
        }
        Map<String, String> imageMap = wechatMaterialService.addImage(filepath, appId, null, filename, false);
        // Null means the upload failed and nothing is sent; otherwise only the mediaId key is
        // read.
        if (imageMap == null) {
            log.error("邀请卡上传失败, filepath: {}", filepath);
            return;
        }
        mediaPo.setMediaId(imageMap.get("mediaId"));
        mediaPo.setFilePath(filepath);
        // The same file also goes to uploadImgToGsx; the returned URL is stored and sent along
        // with the card.
        mediaPo.setUrl(authorizationBizService.uploadImgToGsx(filepath, filename));
        gongzhonghaoInviteCardMediaDao.saveOrUpdate(mediaPo);
        sendCard(appId, taskPo, openId, mediaPo);
    }

    /**
     * Subscribe or scan of a card's scene QR code: only a new follower (subscribe) who is not the
     * inviter and not yet linked to him is linked and counted.
     */
    public Boolean connectFuwuhaoInvitePeople(Integer sceneId, GongzhonghaoUserPo userPo, String appId, int type) {
        log.info("sceneId: {}, appId: {}, openId: {}, type: {}", sceneId, appId, userPo.getOpenid(), type);
        // A null, zero or negative sceneId, or any type other than GongzhonghaoMsgType.GUANZHU,
        // returns false before any lookup.
        if (sceneId == null || sceneId <= 0 || type != GongzhonghaoMsgType.GUANZHU) {
            return false;
        }
        // The incoming scene id is used directly as the media row id.
        GongzhonghaoInviteCardMediaPo mediaPo = gongzhonghaoInviteCardMediaDao.getInfoById(sceneId);
        // Rejects a card of another app, a user scanning his own card, and a pair already linked
        // in this app, so each invitee counts once per inviter.
        if (mediaPo == null || !appId.equals(mediaPo.getAppId()) || mediaPo.getOpenid().equals(userPo.getOpenid())
                || gongzhonghaoInviteUserConnDao.getInfo(appId, mediaPo.getOpenid(), userPo.getOpenid()) != null) {
            return false;
        }
        GongzhonghaoInviteCardTaskPo taskPo = gongzhonghaoInviteCardTaskDao.getInfoById(mediaPo.getTaskId());
        // A task whose Boolean type is false takes no new links.
        if (taskPo == null || !taskPo.getType()) {
            return false;
        }
        GongzhonghaoInviteUserConnPo connPo = new GongzhonghaoInviteUserConnPo();
        connPo.setAppId(appId);
        connPo.setOpenId(mediaPo.getOpenid());
        connPo.setInvitedOpenId(userPo.getOpenid());
        connPo.setNickName(userPo.getNickname());
        connPo.setTaskId(taskPo.getId());
        // Status 1 is the same counted value that connectInvitePeople sets on pending links.
        connPo.setStatus(1);
        gongzhonghaoInviteUserConnDao.save(connPo);
        // Runs after the save, so the invite count already includes this follower: the first
        // invite counts 1.
        afterConnect(appId, taskPo, mediaPo.getOpenid(), userPo);
        return true;
    }

    /**
     * Plain subscribe: the pending link saved by the web-authorization landing for this follower
     * (by openid, else by nickname, oldest first) is counted.
     */
    public Boolean connectInvitePeople(GongzhonghaoUserPo userPo, String appId) {
        // Only a null result falls back to the nickname search; an empty list skips the fallback
        // and ends with false.
        List<GongzhonghaoInviteUserConnPo> connPos = gongzhonghaoInviteUserConnDao.getUserListByOpenId(userPo.getOpenid(), appId);
        if (connPos == null) {
            connPos = gongzhonghaoInviteUserConnDao.getUserListByNickname(userPo.getNickname(), appId);
        }
        log.info("appId: {}, openId: {}, pending: {}", appId, userPo.getOpenid(), gson.toJson(connPos));
        if (connPos == null) {
            return false;
        }
        for (GongzhonghaoInviteUserConnPo connPo : connPos) {
            // Skips rows with no inviter and rows where the follower would be his own inviter.
            if (connPo.getOpenId() == null || connPo.getOpenId().equals(userPo.getOpenid())) {
                continue;
            }
            GongzhonghaoInviteCardTaskPo taskPo = gongzhonghaoInviteCardTaskDao.getInfoById(connPo.getTaskId());
            if (taskPo == null || !taskPo.getType()) {
                continue;
            }
            gongzhonghaoInviteUserConnDao.updateStatus(appId, connPo.getOpenId(), connPo.getInvitedOpenId(), 1);
            afterConnect(appId, taskPo, connPo.getOpenId(), userPo);
            // Stops at the first usable link, so one subscribe credits at most one inviter.
            return true;
        }
        return false;
    }

    /**
     * Tells the inviter of his new invitation, sends the task's finish content when his count
     * reaches the limit, and pushes the follower his own card when the task forces it.
     */
    private void afterConnect(String appId, GongzhonghaoInviteCardTaskPo taskPo, String inviter, GongzhonghaoUserPo userPo) {
        Integer count = gongzhonghaoInviteUserConnDao.getInviteCount(appId, inviter, taskPo.getId());
        log.info("inviter: {}, taskId: {}, count: {}, limits: {}", inviter, taskPo.getId(), count, taskPo.getLimits());
        // A count of 1 picks the first-invitation text and any other count picks the other text; a
        // null text sends nothing.
        String notification = count == 1 ? taskPo.getFirstInvitationCompleteNotification()
                : taskPo.getOtherInvitationCompleteNotification();
        if (notification != null) {
            gongzhonghaoWechatUtil.sendCustomerService(appId, inviter, 1, notification, null, false);
        }
        // Integer.equals, so finish content goes out only when the count equals the limit: with
        // limits 3, at count 3 but not again at 4.
        if (count.equals(taskPo.getLimits())) {
            gongzhonghaoStrategyManager.walkDingyueReplyInfos(taskPo.getFinishContent(), appId, inviter);
        }
        // A null forcePush counts as false. The follower's card goes through genInvitecode, which
        // reuses a still valid one.
        if (Boolean.TRUE.equals(taskPo.getForcePush())) {
            genInvitecode(appId, taskPo, userPo.getOpenid(), userPo.getGongzhonghaoId());
        }
    }

    private void sendCard(String appId, GongzhonghaoInviteCardTaskPo taskPo, String openId, GongzhonghaoInviteCardMediaPo mediaPo) {
        // The optional notification goes first, then the card's mediaId and URL as a type 2
        // message.
        if (taskPo.getGetInviteCardNotification() != null) {
            gongzhonghaoWechatUtil.sendCustomerService(appId, openId, 1, taskPo.getGetInviteCardNotification(), null, false);
        }
        gongzhonghaoWechatUtil.sendCustomerService(appId, openId, 2, mediaPo.getMediaId(), mediaPo.getUrl(), true);
    }

    /**
     * A temporary QR code for the scene from WeChat; the image URL of its ticket, or null.
     */
    private String createSceneQrcode(String appId, Integer sceneId) {
        String url = AuthorizationWechatApi.getGetIncludeParamsQrcodeUrl(authorizationBizService.getAuthorizerAccessToken(appId));
        Map<String, Object> bodyMap = AuthorizationWechatApi.getCreateIncludeParamsQrcodePostBodyMap(sceneId);
        String result = PanamaHttpClient.jsonPost(url, gson.toJson(bodyMap), "UTF-8", null);
        log.info("sceneId: {}, create qrcode result: {}", sceneId, result);
        if (StringUtils.isBlank(result)) {
            return null;
        }
        // The reply is parsed as a plain Map; a reply without a ticket key gives null.
        String ticket = (String) gson.fromJson(result, Map.class).get("ticket");
        // This ticket URL is the image that gets drawn onto the card.
        return ticket == null ? null : AuthorizationWechatApi.getGetQrcodeByTicketUrl(ticket);
    }
}
