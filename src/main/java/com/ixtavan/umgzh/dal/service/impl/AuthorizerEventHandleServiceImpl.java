/*
 * Handles encrypted WeChat messages and events pushed for an authorized account. The public
 * handleEvent decrypts the payload with weixinMsgCrypt, parses the XML into a map and routes it.
 * App ids in testWhiteCordeList go to handleTestEvent, which builds an encrypted text reply right
 * away; for a query auth code it also starts a KefuReplyRunnable thread that answers through the
 * HTTP API. Every other app id goes to the private handleEvent, which fills one
 * GongzhonghaoMsgRequest, hands it to a processor on the cached thread pool and returns "success"
 * without waiting for that task.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.common.AuthorizedInfoBody;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoPrismRecordDao;
import com.ixtavan.umgzh.dal.def.GongzhonghaoMsgType;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoAsyncTaskManager;
import com.ixtavan.umgzh.dal.msg.WechatEventBody;
import com.ixtavan.umgzh.dal.processor.impl.GongzhonghaoImageMessageProcessor;
import com.ixtavan.umgzh.dal.processor.impl.GongzhonghaoJoinMessageProcessor;
import com.ixtavan.umgzh.dal.processor.impl.GongzhonghaoTextMessageProcessor;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.AuthorizerEventHandleService;
import com.ixtavan.umgzh.dal.service.WarnService;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;
import com.ixtavan.umgzh.dal.util.PanamaHttpClient;
import com.ixtavan.umgzh.dal.util.QrCodeGenerateUtil;
import com.ixtavan.umgzh.dal.util.XmlParseUtils;
import com.ixtavan.umgzh.dal.util.aes.AesException;
import com.ixtavan.umgzh.dal.util.aes.WXBizMsgCrypt;
import com.google.gson.Gson;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("authorizerEventHandleService")
public class AuthorizerEventHandleServiceImpl implements AuthorizerEventHandleService {

  private static final Logger log = LoggerFactory.getLogger(AuthorizerEventHandleServiceImpl.class);
  private static final Gson gson = new Gson();

  /**
   * Decrypts every incoming payload and encrypts every test reply, so both handleEvent paths
   * depend on it.
   */
  @Resource(name = "weixinMsgCrypt")
  private WXBizMsgCrypt weixinMsgCrypt;

  /**
   * Exact Content that, from a whitelisted app, is echoed back with "_callback" appended; any
   * other text is treated as carrying a query auth code.
   */
  private static final String wechatTestCommonTextMsg = "TESTCOMPONENT_MSG_TYPE_TEXT";
  /**
   * Prefix that comes before the query auth code in whitelisted text messages; everything after it
   * is passed to KefuReplyRunnable.
   */
  private static final String wechatTestKefuTextMsgHeader = "QUERY_AUTH_CODE:";

  @Resource(name = "authorizationBizService")
  private AuthorizationBizService authorizationBizService;

  @Resource(name = "gongzhonghaoWechatUtil")
  private GongzhonghaoWechatUtil gongzhonghaoWechatUtil;

  @Resource(name = "gongzhonghaoTextMessageProcessor")
  private GongzhonghaoTextMessageProcessor gongzhonghaoTextMessageProcessor;

  @Resource(name = "gongzhonghaoImageMessageProcessor")
  private GongzhonghaoImageMessageProcessor gongzhonghaoImageMessageProcessor;

  @Resource(name = "gongzhonghaoJoinMessageProcessor")
  private GongzhonghaoJoinMessageProcessor gongzhonghaoJoinMessageProcessor;

  @Resource(name = "gongzhonghaoASyncTaskManager")
  private GongzhonghaoAsyncTaskManager aSyncTaskManager;

  /**
   * App ids whose messages take the test path; they are compared with equals, so case and
   * whitespace must match exactly.
   */
  @Resource(name = "testWhiteCordeList")
  private List<String> testWhiteCordeList;

  @Resource
  private GongzhonghaoPrismRecordDao gongzhonghaoPrismRecordDao;

  @Resource
  private WarnService warnService;

  /**
   * Decryption failures reach the caller as AesException, while a null parse result yields null
   * instead of a reply string.
   */
  @Override
  public String handleEvent(final String appId, final String event, final String timestamp,
      final String nonce, final String encryptType, final String msgSignature)
      throws AesException {
    log.info(
        "appId: {}, event: {}, timestramp: {}, nonce: {}, encryptType: {}, msgSignature: {}",
        appId, event, timestamp, nonce, encryptType, msgSignature);
    // Decryption runs before the whitelist check, so test app ids also need a payload that
    // decrypts.
    String decodeMsg = weixinMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, event);
    Map<String, String> xmlMsgMap = XmlParseUtils.parseXml(decodeMsg);
    log.info("parasexml result: {}", xmlMsgMap);
    if (null == xmlMsgMap) {
      return null;
    }
    // whitelisted app ids get the test replies
    for (String elem : testWhiteCordeList) {
      log.info("elem:" + elem);
      // The first match returns at once, so the normal path runs only when no entry equals appId.
      if (elem.equals(appId)) {
        return handleTestEvent(appId, xmlMsgMap);
      }
    }
    return handleEvent(appId, xmlMsgMap);
  }

  /**
   * Routes by MsgType; a missing MsgType makes the String switch throw NullPointerException. The
   * one msgRequest is shared with whichever task is submitted.
   */
  private String handleEvent(final String appId, Map<String, String> xmlMsgMap) {
    String msgType = xmlMsgMap.get("MsgType");
    final GongzhonghaoMsgRequest msgRequest = new GongzhonghaoMsgRequest();
    msgRequest.setAppId(appId);
    // ToUserName is the receiving account and FromUserName is the sender's openid.
    msgRequest.setGongzhonghaoId(xmlMsgMap.get("ToUserName"));
    msgRequest.setOpenid(xmlMsgMap.get("FromUserName"));
    // CreateTime is in seconds
    msgRequest.setTime(new Timestamp(Long.parseLong(xmlMsgMap.get("CreateTime") + "000")));
    // The time set above turns seconds into milliseconds by appending three zeros, e.g. CreateTime
    // 1500 becomes 1500000 ms.
    log.info("发送参数：" + gson.toJson(msgRequest));
    switch (msgType) {
      case "event":
        String eventContent = xmlMsgMap.get("Event");
        // Event must be present, since equals on null would throw; events not listed here fall
        // through with nothing submitted.
        if (eventContent.equals("subscribe")) {
          log.info("[dingyueMessageProcess] 正在处理关注事件");
          // substring drops as many leading characters as "qrscene_" has, so "qrscene_42" yields
          // scene id 42.
          String qrscene = xmlMsgMap.get("EventKey");
          try {
            if (StringUtils.isNotBlank(qrscene)) {
              log.info("处理带有参数的二维码事件");
              Integer sceneId = Integer.valueOf(qrscene.substring("qrscene_".length()));
              // Only scene ids accepted by judgeSceneid set a scene on the request, and the
              // decoded value, not the raw id, is stored.
              if (QrCodeGenerateUtil.judgeSceneid(sceneId)) {
                log.info("sceneId: {}, decodeId: {}", sceneId,
                    QrCodeGenerateUtil.decodeSceneId(sceneId));
                msgRequest.setSceneId(QrCodeGenerateUtil.decodeSceneId(sceneId));
                msgRequest.setEventType("EventKey");
              }
            }
          } catch (Exception ex) {
            // A non-numeric key is only logged; the subscribe is still processed, just without a
            // scene id.
            log.info("exception: {}", ex);
          }
          // The type is set inside the task, so it is assigned on the pool thread rather than
          // before submission.
          aSyncTaskManager.getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              msgRequest.setType(GongzhonghaoMsgType.GUANZHU);
              gongzhonghaoJoinMessageProcessor.process(msgRequest);
            }
          });
        } else if (eventContent.equals("SCAN")) {
          log.info("[dingyueMessageProcess] 正在处理关注后扫码事件");
          String qrscene = xmlMsgMap.get("EventKey");
          try {
            if (StringUtils.isNotBlank(qrscene)) {
              log.info("处理带有参数的二维码事件");
              // Unlike subscribe, a SCAN EventKey is parsed as a whole integer, with no prefix
              // removed.
              Integer sceneId = Integer.parseInt(xmlMsgMap.get("EventKey"));
              if (QrCodeGenerateUtil.judgeSceneid(sceneId)) {
                log.info("sceneId: {}, decodeId: {}", sceneId,
                    QrCodeGenerateUtil.decodeSceneId(sceneId));
                msgRequest.setSceneId(QrCodeGenerateUtil.decodeSceneId(sceneId));
                msgRequest.setEventType("EventKey");
              }
            }
          } catch (Exception ex) {
            log.info("exception: {}", ex);
          }
          aSyncTaskManager.getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              msgRequest.setType(GongzhonghaoMsgType.SCAN);
              gongzhonghaoJoinMessageProcessor.process(msgRequest);
            }
          });
        } else if (eventContent.equals("CLICK")) {
          log.info("[dingyueMessageProcess] 正在处理点击事件");
          aSyncTaskManager.getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              // The menu key is passed as if the user had typed it, so the text processor handles
              // clicks and typed text alike.
              msgRequest.setContent(xmlMsgMap.get("EventKey"));
              msgRequest.setType(GongzhonghaoMsgType.TXT);
              gongzhonghaoTextMessageProcessor.process(msgRequest);
            }
          });
        } else if (eventContent.equals("VIEW")) {
          // VIEW only records the user's info; no message processing runs.
          aSyncTaskManager.getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
              msgRequest.setType(GongzhonghaoMsgType.VIEW);
              gongzhonghaoTextMessageProcessor.addGongzhonghaoUserInfo(msgRequest);
            }
          });
        }
        break;
      case "text":
        log.info("[dingyueMessageProcess] 正在处理文本消息");
        aSyncTaskManager.getCachedThreadPool().execute(new Runnable() {
          @Override
          public void run() {
            msgRequest.setType(GongzhonghaoMsgType.TXT);
            msgRequest.setContent(xmlMsgMap.get("Content"));
            gongzhonghaoTextMessageProcessor.process(msgRequest);
          }
        });
        break;
      case "image":
        log.info("[dingyueMessageProcess] 正在处理图片消息");
        // Unlike text, the image type and PicUrl are set before submission, on the calling thread.
        msgRequest.setType(GongzhonghaoMsgType.IMG);
        msgRequest.setContent(xmlMsgMap.get("PicUrl"));
        aSyncTaskManager.getCachedThreadPool().execute(new Runnable() {
          @Override
          public void run() {
            gongzhonghaoImageMessageProcessor.process(msgRequest);
          }
        });
        break;
      default:
        break;
    }
    // Returned for routed and ignored types alike once any task is queued, so processing results
    // never reach the caller.
    return "success";
  }

  /**
   * Builds the reply synchronously and returns it encrypted; from and to are swapped so the reply
   * goes from the account back to the sender.
   */
  private String handleTestEvent(final String appId, final Map<String, String> xmlMsgMap)
      throws AesException {
    String msgType = xmlMsgMap.get("MsgType");
    String fromUser = xmlMsgMap.get("ToUserName");
    String toUser = xmlMsgMap.get("FromUserName");
    // Milliseconds since the epoch, unlike the seconds in incoming CreateTime; this value and the
    // fixed nonce are passed to encryptMsg.
    String createTimeStamp = String.valueOf(new Date().getTime());
    String nonce = "nonce";
    switch (msgType) {
      case "event":
        final String eventContent = xmlMsgMap.get("Event");
        // Echo reply; e.g. Event "subscribe" gives "subscribefrom_callback".
        String eventResponseBody =
            WechatEventBody.createTextBody(eventContent + "from_callback", fromUser, toUser);
        log.info("[AuthorizerEventHandleService][handleTestEvent][eventResponseBody:"
            + eventResponseBody + "]");
        return weixinMsgCrypt.encryptMsg(eventResponseBody, createTimeStamp, nonce);
      case "text":
        log.info("[AuthorizerEventHandleService][handleTestEvent][response text body]");
        // Content must be present, since equals on null would throw.
        String content = xmlMsgMap.get("Content");
        if (content.equals(wechatTestCommonTextMsg)) {
          String responseBody = WechatEventBody
              .createTextBody(wechatTestCommonTextMsg + "_callback", fromUser, toUser);
          log.info("[AuthorizerEventHandleService][handleTestEvent][responseBody:" + responseBody
              + "]");
          return weixinMsgCrypt.encryptMsg(responseBody, createTimeStamp, nonce);
        } else {
          // Takes everything after the header, e.g. "QUERY_AUTH_CODE:abc" gives "abc".
          String queryAuthCode =
              content.substring(
                  content.indexOf(wechatTestKefuTextMsgHeader) + wechatTestKefuTextMsgHeader
                      .length());
          log.info("query auth code:" + queryAuthCode);
          // A separate thread, not the pool, sends the API reply, so this method can return first.
          new Thread(new KefuReplyRunnable(queryAuthCode, toUser)).start();
          // Only built and logged; the value returned comes from the final return below, which
          // builds the same empty body.
          String response = WechatEventBody.createTextBody("", fromUser, toUser);
          log.info("[AuthorizerEventHandleService][handleTestEvent][response:" + response + "]");
        }
        break;
      default:
        break;
    }
    // Reached by non-matching text and by every MsgType other than event; answers with an
    // encrypted empty text body.
    return weixinMsgCrypt.encryptMsg(WechatEventBody.createTextBody("", fromUser, toUser), createTimeStamp, nonce);
  }

  /**
   * An inner class, so run can reach the enclosing service's authorizationBizService.
   */
  class KefuReplyRunnable implements Runnable {
    private String queryAuthCode;
    private String openId;

    public KefuReplyRunnable() {

    }

    public KefuReplyRunnable(String quryAuthCode, String openId) {
      this.queryAuthCode = quryAuthCode;
      this.openId = openId;
    }

    /**
     * Exchanges queryAuthCode for authorization info using the component access token. It then
     * uses the authorizer access token from that info to post queryAuthCode plus "_from_api" as
     * text to openId, and only logs the HTTP result.
     */
    @Override
    public void run() {
      AuthorizedInfoBody authorizedInfoBody = authorizationBizService
          .getAuthorizedInfoBody(authorizationBizService.getAccessToken(),
              this.queryAuthCode);
      String postResult = PanamaHttpClient.jsonPost(AuthorizationWechatApi
              .getSendKefuMsgUrl(authorizedInfoBody.getAuthorizationInfo()
                  .getAuthorizerAccessToken()),
          gson.toJson(AuthorizationWechatApi
              .getSendKefuTextMsgUrlPostBodyMap(openId, queryAuthCode + "_from_api")),
          "UTF-8", null);
      log.info(
          "[AuthorizerEventHandleService] [handleTestEvent] [kefuReply result:" + postResult +
              "]");
    }
  }
}
