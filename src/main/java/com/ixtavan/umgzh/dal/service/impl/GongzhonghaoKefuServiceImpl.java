/*
 * Lists a public account's chat message records for a customer-service view and sends
 * customer-service replies back to users. Each stored message becomes a display record carrying
 * the sender's nickname and avatar from the user table. A stored message with status 1 can have
 * its saved reply rows listed right after it. sendCustomerMessage writes those reply rows and sets
 * the message to status 1, which is what later makes its replies appear in listings.
 * queryContextRecords returns the earlier and later records of the same user around one message,
 * without replies.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.ixtavan.umgzh.dal.bo.CustomerMessageRecordBo;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoKefuReplyDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMsgDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUserDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoKefuReplyPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoMsgRecordPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;
import com.ixtavan.umgzh.dal.service.GongzhonghaoKefuService;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoKefuService")
public class GongzhonghaoKefuServiceImpl implements GongzhonghaoKefuService {
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoKefuServiceImpl.class);
    private static Gson gson = new Gson();

    @Resource
    private GongzhonghaoMsgDao gongzhonghaoMsgDao;
    @Resource
    private GongzhonghaoWechatUtil gongzhonghaoWechatUtil;
    @Resource
    private GongzhonghaoUserDao gongzhonghaoUserDao;
    @Resource
    private GongzhonghaoKefuReplyDao gongzhonghaoKefuReplyDao;

    @Override
    public List<CustomerMessageRecordBo> queryMessageRecords(String appId, boolean isCloseRobotReply, Integer msgId, boolean isPickRecent, Integer maxSize, Date createDate, Boolean isCloseCustomReply) {
        List<GongzhonghaoMsgRecordPo> msgRecordPos = gongzhonghaoMsgDao.queryMessageRecords(appId, msgId, isPickRecent, maxSize, createDate);
        // A null DAO result gives null, and so does an empty one, because buildMsgRecordBoList
        // returns null for an empty list.
        if (msgRecordPos == null) {
            return null;
        }
        // isCloseCustomReply must be non-null, since buildMsgRecordBoList unboxes it; true leaves
        // out all reply rows.
        List<CustomerMessageRecordBo> messageRecordBos = buildMsgRecordBoList(msgRecordPos, isCloseCustomReply);


        log.info("result: {}", gson.toJson(messageRecordBos));
        return messageRecordBos;
    }

    @Override
    public void sendCustomerMessage(String appId, Integer msgType, List<String> addressList, String content, Integer chatRecordId, String fromUsername) {
        // With no recipients nothing is sent, saved or marked.
        if (addressList == null || addressList.size() == 0) {
            return;
        }
        for (String openId : addressList) {
            // 图片消息需先上传到微信获取mediaId
            if (msgType.intValue() == 2) {
                Map<String, String> mediaMap = gongzhonghaoWechatUtil.uploadImageToWechat(content, appId, null,null, null);
                if (mediaMap != null && !StringUtils.isBlank(mediaMap.get("mediaId"))) {
                    gongzhonghaoWechatUtil.sendCustomerService(appId, openId, msgType, mediaMap.get("mediaId"),mediaMap.get("url"), true);
                } else {
                    // A missing map or a blank mediaId skips this recipient entirely: nothing is
                    // sent, no reply row is saved and the status is unchanged.
                    continue;
                }
            } else {
                gongzhonghaoWechatUtil.sendCustomerService(appId, openId, msgType, content, null, false);
            }
            // A reply row is saved and the record is set to status 1 once per openId, unless an
            // image could not be uploaded. Several
            // addresses therefore give several reply rows for the same chatRecordId.
            GongzhonghaoKefuReplyPo kefuReplyPo = new GongzhonghaoKefuReplyPo();
            kefuReplyPo.setChatRecordId(chatRecordId);
            kefuReplyPo.setWechatMsgType(msgType);
            kefuReplyPo.setFromUsername(fromUsername);
            // The saved content is the content as passed in, so for an image it is the value given
            // to the upload, not the mediaId.
            kefuReplyPo.setContent(content);
            //保存回复信息
            gongzhonghaoKefuReplyDao.save(kefuReplyPo);
            //更改回复状态
            gongzhonghaoMsgDao.updateReplyContent(chatRecordId, 1);
        }
        return;
    }

    @Override
    public List<CustomerMessageRecordBo> queryContextRecords(Integer chatRecordId, Integer range) {
        // An unknown chatRecordId gives null.
        GongzhonghaoMsgRecordPo recordPo = gongzhonghaoMsgDao.getMsgInfoById(chatRecordId);
        if (recordPo == null) {
            return null;
        }
        // The negated range is passed for the earlier side and the range itself for the later
        // side. Both queries are limited to the record's own appId and openId. range must be
        // non-null, since it is unboxed.
        List<GongzhonghaoMsgRecordPo> beforeRecordPos = gongzhonghaoMsgDao.queryMessageRecordsByRange(recordPo.getAppId(), recordPo.getOpenId(), chatRecordId, 0 - range);
        List<GongzhonghaoMsgRecordPo> afterRecordPos = gongzhonghaoMsgDao.queryMessageRecordsByRange(recordPo.getAppId(), recordPo.getOpenId(), chatRecordId, range);
        // true is passed here, so context listings never include reply rows.
        List<CustomerMessageRecordBo> beforeRecordBos = buildMsgRecordBoList(beforeRecordPos, true);
        List<CustomerMessageRecordBo> afterRecordBos = buildMsgRecordBoList(afterRecordPos, true);

        // If both sides are empty, this returns the null from the later side. Otherwise the
        // earlier records come first, then the later ones, in one list.
        if (beforeRecordBos == null || beforeRecordBos.size() == 0) {
            return afterRecordBos;
        }
        if (afterRecordBos == null || afterRecordBos.size() == 0) {
            return beforeRecordBos;
        }
        beforeRecordBos.addAll(afterRecordBos);

        return beforeRecordBos;
    }

    @Override
    public Integer getLeftRecordCount(Integer chatRecordId, String appId, Date date) {
        return gongzhonghaoMsgDao.getLeftRecordCount(chatRecordId, appId, date);
    }

    private CustomerMessageRecordBo buildMsgRecordBo(GongzhonghaoMsgRecordPo msgRecordPo) {
        CustomerMessageRecordBo messageRecordBo = new CustomerMessageRecordBo();
        // A user row must exist for this openId and account, or reading its nickname throws.
        GongzhonghaoUserPo userPo = gongzhonghaoUserDao.getInfoByOpenidAndGongzhonghao(msgRecordPo.getOpenId(), msgRecordPo.getGongzhonghaoId());
        messageRecordBo.setChatRecordId(msgRecordPo.getId());
        messageRecordBo.setOpenId(msgRecordPo.getOpenId());
        messageRecordBo.setNickname(userPo.getNickname());
        messageRecordBo.setHeadImg(userPo.getHeadimgurl());
        messageRecordBo.setWeChatMsgType(msgRecordPo.getType());
        messageRecordBo.setContent(msgRecordPo.getRawContent());
        messageRecordBo.setCreateTime(msgRecordPo.getCreateTime());
        List<Integer> marks = new ArrayList<Integer>();
        marks.add(msgRecordPo.getStatus());
        // status is unboxed, so it must be non-null. hasReplied is only ever set to true here and
        // otherwise stays at the Bo's default.
        if (msgRecordPo.getStatus() == 1) {
            messageRecordBo.setHasReplied(true);
        }
        return messageRecordBo;
    }

    /**
     * Turns a reply row into a display record. It takes the reply's own id as chatRecordId and
     * fromUsername as openId. The nickname "客服" (customer service) and the avatar are fixed, and
     * isReply marks the record as a reply.
     */
    private CustomerMessageRecordBo buildMsgRecordBo(GongzhonghaoKefuReplyPo kefuReplyPo) {
        CustomerMessageRecordBo messageRecordBo = new CustomerMessageRecordBo();
        messageRecordBo.setChatRecordId(kefuReplyPo.getId());
        messageRecordBo.setOpenId(kefuReplyPo.getFromUsername());
        messageRecordBo.setNickname("客服");
        messageRecordBo.setHeadImg("http://img.example/25570986_c4mxkls2.jpeg");
        messageRecordBo.setWeChatMsgType(kefuReplyPo.getWechatMsgType());
        messageRecordBo.setContent(kefuReplyPo.getContent());
        messageRecordBo.setIsReply(true);
        messageRecordBo.setCreateTime(kefuReplyPo.getCreateTime());
        return messageRecordBo;
    }

    /**
     * Builds display records in input order and returns null for a null or empty input. For
     * example, messages A (status 1, two replies) and B (status 0) give [A, reply1, reply2, B].
     * When isCloseCustomReply is true, the result is just [A, B].
     */
    private List<CustomerMessageRecordBo> buildMsgRecordBoList(List<GongzhonghaoMsgRecordPo> msgRecordPos, Boolean isCloseCustomReply) {
        if (msgRecordPos == null || msgRecordPos.size() == 0) {
            return null;
        }
        List<CustomerMessageRecordBo> messageRecordBos = new ArrayList<>();
        for (GongzhonghaoMsgRecordPo msgRecordPo : msgRecordPos) {
            messageRecordBos.add(buildMsgRecordBo(msgRecordPo));
            if (isCloseCustomReply) {
                continue;
            }
            //追加已回复消息的客服回复
            if (msgRecordPo.getStatus() == 1) {
                List<GongzhonghaoKefuReplyPo> kefuReplyPos = gongzhonghaoKefuReplyDao.getReplyContent(msgRecordPo.getId());
                if (kefuReplyPos != null) {
                    for (GongzhonghaoKefuReplyPo kefuReplyPo : kefuReplyPos) {
                        messageRecordBos.add(buildMsgRecordBo(kefuReplyPo));
                    }
                }
            }
        }
        if (messageRecordBos == null || messageRecordBos.size() == 0) {
            return null;
        }
        return messageRecordBos;
    }
}
