/*
 * Makes sure a chatroom's QR code image exists as uploaded material on a given official account,
 * and returns its media id and source image URL. saveQrCodeByGroupId first takes the QR record
 * cached for the group. If there is none, it fetches the room from wechatClientService and caches
 * that. Any media already uploaded for the same group and appId is then deleted through
 * deleteMedia. The image is uploaded via authorizationBizService.getMediaResult, and the resulting
 * mediaId and wechatUrl are saved per group and appId. Failures return null or raise a warning
 * instead of throwing.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.storm.sun.api.common.model.SunWeChatroom;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoMaterialBo;
import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.dao.ChatroomDao;
import com.ixtavan.umgzh.dal.dao.ChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.po.ChatroomQrCodePo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoChatroomQrCodePo;
import com.ixtavan.umgzh.dal.util.PanamaHttpClient;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class QrService {
    private static final Logger log = LoggerFactory.getLogger(QrService.class);
    private static Gson gson = new Gson();

    @Resource
    private AuthorizationBizService authorizationBizService;

    @Resource
    private ChatroomDao chatroomDao;

    @Resource
    private WarnService warnService;

    @Resource
    private GongzhonghaoChatroomQrCodeDao gongzhonghaoChatroomQrCodeDao;

    @Resource
    private ChatroomQrCodeDao chatroomQrCodeDao;

    @Resource(name = "wechatClientService")
    private WechatClientService wechatClientService;

    /**
     * Returns null when the cached record is marked invalid or the room has no QR code. It also
     * returns null when the URL lacks the gsxservice marker or the upload gives no result.
     */
    public GongzhonghaoMaterialBo saveQrCodeByGroupId(String groupId, String appId) {
        ChatroomQrCodePo qrCodePo = chatroomQrCodeDao.getQrCodePoByGroupId(groupId);
        if(qrCodePo != null && !qrCodePo.getIsValid()) {
            log.info("二维码无效: {}", gson.toJson(qrCodePo));
            return null;
        }
        String url = null;
        String name = null;
        if (qrCodePo == null) {
            // Reached only when nothing is cached, so later calls for the same group reuse the
            // saved URL and name.
            SunWeChatroom sunWeChatroom = wechatClientService.getWechatRoomInfo(groupId);
            log.info("sunWechatroom: {}", gson.toJson(sunWeChatroom));
            if (sunWeChatroom == null || sunWeChatroom.getQrCode() == null) {
                log.error("二维码数据缺失：{}", groupId);
                return null;
            }
            ChatroomQrCodePo chatroomQrCodePo = new ChatroomQrCodePo();
            chatroomQrCodePo.setGroupId(groupId);
            String chatroomName = sunWeChatroom.getOriginal().getChatroomNickname();
            // The image name is the room nickname plus ".jpg": a room called "Study" gives
            // "Study.jpg". A blank nickname gets a fixed default name.
            if (StringUtils.isBlank(chatroomName))
                chatroomQrCodePo.setName("未命名.jpg");
            else
                chatroomQrCodePo.setName(chatroomName + ".jpg");
            chatroomQrCodePo.setUrl(sunWeChatroom.getQrCode().getQrcodeUrl());
            chatroomQrCodeDao.saveOrUpdate(chatroomQrCodePo);
            url = sunWeChatroom.getQrCode().getQrcodeUrl();
            name = chatroomQrCodePo.getName();
        } else {
            url = qrCodePo.getUrl();
            name = qrCodePo.getName();
        }

        CharSequence imgSeq = "gsxservice";
        // The old media is deleted before the new upload is attempted, and before the URL check.
        // The existing record is reused, so saveOrUpdate replaces its fields instead of adding a
        // second row.
        GongzhonghaoChatroomQrCodePo gongzhonghaoQrCodePo = gongzhonghaoChatroomQrCodeDao.getQrCodePoByGroupId(groupId, appId);
        if (gongzhonghaoQrCodePo != null){
            String oldMediaId = gongzhonghaoQrCodePo.getMediaId();
            deleteMedia(appId, oldMediaId);
        } else{
            gongzhonghaoQrCodePo = new GongzhonghaoChatroomQrCodePo();
        }
        gongzhonghaoQrCodePo.setName(name);
        gongzhonghaoQrCodePo.setUrl(url);
        gongzhonghaoQrCodePo.setGroupId(groupId);
        gongzhonghaoQrCodePo.setAppId(appId);
        // createTime copies the cached record's updateTime, or is now when the QR code was just
        // fetched and saved.
        gongzhonghaoQrCodePo.setCreateTime(qrCodePo != null ? qrCodePo.getUpdateTime() : new Date());
        // Only URLs containing the gsxservice marker are uploaded. Any other URL is logged as
        // missing data.
        if (url != null && url.contains(imgSeq)) {
            Map<String, String> resMap = authorizationBizService.getMediaResult(appId, url, name, groupId);
            // Only when the upload returns a map are the mediaId and wechatUrl stored and the
            // material returned.
            if (resMap != null) {
                gongzhonghaoQrCodePo.setMediaId(resMap.get("mediaId"));
                gongzhonghaoQrCodePo.setWechatUrl(resMap.get("wechatUrl"));
                gongzhonghaoChatroomQrCodeDao.saveOrUpdate(gongzhonghaoQrCodePo);
                log.info("保存二维码：{}", gongzhonghaoQrCodePo);
                GongzhonghaoMaterialBo materialBo = new GongzhonghaoMaterialBo();
                materialBo.setImgUrl(url);
                materialBo.setMediaId(resMap.get("mediaId"));
                return materialBo;
            } else {
                log.error("下载二维码图片失败");
                return null;
            }

        }else {
            log.error("二维码数据缺失：{}", groupId);
            return null;
        }

    }

    /**
     * Sends a delete-material request with the media_id under the appId's authorizer access token.
     * A failed post only triggers a warning, so callers carry on either way.
     */
    public void deleteMedia(String appId,String mediaId){
        String accessToken = authorizationBizService.getAuthorizerAccessToken(appId);
        String deleteMaterialUrl =  AuthorizationWechatApi.getDeleteMaterailUrl(accessToken);
        Map<String, String> jsonBodyMap = new HashMap<>();
        jsonBodyMap.put("media_id", mediaId);
        try{
            log.info("删除素材：url: {}, params: {}", deleteMaterialUrl, gson.toJson(jsonBodyMap));
            PanamaHttpClient.jsonPost(deleteMaterialUrl, gson.toJson(jsonBodyMap), "UTF-8", null);
        }catch (Exception ex){
            warnService.warnSingleUser(String.format("删除素材失败, appID: %s, mediaId: %s", appId, mediaId));
        }
    }
}
