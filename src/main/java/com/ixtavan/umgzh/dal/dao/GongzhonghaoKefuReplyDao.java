/*
 * Declares save, update and saveOrUpdate for kefu reply rows, and a read of the replies attached
 * to one chat record id.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.umgzh.dal.po.GongzhonghaoKefuReplyPo;

import java.util.List;

public interface GongzhonghaoKefuReplyDao {

    Integer save(GongzhonghaoKefuReplyPo po);

    Integer update(GongzhonghaoKefuReplyPo po);

    Integer saveOrUpdate(GongzhonghaoKefuReplyPo po);

    /**
     * One chat record can have several reply rows.
     */
    List<GongzhonghaoKefuReplyPo> getReplyContent(Integer chatRecordId);
}
