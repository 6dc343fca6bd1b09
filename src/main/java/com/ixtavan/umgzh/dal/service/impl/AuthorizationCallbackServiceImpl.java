/*
 * Handles the WeChat third-party platform callbacks for official accounts (公众号). handleEvent
 * decrypts pushed event XML, then either stores the component verify ticket or, on "unauthorized",
 * removes the account's binding and stops its strategies. handleAuthorizedCallbackEvent runs when
 * an account owner grants authorization. It exchanges the auth code for authorization data,
 * fetches the account's base info, persists the binding, caches the authorizer access token, pulls
 * the current WeChat menu, saves a default QR reply and then redirects the browser. Both paths
 * write into the same Redis hash "uqun_thirdplatform": the field "verify_ticket" holds the latest
 * ticket, and each authorized app id holds that account's token JSON.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixtavan.commons.lang.utils.http.HttpClientUtils;
import com.ixtavan.support.web.dto.Response;
import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.common.AuthorizedInfoBody;
import com.ixtavan.umgzh.dal.common.GongzhonghaoBaseInfoBody;
import com.ixtavan.umgzh.dal.common.ThirdPlatformConfig;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMenuDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoStrategyDao;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoAsyncTaskManager;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoMenuPo;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.AuthorizationCallbackService;
import com.ixtavan.umgzh.dal.service.GongzhonghaoQrcodeReplyService;
import com.ixtavan.umgzh.dal.service.GongzhonghaoStrategyService;
import com.ixtavan.umgzh.dal.util.AccessToken;
import com.ixtavan.umgzh.dal.exception.BusinessException;
import com.ixtavan.umgzh.dal.util.PanamaHttpClient;
import com.ixtavan.umgzh.dal.util.RedisClient;
import com.ixtavan.umgzh.dal.util.WechatMenuParseUtil;
import com.ixtavan.umgzh.dal.util.XmlParseUtils;
import com.ixtavan.umgzh.dal.util.aes.AesException;
import com.ixtavan.umgzh.dal.util.aes.WXBizMsgCrypt;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("authorizationCallbackService")
public class AuthorizationCallbackServiceImpl implements AuthorizationCallbackService {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationCallbackServiceImpl.class);

    @Resource(name = "authorizationBizService")
    private AuthorizationBizService authorizationBizService;

    @Resource(name = "weixinMsgCrypt")
    private WXBizMsgCrypt weixinMsgCrypt;

    @Resource(name = "thirdPlatformConfig")
    private ThirdPlatformConfig thirdPlatformConfig;

    @Resource(name = "authorizedGongzhonghaoDao")
    private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

    @Resource(name = "gongzhonghaoMenuDao")
    private GongzhonghaoMenuDao gongzhonghaoMenuDao;

    @Resource(name = "gongzhonghaoChatroomQrCodeDao")
    private GongzhonghaoChatroomQrCodeDao gongzhonghaoChatroomQrCodeDao;

    @Resource(name = "gongzhonghaoASyncTaskManager")
    private GongzhonghaoAsyncTaskManager aSyncTaskManager;

    @Resource
    private GongzhonghaoStrategyDao gongzhonghaoStrategyDao;


    @Resource
    private GongzhonghaoStrategyService gongzhonghaoStrategyService;

    @Resource
    private GongzhonghaoQrcodeReplyService gongzhonghaoQrcodeReplyService;

    /**
     * Shared across requests; a Gson instance is thread-safe, so one static instance serves every
     * call.
     */
    private static final Gson json = new Gson();


    /**
     * content格式
     * <xml>
     * <AppId><![CDATA[第三方授权系统开发者 app_id]]></AppId>
     * <CreateTime>1413192605</CreateTime>
     * <InfoType><![CDATA[component_verify_ticket]]></InfoType>
     * <ComponentVerifyTicket>
     * <![CDATA[ticket@@@VERIFY_TICKET_PLACEHOLDER]]>
     * </ComponentVerifyTicket>
     * </xml>
     */
    @Override
    public String handleEvent(String content, String timestamp, String nonce, String encryptType, String msgSignature) throws AesException {

        // Verifies the message signature against timestamp and nonce and decrypts the payload; a
        // bad signature or corrupt payload surfaces as AesException to the caller before anything
        // is stored.
        String decodeMsg = weixinMsgCrypt.decryptMsg(msgSignature, timestamp, nonce, content);
        Map<String, String> xmlMsgMap = XmlParseUtils.parseXml(decodeMsg);

        log.info("[parasexml result: {}", xmlMsgMap.toString());

        // InfoType must be present in the decrypted XML, because the comparisons below call equals
        // on it directly.
        String infoType = xmlMsgMap.get("InfoType");

        if (infoType.equals("component_verify_ticket")) {
            String verifyTicket = xmlMsgMap.get("ComponentVerifyTicket");
            log.info("componentVerifyTicket:{}", verifyTicket);

            // A blank ticket aborts with an exception, so the ticket already cached in Redis is
            // never overwritten by an empty value.
            if (StringUtils.isBlank(verifyTicket)) {
                throw new RuntimeException("componentVerifyTicket is blank");
            }

            // Each push replaces the previous ticket in the shared hash, so only the newest ticket
            // is kept.
            RedisClient.getInstance().setMap("uqun_thirdplatform", "verify_ticket", verifyTicket);//TODO: hard code.
        } else if (infoType.equals("unauthorized")) {
            // On revocation the binding row is deleted by app id and that account's strategies are
            // stopped with the status argument 2.
            String authorizedAppId = xmlMsgMap.get("AuthorizerAppid");
            authorizedGongzhonghaoDao.deleteAuthorizedGongzhonghaoByAppid(authorizedAppId);
            gongzhonghaoStrategyDao.stopGongzhonghaoStrategy(authorizedAppId, 2);
            log.info("{} 解除绑定 ", authorizedAppId);
        }

        // Every info type, including ones not matched above, is acknowledged with the literal
        // "success" that the WeChat push expects.
        return "success";
    }

    @Override
    public void handleAuthorizedCallbackEvent(ServletRequest servletRequest, ServletResponse servletResponse, Integer accountId, String authCode, String successRedirectUrl) {
        log.info("accountId:{}, authCode: {}", accountId, authCode);

        // The component token comes from the platform's own app id and secret, not from the
        // authorizing account.
        String componentAccessToken = authorizationBizService.getAccessToken(thirdPlatformConfig.getAppId(),
                thirdPlatformConfig.getAppSecret());

        // The one-time authCode is exchanged for the authorizer's app id, access token, refresh
        // token, expiry and granted function list.
        AuthorizedInfoBody authorizedInfoBody = authorizationBizService.getAuthorizedInfoBody(componentAccessToken, authCode);

        // Base info (nickname, head image, service and verify type, alias, QR code) is requested
        // for the app id that the code exchange returned.
        GongzhonghaoBaseInfoBody gongzhonghaoBaseInfoBody = getAuthorizerBaseInfoBody(componentAccessToken, authorizedInfoBody.getAuthorizationInfo().getAuthorizerAppId());

        log.info("GongzhonghaoBaseInfoBody: {}", gongzhonghaoBaseInfoBody.toString());

        // saveOrUpdate lets an account that authorizes again update its existing binding instead
        // of creating a second one.
        authorizedGongzhonghaoDao.saveOrUpdate(buildAuthorizedGongzhonghaoInfoPo(accountId, authorizedInfoBody, gongzhonghaoBaseInfoBody));

        // The token and its expires-in value are serialized to JSON and cached under the
        // authorizer's app id, beside the verify_ticket field.
        AccessToken gongzhonghaoAccessToken = new AccessToken(authorizedInfoBody.getAuthorizationInfo().getAuthorizerAccessToken(), authorizedInfoBody.getAuthorizationInfo().getExpiresIn());

        RedisClient.getInstance().setMap("uqun_thirdplatform", authorizedInfoBody.getAuthorizationInfo().getAuthorizerAppId(), json.toJson(gongzhonghaoAccessToken));

        String serviceTypeName = getServiceType(gongzhonghaoBaseInfoBody.getAuthorizerInfo().getServiceTypeInfo().getId());

        // The app id is read from the base-info response and is used for the menu download below.
        String appId = gongzhonghaoBaseInfoBody.getAuthorizationInfo().getAuthorizerAppId();

        //绑定公众号的时候从微信下载菜单栏。
        saveMenuFromWechat(appId, gongzhonghaoAccessToken.getAccessToken());

        // The default QR reply is keyed by the internal account id, not by the WeChat app id.
        gongzhonghaoQrcodeReplyService.saveDefaultByAccountId(accountId);
        // Redirect happens only after all steps above succeed. Any exception earlier leaves the
        // browser unredirected. An IOException here is only printed, and the saved binding stays.
        try {
            ((HttpServletResponse) servletResponse).sendRedirect(successRedirectUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps WeChat service type ids: 0 or 1 give 订阅号 (subscription account), and any other id, e.g.
     * 2, gives 服务号 (service account).
     */
    private String getServiceType(int serviceType) {
        if ((serviceType == 0) || (serviceType == 1)) {
            return "订阅号";
        }
        return "服务号";
    }

    private AuthorizedGongzhonghaoPo buildAuthorizedGongzhonghaoInfoPo(Integer accountId, AuthorizedInfoBody authorizedInfoBody, GongzhonghaoBaseInfoBody gongzhonghaoBaseInfoBody) {
        AuthorizedGongzhonghaoPo gongzhonghaoPo = new AuthorizedGongzhonghaoPo();

        gongzhonghaoPo.setAccountId(accountId);
        gongzhonghaoPo.setAppId(gongzhonghaoBaseInfoBody.getAuthorizationInfo().getAuthorizerAppId());

        gongzhonghaoPo.setRefreshToken(authorizedInfoBody.getAuthorizationInfo().getAuthorizerRefreshToken());

        List<AuthorizedInfoBody.FunctionInfo> functionInfoList = authorizedInfoBody.getAuthorizationInfo().getFunctionInfoList();
        // An empty or null function list leaves funcInfo unset. Without this check, lastIndexOf
        // would return -1 and deleteCharAt would throw.
        if (!CollectionUtils.isEmpty(functionInfoList)) {
            StringBuilder sb = new StringBuilder();
            for (AuthorizedInfoBody.FunctionInfo functionInfo : functionInfoList) {
                sb.append(functionInfo.getFunctionScopeCategory().getId()).append(",");
            }
            // Drops the trailing separator. For scope ids 1, 15 and 4 the loop builds "1,15,4,"
            // and this leaves "1,15,4".
            sb.deleteCharAt(sb.lastIndexOf(","));
            gongzhonghaoPo.setFuncInfo(sb.toString());
        }

        gongzhonghaoPo.setNickName(gongzhonghaoBaseInfoBody.getAuthorizerInfo().getNickName());
        gongzhonghaoPo.setHeadImg(gongzhonghaoBaseInfoBody.getAuthorizerInfo().getHeadImg());
        gongzhonghaoPo.setServiceType(gongzhonghaoBaseInfoBody.getAuthorizerInfo().getServiceTypeInfo().getId());
        gongzhonghaoPo.setVerifyType(gongzhonghaoBaseInfoBody.getAuthorizerInfo().getVerifyTypeInfo().getId());

        // The account's WeChat user name is stored as the gongzhonghao id.
        gongzhonghaoPo.setGongzhonghaoId(gongzhonghaoBaseInfoBody.getAuthorizerInfo().getUserName());
        gongzhonghaoPo.setAlias(gongzhonghaoBaseInfoBody.getAuthorizerInfo().getAlias());
        gongzhonghaoPo.setQrcodeUrl(gongzhonghaoBaseInfoBody.getQrcodeUrl());

        log.info("gongzhonghaoBaseInfoBody: ", json.toJson(gongzhonghaoBaseInfoBody));
        // the po carries the refresh token, so only non-secret fields are logged
        log.info("公众号信息: appId={}, nickName={}", gongzhonghaoPo.getAppId(), gongzhonghaoPo.getNickName());
        return gongzhonghaoPo;
    }

    /**
     * Posts the platform app id and authorizer app id to the base-info URL built from the
     * component token. A blank reply raises BusinessException with the BUSINESS_ERROR code.
     */
    private GongzhonghaoBaseInfoBody getAuthorizerBaseInfoBody(String componentAccessToken, String authorizerAppId) {
        String authorizerBaseInfoUrl = AuthorizationWechatApi.getAuthorizerBaseInfoUrl(componentAccessToken);

        Map<String, String> jsonBodyMap = AuthorizationWechatApi.getAuthorizerBaseInfoUrlPostBodyMap(this.thirdPlatformConfig.getAppId(), authorizerAppId);

        String result = PanamaHttpClient.jsonPost(authorizerBaseInfoUrl, json.toJson(jsonBodyMap), "UTF-8", null);

        log.info("result: {}", result);

        if (StringUtils.isBlank(result)) {
            throw new BusinessException("绑定授权信息失败", Response.ResponseStatus.BUSINESS_ERROR.getCode());
        }

        // Gson parses the reply into a raw Map, so nested objects become maps and JSON numbers
        // become Double before transMapToObjectBody converts them.
        Map<String, Object> resultMap = json.fromJson(result, Map.class);

        return GongzhonghaoBaseInfoBody.transMapToObjectBody(resultMap);
    }

    /**
     * 保存从微信端下载获取的菜单
     */
    private void saveMenuFromWechat(String appId, String authorizerAccessToken) {

        // Stays null if the GET returns nothing, in which case the method returns below without
        // touching the stored menu.
        String result = null;

        // A failed menu request is logged and the stored menu is left as it is; the binding still
        // completes.
        try {
            result = HttpClientUtils.doGet(AuthorizationWechatApi.getGetMenuUrl(authorizerAccessToken), null);
            // the menu url contains the access token, so it is not logged
            log.info("get menu for appId: {}", appId);
        } catch (Exception ex) {
            log.info("获得菜单失败, {}", ex);
            return;
        }


        if (result != null) {
            JSONObject jsonObject = JSONObject.parseObject(result);

            // Three reply shapes are handled. A reply with "menu" keeps only that inner object,
            // one with a top-level "button" is kept whole, and an "errcode" reply becomes "{}".
            // Any other JSON is stored unchanged.
            if (jsonObject.containsKey("menu")) {
                result = jsonObject.getJSONObject("menu").toJSONString();
            } else if (jsonObject.containsKey("button")) {
                result = jsonObject.toJSONString();
            } else if (jsonObject.containsKey("errcode")) {
                //从公众号返回封装的JSON数据，如果公众号没有菜单，或者不是服务号，则调用该接口返回errocode.
                log.info("提取菜单内容失败");
                result = "{}";
            }
            log.info("提取菜单里面的menu信息, {}", result);
        } else {
            return;
        }

        GongzhonghaoMenuPo menuPo = new GongzhonghaoMenuPo();

        menuPo.setAppId(appId);

        // The menu is stored as a parsed JSON object, not as the raw string.
        menuPo.setMenu(JSONObject.parseObject(result));

        // One menu per app id: saveOrUpdate replaces whatever was stored before with the
        // downloaded menu, so an "errcode" reply resets it to an empty object.
        gongzhonghaoMenuDao.saveOrUpdate(menuPo);

        log.info("检测关键词内容");

        // Keys are extracted from the same JSON string that was saved. checkMenuStrategy then
        // reconciles the account's strategies with those menu keys.
        List<String> keyList = WechatMenuParseUtil.getMenuKeyListByString(result);

        gongzhonghaoStrategyService.checkMenuStrategy(appId,keyList);
    }


}
