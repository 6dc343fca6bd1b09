/*
 * Sends alerts through WarnService and inspects the chats OpenApiStandIn recorded. warn goes to
 * the targets from RobotCenterProperties' warnReportTargets, warnSingleUser to one configured
 * address, and sendMsg to the given id. Blank content and a target list with no names return false
 * and send nothing, so exactly three chats are recorded.
 */
package com.ixtavan.umgzh.dal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.ixtavan.storm.sun.api.common.proto.SunChat;
import com.ixtavan.storm.sun.api.open.OpenApiStandIn;
import com.ixtavan.umgzh.dal.Application;
import com.ixtavan.umgzh.dal.util.RobotCenterProperties;

/** J21: alerts reach the configured, the single and the given users through the robot platform. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class WarnServiceTest {

    @Resource
    private WarnService warnService;
    @Resource
    private OpenApiStandIn openApiStandIn;

    @Test
    public void alertsGoToTheirTargets() {
        // Chats from earlier tests may already be recorded, so only entries from this size on are
        // checked.
        int before = openApiStandIn.sent.size();
        assertTrue(warnService.warn("disk full"));
        assertTrue(warnService.warnSingleUser("media lost"));
        assertTrue(warnService.sendMsg("wx_given", "hello"));
        assertFalse(warnService.warn(" "));
        // A property of only commas overrides the configured targets and splits into no names, so
        // warn returns false; it is cleared in finally so the read below sees the configured list.
        System.setProperty("warnReportTargets", ",,");
        try {
            assertFalse(warnService.warn("nobody"));
        } finally {
            System.clearProperty("warnReportTargets");
        }
        List<SunChat> sent = openApiStandIn.sent.subList(before, openApiStandIn.sent.size());
        assertEquals(3, sent.size());
        assertEquals(Arrays.asList(RobotCenterProperties.getProperty("warnReportTargets").split(",")), sent.get(0).getAddressList());
        assertEquals("disk full", sent.get(0).getContent());
        assertEquals(Arrays.asList("example_user"), sent.get(1).getAddressList());
        assertEquals(Arrays.asList("wx_given"), sent.get(2).getAddressList());
        assertEquals("hello", sent.get(2).getContent());
        // sendMsg uses address type 2 and WeChat message type 1.
        assertEquals(Integer.valueOf(2), sent.get(2).getAddressType());
        assertEquals(Integer.valueOf(1), sent.get(2).getWeChatMsgType());
    }
}
