/*
 * Answers a subscribe event by looking up reply content for the request's app id. The content goes
 * to the inherited walkReplyStrategy together with the subscriber's openid. Members get the
 * SUBSCRIBE replies limited to the HUIYUAN permission type, with no fallback. Non-members get
 * SUBSCRIBE replies with no permission filter and, when none exist, the DEFAULT replies. The
 * strategy manager is injected by bean name, and the shared Gson instance is used only to log the
 * request as JSON.
 */
package com.ixtavan.umgzh.dal.processor.impl;

import com.ixtavan.umgzh.dal.constant.GongzhonghaoReplyStrategyType;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoStrategyPermissionType;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoStrategyManager;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.ixtavan.umgzh.dal.processor.GongzhonghaoMessageProcessor;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;
import com.google.gson.Gson;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoJoinMessageProcessor")
public class GongzhonghaoJoinMessageProcessor extends GongzhonghaoMessageProcessor {
    private static final Logger                  log      = LoggerFactory.getLogger(GongzhonghaoJoinMessageProcessor.class);
    @Resource(name = "gongzhonghaoStrategyManager")
    private GongzhonghaoStrategyManager gongzhonghaoStrategyManager;
    private static Gson                          gson     = new Gson();

    @Override
    public void processMememberMessage(GongzhonghaoMsgRequest msgRequest) {
        log.info("[处理用户关注事件, 用户为会员]: {}", gson.toJson(msgRequest));
        // No keyword is passed for a subscribe lookup. A null or empty result goes to
        // walkReplyStrategy unchanged, because the member path has no DEFAULT fallback.
        List<GongzhonghaoReplyContentPo> contentPoList = gongzhonghaoStrategyManager.getReplyInfo(GongzhonghaoReplyStrategyType.SUBSCRIBE, null, msgRequest.getAppId(),
                                                                                                  GongzhonghaoStrategyPermissionType.HUIYUAN);

        walkReplyStrategy(contentPoList, msgRequest.getAppId(), msgRequest.getOpenid());
    }

    @Override
    public void processNonMememberMessage(GongzhonghaoMsgRequest msgRequest) {
        log.info("[处理用户关注事件,该用户非会员]:{}", gson.toJson(msgRequest));
        List<GongzhonghaoReplyContentPo> contentPoList = gongzhonghaoStrategyManager.getReplyInfo(GongzhonghaoReplyStrategyType.SUBSCRIBE, null, msgRequest.getAppId(),
                                                                                                  null);
        // A null list and an empty list both count as no match, so the DEFAULT lookup runs. Its
        // result is used even if it is empty as well.
        if (contentPoList == null || contentPoList.size() == 0) {
            contentPoList = gongzhonghaoStrategyManager.getReplyInfo(GongzhonghaoReplyStrategyType.DEFAULT, null, msgRequest.getAppId(), null);
        }

        walkReplyStrategy(contentPoList, msgRequest.getAppId(), msgRequest.getOpenid());
    }

}
