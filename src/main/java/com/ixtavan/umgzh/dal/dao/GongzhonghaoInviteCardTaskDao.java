/*
 * Declares storage for invite card tasks scoped by app ids, with paged listing and a count on the
 * same filters, lookups by id, app id or keyword, enable toggling, deletion and QR code placement.
 */
package com.ixtavan.umgzh.dal.dao;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardTaskPo;

import java.util.List;

public interface GongzhonghaoInviteCardTaskDao {

    /**
     * Here enabled is an Integer, while getInfoByAppId and updateTaskStatus take a Boolean.
     */
    List<GongzhonghaoInviteCardTaskPo> getTaskList(List<String> appIds, Integer enabled, PageDto page);

    Integer getTaskCount(List<String> appIds, Integer enabled);

    Integer saveOrUpdate(GongzhonghaoInviteCardTaskPo po);

    GongzhonghaoInviteCardTaskPo getInfoById(Integer id);

    List<GongzhonghaoInviteCardTaskPo> getInfoByAppId(String appId, Boolean enabled);

    /**
     * Returns a list, so one keyword within an app can match several tasks.
     */
    List<GongzhonghaoInviteCardTaskPo> getInfoByKeyword(String keyword, String appId);

    Integer updateTaskStatus(Integer id, Boolean enabled);

    Integer deleteTask(Integer id);

    /**
     * Has the same signature as getInfoById, so the two id lookups differ only by name.
     */
    GongzhonghaoInviteCardTaskPo getTask(Integer id);

    /**
     * Sets the qrcode position and size of one task in a single call.
     */
    void updateQrcodeInfo(Integer id, Integer posx, Integer posy, Integer width, Integer height);
}
