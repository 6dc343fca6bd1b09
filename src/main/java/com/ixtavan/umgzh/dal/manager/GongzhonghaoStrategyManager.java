/*
 * Chooses and sends automatic replies for an appid and one openId. getReplyInfo picks the reply
 * contents of the first active matching strategy. walkDingyueReplyInfos sends each content as
 * text, an image, or a group QR code. For QR contents, qrSendManager decides which chat group the
 * user gets: it reuses a recorded user-group link while that group's chatroom still exists,
 * deletes the link when it does not, and saves a new link when a fresh group is selected.
 * getQrCodePo returns the group's stored QR material, or regenerates it when that material is
 * missing or older than the chatroom's or the category's update time.
 */
package com.ixtavan.umgzh.dal.manager;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoMaterialBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoReplyContentType;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoReplyStrategyType;
import com.ixtavan.umgzh.dal.dao.CategoryDao;
import com.ixtavan.umgzh.dal.dao.ChatroomDao;
import com.ixtavan.umgzh.dal.dao.ChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoOpenidGroupDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoQrcodeReplyDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoReplyContentDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoStrategyDao;
import com.ixtavan.umgzh.dal.po.CategoryPo;
import com.ixtavan.umgzh.dal.po.ChatroomPo;
import com.ixtavan.umgzh.dal.po.ChatroomQrCodePo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoChatroomQrCodePo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoOpenidGroupPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoStrategyPo;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.QrService;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 公众号消息回复信息
 */
