/*
 * Answers a text message by looking up KEYWORD replies that match the message content. It passes
 * them, with the app id and the sender's openid, to the inherited walkReplyStrategy. Members are
 * matched under the HUIYUAN permission type and get no fallback. Non-members are matched without a
 * permission filter, and when nothing matches they get the DEFAULT replies instead. The request is
 * logged through its own toString rather than through Gson.
 */
package com.ixtavan.umgzh.dal.processor.impl;

import com.ixtavan.umgzh.dal.constant.GongzhonghaoReplyStrategyType;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoStrategyPermissionType;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoStrategyManager;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.ixtavan.umgzh.dal.processor.GongzhonghaoMessageProcessor;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;
import com.google.gson.Gson;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoTextMessageProcessor")
public class GongzhonghaoTextMessageProcessor extends GongzhonghaoMessageProcessor {
    private static final Logger  log                        = LoggerFactory.getLogger(GongzhonghaoTextMessageProcessor.class);
    @Resource(name = "gongzhonghaoStrategyManager")
    private GongzhonghaoStrategyManager gongzhonghaoStrategyManager;
    @Resource(name = "gongzhonghaoWechatUtil")
    private GongzhonghaoWechatUtil gongzhonghaoWechatUtil;

    private static Gson                          gson                       = new Gson();

    @Override
    public void processMememberMessage(GongzhonghaoMsgRequest msgRequest) {
        log.info("[处理会员文本消息,获取会员对应的策]:{}", msgRequest);
        // The message text is the keyword to match. If nothing matches for a member,
        // walkReplyStrategy receives the null or empty result as it is, since this path has no
        // DEFAULT fallback.
        List<GongzhonghaoReplyContentPo> contentPoList = gongzhonghaoStrategyManager.getReplyInfo(GongzhonghaoReplyStrategyType.KEYWORD, msgRequest.getContent(),
                                                                                                  msgRequest.getGongzhonghaoId(),
                                                                                                  GongzhonghaoStrategyPermissionType.HUIYUAN);

        walkReplyStrategy(contentPoList, msgRequest.getAppId(), msgRequest.getOpenid());

    }

    @Override
    public void processNonMememberMessage(GongzhonghaoMsgRequest msgRequest) {
        log.info("[处理订阅号用户输入文本的事件,该用户非会员]:{}", msgRequest);
        List<GongzhonghaoReplyContentPo> contentPoList = gongzhonghaoStrategyManager.getReplyInfo(GongzhonghaoReplyStrategyType.KEYWORD, msgRequest.getContent(),
                                                                                                  msgRequest.getAppId(),
                                                                                                  null);
        // The fallback looks up DEFAULT with a null keyword. So for an unmatched text such as
        // "hello", the non-member still gets the app's DEFAULT replies if any are stored.
        if (contentPoList == null || contentPoList.size() == 0) {
            contentPoList = gongzhonghaoStrategyManager.getReplyInfo(GongzhonghaoReplyStrategyType.DEFAULT, null, msgRequest.getAppId(), null);
        }

        walkReplyStrategy(contentPoList, msgRequest.getAppId(), msgRequest.getOpenid());
    }
}
