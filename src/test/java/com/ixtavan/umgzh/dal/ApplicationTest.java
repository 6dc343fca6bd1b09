/*
 * Boots the full Application context under JUnit 4 and checks its wiring. One test writes a group
 * strategy through its DAO, reads it back, and sees the service bean for WechatClientService
 * exported. The other looks DAO beans up by bean name. Both use the injected context, and the
 * first writes a real row.
 */
package com.ixtavan.umgzh.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.annotation.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.alibaba.dubbo.config.spring.ServiceBean;
import com.ixtavan.umgzh.dal.dao.GroupStrategyDao;
import com.ixtavan.umgzh.dal.po.GroupStrategyPo;
import com.ixtavan.umgzh.dal.service.WechatClientService;

/** J0: the real configuration starts against MariaDB, exports WechatClientService, and a DAO runs its SQL. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = Application.class)
public class ApplicationTest {

    @Resource
    private GroupStrategyDao groupStrategyDao;
    @Resource
    private ApplicationContext context;

    @Test
    public void daoSavesAndReadsBack() {
        GroupStrategyPo po = new GroupStrategyPo();
        po.setTriggerType(2);
        po.setReplyType(4);
        // The nanoTime suffix keeps the keyword unique across runs, since the row is not deleted
        // afterwards.
        po.setKeyword("kw" + System.nanoTime());
        po.setGapTime(10);
        po.setMaxCount(3);
        po.setIsStop(false);
        po.setIsFuzzyMatch(true);
        // save answers the generated id, which the read-back below uses.
        int id = groupStrategyDao.save(po);

        GroupStrategyPo read = groupStrategyDao.getGroupStrategyPoById(id);
        assertEquals(po.getKeyword(), read.getKeyword());
        assertEquals(Integer.valueOf(3), read.getMaxCount());
        // An id that no row has gives null, not an exception.
        assertNull(groupStrategyDao.getGroupStrategyPoById(-1));
        // The exported service is looked up under ServiceBean: plus the interface's full name.
        assertTrue(context.getBean("ServiceBean:" + WechatClientService.class.getName(), ServiceBean.class).isExported());
    }

    /** Each DAO that callers inject by name is registered under that name. */
    @Test
    public void daosHaveTheNamesTheirCallersInject() {
        // The list covers the DAOs that callers inject by bean name.
        for (String name : new String[] {"gongzhonghaoMsgDao", "gongzhonghaoStrategyDao", "gongzhonghaoReplyContentDao",
                "gongzhonghaoOpenidGroupDao", "gongzhonghaoGroupDao", "gongzhonghaoChatroomQrCodeDao",
                "authorizedGongzhonghaoDao", "gongzhonghaoMenuDao", "gongzhonghaoSummaryDataDao",
                "gongzhonghaoFansTaskDao", "gongzhonghaoUserDao"}) {
            // The class name must equal name plus Impl ignoring case, so gongzhonghaoMsgDao must
            // be a class such as GongzhonghaoMsgDaoImpl. The name doubles as the failure message.
            assertTrue(name, context.getBean(name).getClass().getSimpleName().equalsIgnoreCase(name + "Impl"));
        }
    }
}