@Service("gongzhonghaoStrategyManager")
public class GongzhonghaoStrategyManager {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoStrategyManager.class);
    @Resource(name = "gongzhonghaoStrategyDao")
    private GongzhonghaoStrategyDao gongzhonghaoStrategyDao;

    @Resource(name = "gongzhonghaoReplyContentDao")
    private GongzhonghaoReplyContentDao gongzhonghaoReplyContentDao;

    @Resource(name = "gongzhonghaoGroupManager")
    private GongzhonghaoGroupManager gongzhonghaoGroupManager;

    @Resource(name = "gongzhonghaoWechatUtil")
    private GongzhonghaoWechatUtil gongzhonghaoWechatUtil;

    @Value("${dingyue_msg_replay_gap_time}")
    private int dingyueGapTime;

    @Resource(name = "gongzhonghaoOpenidGroupDao")
    private GongzhonghaoOpenidGroupDao gongzhonghaoOpenidGroupDao;

    @Resource
    private GongzhonghaoChatroomQrCodeDao gongzhonghaoChatroomQrCodeDao;

    @Resource
    private ChatroomQrCodeDao chatroomQrCodeDao;

    @Resource(name = "authorizationBizService")
    private AuthorizationBizService authorizationBizService;

    @Resource
    private GongzhonghaoQrcodeReplyDao gongzhonghaoQrcodeReplyDao;

    @Resource
    private QrService qrService;

    /**
     * Shared static instance used only to turn objects into JSON for log lines.
     */
    private static Gson gson = new Gson();

    @Resource
    private ChatroomDao chatroomDao;

    @Resource
    private CategoryDao categoryDao;

    /**
     * Queries strategies for a single appid, filtered by reply type, keyword and permission. It
     * keeps those whose stop flag is 0 and returns the contents of the first kept one in DAO
     * order. Returns null when nothing is kept.
     */
    public List<GongzhonghaoReplyContentPo> getReplyInfo(Integer replyType, String keyword, String appid, Integer permission) {
        List<String> appIdList = new ArrayList<String>();
        appIdList.add(appid);
        List<GongzhonghaoStrategyPo> strategyPoList =  gongzhonghaoStrategyDao.getGongzhonghaoStrategyPos(appIdList, replyType, keyword, permission, null);

        List<Integer> strategyIds = new ArrayList<Integer>();
        log.info("获取订阅号有效消息策略: {}", gson.toJson(strategyPoList));
        for(GongzhonghaoStrategyPo po : strategyPoList) {
            Integer strategyId = po.getId();
            // Only strategies with stop flag 0 are considered; any other value drops the strategy.
            if(po.getIsStop() == 0) {
                if(replyType == GongzhonghaoReplyStrategyType.KEYWORD) {
                    // Exact, case-sensitive comparison; keyword must be non-null when replyType is
                    // KEYWORD, since equals is called on it.
                    if(keyword.equals(po.getKeyword())) {
                        strategyIds.add(strategyId);
                    }
                } else {
                    strategyIds.add(strategyId);
                }
            }
        }
        log.info("获取订阅号有效消息策略: ID: {}", gson.toJson(strategyIds));
        if(strategyIds != null && strategyIds.size() > 0) {
            // Later survivors are ignored: if ids [7, 9] remain, only strategy 7's contents are
            // returned.
            List<GongzhonghaoReplyContentPo> contentPoList = gongzhonghaoReplyContentDao.getGongzhonghaoReplyContentByStrategyId(strategyIds.get(0));
            log.info("获取订阅号有效消息策略: reply_content: {}", gson.toJson(contentPoList));
            return contentPoList;
        }
        return null;
    }

    /**
     * Sends every content in list order to one user through sendCustomerService. A null or empty
     * list sends nothing. Content types other than TEXT, IMAGE and QRCODE are skipped without a
     * log line.
     */
    public void walkDingyueReplyInfos(List<GongzhonghaoReplyContentPo> replyContentPoList, String appId, String openId) {
        log.info("replyContentPoList:{}, appId: {}, openId: {}",gson.toJson(replyContentPoList), appId, openId);
        if(replyContentPoList == null || replyContentPoList.size() == 0) {
            return;
        }
        log.info("[walkDingyueReplyInfos] dingyueReplyInfos size:" + replyContentPoList.size());

        for(GongzhonghaoReplyContentPo replyContentPo : replyContentPoList) {
            log.info("[walkDingyueReplyInfos] dingyueReplyInfo: " + gson.toJson(replyContentPo));
            if(replyContentPo.getContentType() == GongzhonghaoReplyContentType.TEXT) {
                // Text goes out as message type 1 with the content string as the body.
                gongzhonghaoWechatUtil.sendCustomerService(appId, openId, 1, replyContentPo.getContent(), null, false);
            } else if(replyContentPo.getContentType() == GongzhonghaoReplyContentType.IMAGE) {
                // Images go out as message type 2 using the stored media id, with the content
                // field passed alongside.
                gongzhonghaoWechatUtil.sendCustomerService(appId, openId, 2, replyContentPo.getMediaId(), replyContentPo.getContent(), true);
            } else if(replyContentPo.getContentType() == GongzhonghaoReplyContentType.QRCODE) {
                // For QRCODE items the content field holds a category id as a decimal string.
                // Non-numeric content throws NumberFormatException and stops the remaining items.
                int categoryId = Integer.parseInt(replyContentPo.getContent());
                log.info("[walkDingyueReplyInfos] categoryId: " + categoryId);
                GongzhonghaoMaterialBo materialBo = qrSendManager(appId, openId, categoryId);
                // Nothing is sent when no group was found or the material has no media id.
                if(materialBo != null && !StringUtils.isBlank(materialBo.getMediaId())) {
                    gongzhonghaoWechatUtil.sendCustomerService(appId, openId, 2, materialBo.getMediaId(), materialBo.getImgUrl(), true);
                }
            }
        }
    }


    /**
     * Returns QR material for a group the user should join in categoryId. Returns null when no
     * existing link is reusable and no group can be selected.
     */
    public GongzhonghaoMaterialBo qrSendManager(String appId, String openId, int categoryId) {
        // Assumes a reply config row exists for categoryId; getIsOpenGroups is called on the
        // result directly.
        GongzhonghaoQrcodeReplyBo gongzhonghaoQrcodeReplyBo = gongzhonghaoQrcodeReplyDao.getByCategoryId(categoryId);

        if(gongzhonghaoQrcodeReplyBo.getIsOpenGroups()) {
            // Open-groups categories: look only at the user's existing link for this exact
            // category.
            GongzhonghaoOpenidGroupPo groupPo = gongzhonghaoOpenidGroupDao.getGroupsByOpenIdAndCategoryId(appId, openId, categoryId);
            if (groupPo != null) {
                log.info("已经加入过该类型的用户群");
                ChatroomPo chatroomPo = chatroomDao.getChatroomPoByGroupId(groupPo.getGroupId());
                if (chatroomPo != null) {
                    // The linked group still has a chatroom, so its QR is reused and no new link
                    // is saved.
                    return getQrCodePo(groupPo.getGroupId(), appId, groupPo.getCategoryId());
                } else {
                    // The chatroom is gone, so the stale link is removed and control falls through
                    // to select a new group.
                    gongzhonghaoOpenidGroupDao.deleteUserGroupConn(groupPo.getGroupId(), openId);
                }
            }
        } else {
            log.info("非活动群类别");
            // Otherwise scan all of the user's links for this appid. Act on the first one whose
            // category is not open-groups; links in open-groups categories are passed over.
            List<GongzhonghaoOpenidGroupPo> groupPoList = gongzhonghaoOpenidGroupDao.getGroupsByOpenId(appId, openId);
            if(groupPoList != null) {
                for (GongzhonghaoOpenidGroupPo openidGroupPo : groupPoList) {
                    GongzhonghaoQrcodeReplyBo qrcodeReplyBo = gongzhonghaoQrcodeReplyDao.getByCategoryId(openidGroupPo.getCategoryId());
                    log.info("qrcodeReplyBo: {}", gson.toJson(qrcodeReplyBo));
                    if (!qrcodeReplyBo.getIsOpenGroups()) {
                        // Same category as requested: reuse the group, or drop the stale link, as
                        // in the open-groups branch.
                        if (qrcodeReplyBo.getCategoryId() == categoryId) {
                            ChatroomPo chatroomPo = chatroomDao.getChatroomPoByGroupId(openidGroupPo.getGroupId());
                            log.info("chatroomPo: {}", gson.toJson(chatroomPo));
                            if (chatroomPo != null) {
                                return getQrCodePo(openidGroupPo.getGroupId(), appId, openidGroupPo.getCategoryId());
                            } else {
                                gongzhonghaoOpenidGroupDao.deleteUserGroupConn(openidGroupPo.getGroupId(), openId);
                            }
                        } else {
                            //发送文本
                            CategoryPo categoryPo = categoryDao.getCategoryPoById(categoryId);
                            // A different non-open category is already joined. The user is told
                            // the limit is reached and then receives that existing group's QR.
                            String content = String.format("您已达到该公众号的加群上限，暂时不能加入【%s】哦。", categoryPo.getName());
                            gongzhonghaoWechatUtil.sendCustomerService(appId, openId, 1, content, null, false);
                            ChatroomPo chatroomPo = chatroomDao.getChatroomPoByGroupId(openidGroupPo.getGroupId());
                            log.info("chatroomPo: {}", gson.toJson(chatroomPo));
                            if (chatroomPo != null) {
                                // The requested categoryId, not the linked one, is passed on, so
                                // getQrCodePo checks the requested category's reply config.
                                return getQrCodePo(openidGroupPo.getGroupId(), appId, categoryId);
                            } else {
                                // After the stale link is deleted, the break below leads to
                                // selecting a new group in the requested category.
                                gongzhonghaoOpenidGroupDao.deleteUserGroupConn(openidGroupPo.getGroupId(), openId);
                            }
                        }
                        // only the first non-activity group is handled
                        break;
                    }
                }
            }
        }
        log.info("选择一个category对应的群组");
        // Reached only when no existing link produced a result; the group manager returns a group
        // id for the category, or null.
        String groupId = gongzhonghaoGroupManager.selectGroupQrCode(categoryId, appId);
        if(groupId != null) {
            GongzhonghaoOpenidGroupPo openidGroupPo = new GongzhonghaoOpenidGroupPo();
            openidGroupPo.setAppId(appId);
            openidGroupPo.setOpenId(openId);
            openidGroupPo.setGroupId(groupId);
            openidGroupPo.setCategoryId(categoryId);
            // The link is saved before building the QR, so a later call for the same user finds
            // and reuses this group.
            gongzhonghaoOpenidGroupDao.save(openidGroupPo);
            return getQrCodePo(groupId, appId, categoryId);
        }
        return null;
    }

    public GongzhonghaoMaterialBo getQrCodePo(String groupId, String appId, Integer categoryId) {
        // Loads the app-specific QR record, the chatroom's own QR record, and the category reply
        // config. The config is used only for the custom-QR staleness check.
        GongzhonghaoChatroomQrCodePo qrCodePo = gongzhonghaoChatroomQrCodeDao.getQrCodePoByGroupId(groupId, appId);
        ChatroomQrCodePo chatroomQrCodePo = chatroomQrCodeDao.getQrCodePoByGroupId(groupId);
        GongzhonghaoQrcodeReplyBo gongzhonghaoQrcodeReplyBo = gongzhonghaoQrcodeReplyDao.getByCategoryId(categoryId);
        log.info("查找二维码结果: qrCodePo: {}", gson.toJson(qrCodePo));
        log.info("查找二维码结果: chatroomQrCodePo: {}", gson.toJson(chatroomQrCodePo));
        // A missing record or a blank media id means there is nothing to send, so a new QR is
        // generated for the group.
        if(qrCodePo == null || StringUtils.isBlank(qrCodePo.getMediaId())) {
            log.info("二维码不存在");
            return qrService.saveQrCodeByGroupId(groupId, appId);
        } else {
            log.info("chatroomQrCodePo: time: {}", chatroomQrCodePo.getUpdateTime().getTime());
            log.info("qrcodePo: time: {}", qrCodePo.getCreateTime().getTime());
            // If the chatroom QR was updated after the app-specific copy was created, the copy is
            // stale. For example, an update at 2000 ms against a creation at 1500 ms triggers
            // regeneration. chatroomQrCodePo must be non-null on this branch.
            if(chatroomQrCodePo.getUpdateTime().getTime() > qrCodePo.getCreateTime().getTime()) {
                log.info("二维码过期");
                return qrService.saveQrCodeByGroupId(groupId, appId);
            } else if(gongzhonghaoQrcodeReplyBo.getIsUserDefine()
                    && gongzhonghaoQrcodeReplyBo.getUpdateTime().getTime() > qrCodePo.getCreateTime().getTime()) {
                log.info("自定义二维码过期");
                return qrService.saveQrCodeByGroupId(groupId, appId);
            }
            // The stored material is still current; only its url and media id are copied into the
            // result.
            GongzhonghaoMaterialBo materialBo = new GongzhonghaoMaterialBo();
            materialBo.setImgUrl(qrCodePo.getUrl());
            materialBo.setMediaId(qrCodePo.getMediaId());
            return materialBo;
        }
    }

}
