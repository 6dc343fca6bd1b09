/*
 * Manages invite card tasks for the apps an account has authorized. getTaskList resolves the
 * account's app ids and pages tasks across all of them. addTask and modifyTask copy a request into
 * a task record and store it through saveOrUpdate, while the other methods forward to the DAO or
 * to GongzhonghaoInviteProcessor. Paging totals go back to the caller by being written into the
 * request's page object.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteCardTaskDao;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardTaskPo;
import com.ixtavan.umgzh.dal.processor.GongzhonghaoInviteProcessor;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoInviteTaskRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoTaskListRequest;
import com.ixtavan.umgzh.dal.request.ModifyGongzhonghaoInviteTaskRequest;
import com.ixtavan.umgzh.dal.service.GongzhonghaoInviteCardService;
import com.ixtavan.umgzh.dal.service.WechatMaterialService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GongzhonghaoInviteCardServiceImpl implements GongzhonghaoInviteCardService {

  private static final Logger log = LoggerFactory.getLogger(GongzhonghaoInviteCardServiceImpl.class);
  private static Gson gson = new Gson();

  @Resource
  private WechatMaterialService wechatMaterialService;

  @Resource
  private GongzhonghaoInviteCardTaskDao gongzhonghaoInviteCardTaskDao;

  @Resource
  private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

  @Resource
  private GongzhonghaoInviteProcessor gongzhonghaoInviteProcessor;


  /**
   * Fills the request's page count and returns one page. With no authorized accounts the count is
   * set to 0 and null is returned, not an empty list, so callers must check for null.
   */
  @Override
  public List<GongzhonghaoInviteCardTaskPo> getTaskList(GetGongzhonghaoTaskListRequest request) {
    List<AuthorizedGongzhonghaoPo> pos = authorizedGongzhonghaoDao.getGongzhonghaoAccountList(request.getAccountId());
    if (pos == null || pos.size() == 0) {
      request.getPageDto().setCount(0);
      return null;
    }
    // Example: an account with apps A and B yields appIds [A, B], and tasks of both apps are
    // counted and listed together.
    List<String> appIds = new ArrayList<String>();
    for (AuthorizedGongzhonghaoPo po : pos) {
      appIds.add(po.getAppId());
    }
    log.info("request: {}", request);
    // The count and the page come from two separate queries with the same app ids and status
    // filter, so the total covers all matches while the list holds one page.
    request.getPageDto().setCount(gongzhonghaoInviteCardTaskDao.getTaskCount(appIds, request.getStatus()));
    return gongzhonghaoInviteCardTaskDao.getTaskList(appIds, request.getStatus(), request.getPageDto());
  }

  /**
   * No id is set, and wechatUrl comes from a fresh addDefaultNews call for the app. Success means
   * saveOrUpdate returned any non-null Integer, whatever its value.
   */
  @Override
  public Boolean addTask(AddGongzhonghaoInviteTaskRequest request) {
    GongzhonghaoInviteCardTaskPo inviteCardTaskPo = new GongzhonghaoInviteCardTaskPo();
    inviteCardTaskPo.setAppId(request.getAppId());
    inviteCardTaskPo.setTopic(request.getTopic());
    inviteCardTaskPo.setKeywords(request.getKeywords());
    inviteCardTaskPo.setLimits(request.getLimits());
    inviteCardTaskPo.setCardUrl(request.getCardUrl());
    inviteCardTaskPo.setFinishContent(request.getFinishContent());
    inviteCardTaskPo.setOwnerOpenId(request.getOwnerOpenId());
    inviteCardTaskPo.setBackground(request.getBackground());
    inviteCardTaskPo.setStyles(request.getStyles());
    inviteCardTaskPo.setForcePush(request.getForcePush());
    inviteCardTaskPo.setWechatUrl(wechatMaterialService.addDefaultNews(request.getAppId()));
    inviteCardTaskPo.setFirstInvitationCompleteNotification(request.getFirstInvitationCompleteNotification());
    inviteCardTaskPo.setOtherInvitationCompleteNotification(request.getOtherInvitationCompleteNotification());
    inviteCardTaskPo.setGetInviteCardNotification(request.getGetInviteCardNotification());
    inviteCardTaskPo.setPoints(request.getPoints());
    Integer result = gongzhonghaoInviteCardTaskDao.saveOrUpdate(inviteCardTaskPo);
    if (result != null) {
      return true;
    }
    return false;
  }

  /**
   * Copies the same fields as addTask plus the id. It calls addDefaultNews again, so wechatUrl is
   * replaced on every modify.
   */
  @Override
  public Boolean modifyTask(ModifyGongzhonghaoInviteTaskRequest request) {
    GongzhonghaoInviteCardTaskPo inviteCardTaskPo = new GongzhonghaoInviteCardTaskPo();
    inviteCardTaskPo.setId(request.getId());
    inviteCardTaskPo.setAppId(request.getAppId());
    inviteCardTaskPo.setTopic(request.getTopic());
    inviteCardTaskPo.setKeywords(request.getKeywords());
    inviteCardTaskPo.setLimits(request.getLimits());
    inviteCardTaskPo.setBackground(request.getBackground());
    inviteCardTaskPo.setCardUrl(request.getCardUrl());
    inviteCardTaskPo.setFinishContent(request.getFinishContent());
    inviteCardTaskPo.setOwnerOpenId(request.getOwnerOpenId());
    inviteCardTaskPo.setStyles(request.getStyles());
    inviteCardTaskPo.setForcePush(request.getForcePush());
    inviteCardTaskPo.setWechatUrl(wechatMaterialService.addDefaultNews(request.getAppId()));
    inviteCardTaskPo.setFirstInvitationCompleteNotification(request.getFirstInvitationCompleteNotification());
    inviteCardTaskPo.setOtherInvitationCompleteNotification(request.getOtherInvitationCompleteNotification());
    inviteCardTaskPo.setGetInviteCardNotification(request.getGetInviteCardNotification());
    inviteCardTaskPo.setPoints(request.getPoints());
    Integer result = gongzhonghaoInviteCardTaskDao.saveOrUpdate(inviteCardTaskPo);
    if (result != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns true whatever the DAO does; an exception from it is the only way the caller sees a
   * failure.
   */
  @Override
  public Boolean updateTaskStatus(Integer id, Boolean status) {
    gongzhonghaoInviteCardTaskDao.updateTaskStatus(id, status);
    return true;
  }

  /**
   * Like updateTaskStatus, it reports true once the DAO call returns.
   */
  @Override
  public Boolean deleteTask(Integer id) {
    gongzhonghaoInviteCardTaskDao.deleteTask(id);
    return true;
  }

  /**
   * Card generation is delegated to genInviteCardByTark, and true only confirms that the call
   * returned.
   */
  @Override
  public Boolean sendInviteCard(String openId, Integer accountId, Integer taskId) {
    gongzhonghaoInviteProcessor.genInviteCardByTark(openId, accountId, taskId);
    return true;
  }

  /**
   * Looks up the task by id; what an unknown id gives depends on the DAO.
   */
  @Override
  public GongzhonghaoInviteCardTaskPo getTask(Integer taskId) {
    return gongzhonghaoInviteCardTaskDao.getTask(taskId);
  }
}
