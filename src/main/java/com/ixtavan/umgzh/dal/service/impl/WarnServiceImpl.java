/*
 * Sends plain-text alerts and direct messages through the injected WeChat client. Every path wraps
 * the targets and the text into a SunChat with address type 2 and the text message type, then
 * hands it to a single send call. Only warn can decline to send.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.ixtavan.storm.sun.api.common.proto.SunChat;
import com.ixtavan.umgzh.dal.def.WechatMsgType;
import com.ixtavan.umgzh.dal.service.WarnService;
import com.ixtavan.umgzh.dal.service.WechatClientService;
import com.ixtavan.umgzh.dal.util.RobotCenterProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WarnServiceImpl implements WarnService{

    private static final Logger log = LoggerFactory.getLogger(WarnServiceImpl.class);

    @Resource(name = "wechatClientService")
    private WechatClientService wechatClientService;

    @Override
    public boolean warn(String content) {
        if (StringUtils.isBlank(content)) {
            return false;
        }
        // Targets come from the warnReportTargets property as a comma-separated list. Entries are
        // not trimmed, so "a, b" yields "a" and " b".
        String targetStr = RobotCenterProperties.getProperty("warnReportTargets");
        if (StringUtils.isBlank(targetStr)) {
            return false;
        }
        String[] targets = targetStr.split(",");
        // The property is not blank here, but a value made only of commas still splits to an empty
        // array: ",".split(",") has length 0.
        if (ArrayUtils.isEmpty(targets)) {
            return false;
        }
        wechatClientService.send(buildSunChat(Arrays.asList(targets), content));
        return true;
    }

    @Override
    public boolean warnSingleUser(String content) {
        List<String> targets = new ArrayList<>();
        targets.add("example_user");
        wechatClientService.send(buildSunChat(targets, content));
        return true;
    }

    @Override
    public boolean sendMsg(String wechatId, String content) {
        List<String> targets = new ArrayList<>();
        targets.add(wechatId);
        wechatClientService.send(buildSunChat(targets, content));
        return true;
    }

    private SunChat buildSunChat(List<String > targets, String content) {
        SunChat sunChat = new SunChat();
        sunChat.setAddressList(targets);
        sunChat.setAddressType(2);
        sunChat.setContent(content);
        sunChat.setWeChatMsgType(WechatMsgType.TEXT);
        return sunChat;
    }
}
