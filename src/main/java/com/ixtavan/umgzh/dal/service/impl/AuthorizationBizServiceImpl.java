/*
 * Connects the service to a WeChat third‑party platform: it obtains pre‑auth codes and
 * authorization URLs, keeps component and per‑account access tokens, pushes menus, collects
 * follower statistics, uploads images and records invitation visits. Tokens go through one Redis
 * hash, "uqun_thirdplatform". The field "access_token" holds the component token, "verify_ticket"
 * holds the verify ticket, and each authorized appId holds that account's token. Most WeChat calls
 * first call getAuthorizerAccessToken, which itself calls getAccessToken, so a missing verify
 * ticket or refresh token makes later calls fail. Image uploads write a temp file under
 * uploadPath, send it to the gsx upload server and to WeChat, then delete it.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.commons.lang.utils.http.HttpClientUtils;
import com.ixtavan.support.web.dto.Response;
import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.common.AuthorizedInfoBody;
import com.ixtavan.umgzh.dal.common.ThirdPlatformConfig;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.ChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteUserConnDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMenuDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMsgDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoSummaryDataDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUserDao;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.ChatroomQrCodePo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoChatroomQrCodePo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteUserConnPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoMenuPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoSummaryDataPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUmengUserPo;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoMenuRequest;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.GongzhonghaoStrategyService;
import com.ixtavan.umgzh.dal.service.GongzhonghaoUmengMenuService;
import com.ixtavan.umgzh.dal.service.WarnService;
import com.ixtavan.umgzh.dal.service.WechatMaterialService;
import com.ixtavan.umgzh.dal.service.WechatUserService;
import com.ixtavan.umgzh.dal.util.AccessToken;
import com.ixtavan.umgzh.dal.exception.BusinessException;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;
import com.ixtavan.umgzh.dal.util.HttpClientUtil;
import com.ixtavan.umgzh.dal.util.HttpsUtil;
import com.ixtavan.umgzh.dal.util.PanamaHttpClient;
import com.ixtavan.umgzh.dal.util.RedisClient;
import com.ixtavan.umgzh.dal.util.WechatMenuParseUtil;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("authorizationBizService")
@SuppressWarnings("unchecked")
public class AuthorizationBizServiceImpl implements AuthorizationBizService {
    private static final Logger log = LoggerFactory.getLogger(AuthorizationBizServiceImpl.class);

    @Resource(name = "thirdPlatformConfig")
    private ThirdPlatformConfig thirdPlatformConfig;
    @Resource(name = "authorizedGongzhonghaoDao")
    private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;
    @Resource(name = "gongzhonghaoMenuDao")
    private GongzhonghaoMenuDao gongzhonghaoMenuDao;
    @Resource(name = "gongzhonghaoSummaryDataDao")
    private GongzhonghaoSummaryDataDao gongzhonghaoSummaryDataDao;
    @Resource(name = "gongzhonghaoStrategyService")
    private GongzhonghaoStrategyService gongzhonghaoStrategyService;
    @Resource(name = "gongzhonghaoMsgDao")
    private GongzhonghaoMsgDao gongzhonghaoMsgDao;
    @Resource
    private GongzhonghaoChatroomQrCodeDao gongzhonghaoChatroomQrCodeDao;
    /**
     * Reference to this service's own Spring bean; updateQrcode calls getMediaResult through it
     * instead of through this, so the call passes through whatever proxy the container wraps
     * around the bean.
     */
    @Resource
    private AuthorizationBizService authorizationBizService;
    @Resource
    private ChatroomQrCodeDao chatroomQrCodeDao;
    @Resource
    private WechatMaterialService wechatMaterialService;
    @Resource
    private WechatUserService wechatUserService;
    @Resource
    private GongzhonghaoUserDao gongzhonghaoUserDao;

    @Value("${convert_base_time}")
    private int converBaseTime;
    /**
     * Concatenated directly in front of generated file names with no separator inserted between
     * them.
     */
    @Value("${upload_path}")
    private String uploadPath;
    @Value("${convert_base_time}")
    private int convertBaseTime;
    /**
     * Multipart upload endpoint; its JSON reply is parsed into UploadeResultDtoBase, and only the
     * url of the first file is used.
     */
    @Value("${gsx.upload.server}")
    private String gsxUploadServerUrl;
    /**
     * Prefix joined to the relative url returned by the gsx upload server to form the public image
     * address.
     */
    @Value("${http.img.server}")
    private String imgServerUrl;

    @Resource
    private GongzhonghaoInviteUserConnDao gongzhonghaoInviteUserConnDao;

    /**
     * One shared Gson instance serves all calls; Gson keeps no per‑call state, so sharing it
     * across request threads is fine.
     */
    private static Gson gson = new Gson();

    @Resource
    private GongzhonghaoUmengMenuService gongzhonghaoUmengMenuService;
    @Resource
    private WarnService warnService;
    @Resource
    private GongzhonghaoWechatUtil gongzhonghaoWechatUtil;

    /**
     * Builds the link an account owner opens to authorize an official account. It fetches a fresh
     * pre‑auth code, puts the account id into the callback template, and passes both to
     * thirdPlatformConfig together with the success URL.
     */
    @Override
    public String getAuthorizationUrl(Integer accountId, String successCallbackUrl) {
        log.info("third platform appId: {}", thirdPlatformConfig.getAppId());
        String preAuthCode = getPreAuthCode(thirdPlatformConfig.getAppId(), thirdPlatformConfig.getAppSecret());
        // The pattern escapes both dollar signs so they match literally. With accountId 42, the
        // first "$AccountId$" in the template becomes "42", and later occurrences stay unchanged.
        String authCallbackUrl = thirdPlatformConfig.getAuthCallbackUrl().replaceFirst("\\$AccountId\\$",
            String.valueOf(accountId));
        return thirdPlatformConfig.getAuthorizationUrl(preAuthCode, authCallbackUrl, successCallbackUrl);
    }

    /**
     * Requests a pre‑auth code using the cached or refreshed component token. A blank reply or a
     * reply without pre_auth_code throws BusinessException, so callers never receive an empty
     * code.
     */
    private String getPreAuthCode(String appId, String appSecret) {
        String accessToken = getAccessToken(appId, appSecret);
        log.info("获得access_token: {}", accessToken);
        String getPreAuthCodeUrl = "https://api.weixin.qq.com/cgi-bin/component/api_create_preauthcode?component_access_token="
                + accessToken;
        log.info(getPreAuthCodeUrl);
        Map<String, String> jsonBodyMap = new HashMap<String, String>();
        jsonBodyMap.put("component_appid", appId);
        String result = PanamaHttpClient.jsonPost(getPreAuthCodeUrl, gson.toJson(jsonBodyMap), "UTF-8", null);

        log.info("get accessToken result: {}", result);
        if (StringUtils.isBlank(result)) {
            log.error("failed get preAuthCode, result: {}", result);
            throw new BusinessException("获取授权链接失败", Response.ResponseStatus.BUSINESS_ERROR.getCode());
        }

        // WeChat reports errors in the same JSON shape without a pre_auth_code field, so the check
        // below is what detects an error reply.
        Map<String, String> resultMap = gson.fromJson(result, Map.class);
        String preAuthCode = resultMap.get("pre_auth_code");
        if (StringUtils.isBlank(preAuthCode)) {
            log.error("failed get preAuthCode, result:{}", result);
            throw new BusinessException("获取授权链接失败", Response.ResponseStatus.BUSINESS_ERROR.getCode());
        }
        return preAuthCode;
    }

    @Override
    public String getAccessToken() {
        return getAccessToken(thirdPlatformConfig.getAppId(), thirdPlatformConfig.getAppSecret());
    }

    /**
     * Returns the component access token, reading Redis first and calling api_component_token only
     * when the cache is blank or isExpired reports true. The request body is built from
     * thirdPlatformConfig plus the stored verify ticket, so the appId and appSecret parameters
     * only reach the log line.
     */
    @Override
    public String getAccessToken(String appId, String appSecret) {
        log.info("appId: {}", appId);
        // This is the same hash getVerifyTicket and getAuthorizerAccessToken use, under the field
        // "access_token".
        String jsonAccessTokenStr = RedisClient.getInstance().getMapValue("uqun_thirdplatform", "access_token");
        log.info("从Redis中查找token：{}", jsonAccessTokenStr);
        if (StringUtils.isBlank(jsonAccessTokenStr)) {
        } else {
            AccessToken accessToken = gson.fromJson(jsonAccessTokenStr, AccessToken.class);
            log.info("get from redis accesstoken of third platForm, token: {}", gson.toJson(accessToken));
            if (!accessToken.isExpired()) {
                log.info("token: {}", accessToken.getAccessToken());
                return accessToken.getAccessToken();
            }
        }
        Map<String, String> jsonBodyMap = new HashMap<String, String>();
        jsonBodyMap.put("component_appid", thirdPlatformConfig.getAppId());
        jsonBodyMap.put("component_appsecret", thirdPlatformConfig.getAppSecret());
        jsonBodyMap.put("component_verify_ticket", getVerifyTicket());

        log.info("component_appid: {}", jsonBodyMap.get("component_appid"));
        log.info("https://api.weixin.qq.com/cgi-bin/component/api_component_token");
        String result = null;
        // A network exception is only logged and leaves result null, so it ends in the blank check
        // below and surfaces as BusinessException.
        try {
            result = PanamaHttpClient.jsonPost("https://api.weixin.qq.com/cgi-bin/component/api_component_token",
                gson.toJson(jsonBodyMap), "UTF-8", null);
        } catch (Exception ex) {
            log.error("error, {}", ex);
        }
        log.info("get accessToken result:{}", result);
        if (StringUtils.isBlank(result)) {
            log.error("failed get accessToken, result: {}", result);
            throw new BusinessException("获取授权链接失败", Response.ResponseStatus.BUSINESS_ERROR.getCode());
        }
        // Gson parses untyped JSON numbers as Double, hence the cast. For example, "expires_in":
        // 7200 arrives as 7200.0 and becomes 7200 seconds for AccessToken.
        Map<String, Object> jsonAccessTokenMap = gson.fromJson(result, Map.class);
        if (jsonAccessTokenMap.get("expires_in") == null) {
            log.error("failed get accessToken, result: {}", result);
            throw new BusinessException("获取授权链接失败", Response.ResponseStatus.BUSINESS_ERROR.getCode());
        }
        AccessToken accessToken =
            new AccessToken((String) jsonAccessTokenMap.get("component_access_token"),
                ((Double) jsonAccessTokenMap.get("expires_in")).intValue());
        // Overwrites the cached entry, so the next call within the validity period skips the HTTP
        // request.
        RedisClient.getInstance().setMap("uqun_thirdplatform", "access_token", gson.toJson(accessToken));
        return accessToken.getAccessToken();
    }

    /**
     * Returns the access token of one authorized official account, cached in Redis under its
     * appId. On a miss it exchanges the stored refresh token through the component token, which
     * can trigger a component token refresh first.
     */
    @Override
    public String getAuthorizerAccessToken(String appId) {
        String jsonAccessTokenStr = RedisClient.getInstance().getMapValue("uqun_thirdplatform", appId);
        if (StringUtils.isBlank(jsonAccessTokenStr)) {
        } else {
            AccessToken accessToken = gson.fromJson(jsonAccessTokenStr, AccessToken.class);
            if (!accessToken.isExpired()) {
                return accessToken.getAccessToken();
            }
        }
        Map<String, String> jsonBodyMap = new HashMap<String, String>();
        jsonBodyMap.put("component_appid", thirdPlatformConfig.getAppId());
        jsonBodyMap.put("authorizer_appid", appId);
        // Depends on the account's row from authorizedGongzhonghaoDao. An appId that was never
        // authorized has no row and fails here before any request is sent.
        jsonBodyMap.put("authorizer_refresh_token",
            authorizedGongzhonghaoDao.getAuthorizedGongzhonghaoByAppid(appId)
                    .getRefreshToken());
        // The exchange URL carries the component token, not the authorizer's, so a component token
        // failure also blocks this refresh.
        String getAuthorizerAccessTokenUrl = AuthorizationWechatApi
                .getGetAuthorizerAccessTokenUrl(this.getAccessToken());
        log.info(
            "[AuthorizationBizService] [getAuthorizerAccessToken] [get authorizer access token url:" +
                    getAuthorizerAccessTokenUrl + "]");
        String result = PanamaHttpClient.jsonPost(getAuthorizerAccessTokenUrl, gson.toJson(jsonBodyMap), "UTF-8",
            null);
        log.info("get accessToken result: {}", result);
        if (StringUtils.isBlank(result)) {
            log.error("failed get accessToken, result: {}", result);
            throw new BusinessException("获取AuthorizerAccessToken失败", Response.ResponseStatus.BUSINESS_ERROR.getCode());
        }
        Map<String, Object> jsonAccessTokenMap = gson.fromJson(result, Map.class);
        if (jsonAccessTokenMap.get("expires_in") == null) {
            log.error("failed get accessToken, result: {}", result);
            throw new BusinessException("获取AuthorizerAccessToken失败", Response.ResponseStatus.BUSINESS_ERROR.getCode());
        }
        // The authorizer token comes back as authorizer_access_token; expires_in is parsed as a
        // Double, the same as for the component token.
        AccessToken accessToken =
            new AccessToken((String) jsonAccessTokenMap.get("authorizer_access_token"),
                ((Double) jsonAccessTokenMap.get("expires_in")).intValue());
        // Cached per appId next to the component token in the same hash.
        RedisClient.getInstance().setMap("uqun_thirdplatform", appId, gson.toJson(accessToken));
        return accessToken.getAccessToken();
    }

    /**
     * Exchanges the auth code from the authorization callback for authorization details. A blank
     * reply throws; any other reply, including a WeChat error body, goes straight to
     * AuthorizedInfoBody.transMapToObjectBody.
     */
    @Override
    public AuthorizedInfoBody getAuthorizedInfoBody(String componentAccessToken, String authCode) {
        String getAuthInfoUrl = AuthorizationWechatApi.getAuthInfoUrl(componentAccessToken);
        Map<String, String> jsonBodyMap =
            AuthorizationWechatApi.getAuthUrlPostBodyMap(thirdPlatformConfig.getAppId(), authCode);
        String result = PanamaHttpClient.jsonPost(getAuthInfoUrl, gson.toJson(jsonBodyMap), "UTF-8", null);
        log.info("result:{}", result);
        if (StringUtils.isBlank(result)) {
            throw new BusinessException("获取授权信息失败", Response.ResponseStatus.BUSINESS_ERROR.getCode());
        }
        Map<String, Object> resultMap = gson.fromJson(result, Map.class);

        return AuthorizedInfoBody.transMapToObjectBody(resultMap);
    }

    /**
     * Only reads the ticket that is stored in the shared hash; it returns null when nothing is
     * stored there.
     */
    @Override
    public String getVerifyTicket() {
        return RedisClient.getInstance().getMapValue("uqun_thirdplatform", "verify_ticket");
    }

    /**
     * Stores the menu locally, runs keyword strategy checks, then pushes the menu to WeChat. It
     * returns true only when the reply has errcode 0. A non‑zero errcode, an unparsable reply or
     * an exception returns false, and an exception also sends a warning.
     */
    @Override
    public Boolean createMenu(String appId, String menuContent) {
        GongzhonghaoMenuPo menuPo = new GongzhonghaoMenuPo();
        menuPo.setAppId(appId);
        // 该公众号在友盟中存在时，需设置scope为公众号scope
        try {
            GongzhonghaoUmengUserPo umengUserPo =
                gongzhonghaoUmengMenuService.getUserByAppId(appId);
            log.info("umengUserPo: {}", gson.toJson(umengUserPo));
            if (umengUserPo == null) {
                menuPo.setMenu(JSONObject.parseObject(menuContent));
            } else {
                menuPo.setMenu(JSONObject.parseObject(
                    gongzhonghaoUmengMenuService.setMenu(menuContent, umengUserPo.getScope(), appId)));
            }
        } catch (Exception ex) {
            log.info("exception: {}", ex);
            menuPo.setMenu(JSONObject.parseObject(menuContent));
        }
        // The menu is saved before WeChat is called, so the stored menu can differ from the live
        // one when the push fails.
        gongzhonghaoMenuDao.saveOrUpdate(menuPo);
        log.info("检测关键词内容");
        //检测关键词内容
        List<String> keyList = WechatMenuParseUtil.getMenuKeyListByString(menuContent);
        gongzhonghaoStrategyService.checkMenuStrategy(appId, keyList);

        // A blank token only raises a warning and a log entry; the push below still runs with it.
        String authorizerAccessToken = this.getAuthorizerAccessToken(appId);
        if (StringUtils.isBlank(authorizerAccessToken)) {
            log.error("failed get authorizer access token, appid: {}", appId);
            warnService.warnSingleUser(String.format("appId: %s 获取授权公众号AccessToken失败", appId));
            log.error("{} 获取授权公众号AccessToken失败", appId);
        }
        log.info("menu: {}", menuContent);
        try {
            // Sends menuPo's JSON, which is the scope‑rewritten version when one applied.
            String result = PanamaHttpClient.jsonPost(
                AuthorizationWechatApi.getCreateMenuUrl(authorizerAccessToken), menuPo.getMenu().toJSONString(), "UTF-8", null);
            log.info("result: {}", result);
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (jsonObject != null && jsonObject.containsKey("errcode")) {
                if (jsonObject.getInteger("errcode") == 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            warnService.warnSingleUser(String.format("appId: %s 创建菜单失败: %s", appId, menuContent));
            log.error("创建菜单失败", ex);
        }
        return false;
    }

    @Override
    public List<AuthorizedGongzhonghaoPo> findBindGongzhonghaoList(int accountId) {
        return authorizedGongzhonghaoDao.getGongzhonghaoAccountList(accountId);
    }

    /**
     * When the request carries no appId, the menu of one account bound to request.getAccountId()
     * is returned instead.
     */
    @Override
    public GongzhonghaoMenuPo getGongzhonghaoMenu(GetGongzhonghaoMenuRequest request) {
        String appId = request.getAppId();
        if (appId == null) {
            appId = authorizedGongzhonghaoDao.getOneAppIdByAccountId(request.getAccountId());
        }
        return gongzhonghaoMenuDao.getGongzhonghaoMenuByAppid(appId);
    }

    /**
     * Returns stored summary figures for an account, or builds a new row from the message count
     * and yesterday's user statistics and saves it.
     */
    @Override
    public GongzhonghaoSummaryDataPo getGongzhonghaoSummaryData(String appId) {
        GongzhonghaoSummaryDataPo dataPo =
            gongzhonghaoSummaryDataDao.getGongzhonghaoSummaryDataByAppid(appId);
        log.info("query from db: {}", gson.toJson(dataPo));
        // A stored row whose cumulative user count is 0 is treated as absent and rebuilt on every
        // call.
        if (dataPo != null && dataPo.getUserCumulate() != 0) {
            return dataPo;
        }
        GongzhonghaoSummaryDataPo po = new GongzhonghaoSummaryDataPo();
        Integer news = gongzhonghaoMsgDao.getMsgCount(appId);
        Map<String, Integer> newUserMap = this.getSummaryUserData(appId);
        Integer cumulate = this.getCumulateUserData(appId);
        log.info("news: {}, newUser: {}, cumulate: {}", news, gson.toJson(newUserMap), cumulate);
        po.setAppId(appId);
        if (news != null) {
            po.setNews(news);
        }
        // getSummaryUserData returns null for an empty list or a failure, and all three figures
        // then default to 0. A map without "user_source" sets that field from a missing key.
        if (newUserMap != null && newUserMap.containsKey("new_user")) {
            po.setNewUser(newUserMap.get("new_user"));
            po.setCancelUser(newUserMap.get("cancel_user"));
            po.setUserSource(newUserMap.get("user_source"));
        } else {
            po.setNewUser(0);
            po.setCancelUser(0);
            po.setUserSource(0);
        }
        // getCumulateUserData can still yield null when the matching entry lacks cumulate_user;
        // that case is stored as 0.
        if (cumulate != null) {
            po.setUserCumulate(cumulate);
        } else {
            po.setUserCumulate(0);
        }
        gongzhonghaoSummaryDataDao.save(po);
        return po;
    }

    /**
     * Saves the upload to a temp JPEG, shrinks it when it is over 512000 bytes, uploads it to the
     * gsx server and then to WeChat as permanent image material. Returns mediaId, url, picName and
     * wechatUrl, or null when WeChat returns no media_id or an IOException occurs.
     */
    @Override
    public Map<String, String> uploadImageToWechat(MultipartFile file, String appId) throws Exception {
        String token = this.getAuthorizerAccessToken(appId);

        if (StringUtils.isBlank(token)) {
            log.error("[uploadImage] " + appId + "]");
        }
        String uploadMaterialUrl = AuthorizationWechatApi.getUploadMaterialInfoUrl(token, "image");
        // Example: an original name "dir/photo.png" at time 1700 ms gives uploadPath +
        // "photo.png_1700.jpeg". baseName strips client‑side directories, and the timestamp
        // separates repeated uploads of the same name.
        String tempFilePath =
            uploadPath + baseName(file.getOriginalFilename()) + "_" + System.currentTimeMillis() + ".jpeg";
        File tempFile = new File(tempFilePath);
        // Creates missing parent directories so transferTo has a place to write.
        if (!tempFile.exists()) {
            tempFile.getParentFile().mkdirs();
        }
        log.info("[file upload path:" + tempFilePath + "]");
        file.transferTo(tempFile);
        BufferedImage bi = ImageIO.read(tempFile);
        log.info("tempFile length before: {}", tempFile.length());
        // 超过512000字节时按比例降低图片质量
        if (tempFile.length() > 512000L) {
            log.info("正在进行压缩");
            Thumbnails
                .of(bi)
                .scale(1)
                .outputQuality(512000.0 / tempFile.length())
                .toFile(tempFile);
        }

        Map<String, String> params = new HashMap<String, String>();
        // The gsx server receives a fixed uid of "1", with the file keyed by the temp file's name.
        params.put("uid", "1");
        Map<String, File> filesParam = new HashMap<String, File>();
        filesParam.put(tempFile.getName(), tempFile);
        try {
            String gsxUploadResponse = HttpClientUtils.doPost(this.gsxUploadServerUrl, params, filesParam);
            log.info("[WechatGroupBizService] [uploadImage] [upload response:"
                    + gsxUploadResponse + "]");
            if (StringUtils.isBlank(gsxUploadResponse)) {
                log.error("[WechatGroupBizService] [uploadImage] [uploadImage to acme system failed]");
                // This plain Exception is not caught by the IOException handler below. It
                // propagates to the caller, after the finally block has deleted the temp file.
                throw new Exception("上传图片失败");
            }
            UploadeResultDtoBase uploadeResultDtoBase = gson.fromJson(gsxUploadResponse,
                UploadeResultDtoBase.class);
            if (uploadeResultDtoBase.getFiles() == null || uploadeResultDtoBase.getFiles().get(0) == null) {
                log.error("[WechatGroupBizService] [uploadImage] [parse upload response failed]");
                throw new Exception("上传图片失败");
            }
            // Only the first uploaded file's relative url is used; it is joined to imgServerUrl.
            String url = this.imgServerUrl + uploadeResultDtoBase.getFiles().get(0).getUrl();

            String fileName = file.getOriginalFilename();
            // One retry is made when the first WeChat upload returns a blank body.
            String uploadResult = HttpsUtil.postFile(uploadMaterialUrl, tempFilePath);
            if (StringUtils.isBlank(uploadResult)) {
                uploadResult = HttpsUtil.postFile(uploadMaterialUrl, tempFilePath);
            }
            log.info("[WechatGroupBizService] [uploadImage] [upload image result:" + uploadResult + "]");
            Map<String, String> resultMap = gson.fromJson(uploadResult, Map.class);
            // A WeChat error reply has no media_id, so the method returns null rather than
            // throwing.
            if (resultMap == null || !resultMap.containsKey("media_id")) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            map.put("mediaId", resultMap.get("media_id"));
            map.put("url", url);
            map.put("picName", fileName);
            map.put("wechatUrl", resultMap.get("url"));
            return map;
        } catch (IOException ex) {
            log.error("[uploadImage] [uploadImage failed, dingyueId:" + appId + ",exception:" + ex + "]");
            return null;
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Keeps the text after the last '/' or '\', so browsers that send full paths still give a
     * plain name. For example, "a/b\c.png" gives idx = max(1, 3) = 3 and returns "c.png"; a name
     * with neither separator gives idx -1 and is returned whole.
     */
    private static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        return fileName.substring(idx + 1);
    }

    /**
     * Shape of the gsx upload server's JSON reply, filled by Gson; total, ok and fail are counts,
     * and files lists each stored file.
     */
    @Data
    public class UploadeResultDtoBase {
        private int total;
        private int ok;
        private int fail;
        private List<UploadFile> files;

        @Data
        public class UploadFile {
            private String fid;
            private int size;
            private String sn;
            private String key;
            private String fext;
            private String url;
        }
    }

    /**
     * Builds a temp path from groupId and the current milliseconds, then hands the download and
     * WeChat upload to gongzhonghaoWechatUtil.
     */
    @Override
    public Map<String, String> getMediaResult(String appId, String url, String fileName, String groupId) {
        String tempFilePath = uploadPath + groupId + "_" + System.currentTimeMillis() + ".jpeg";
        return gongzhonghaoWechatUtil.uploadImageToWechat(url, appId, fileName, tempFilePath,
            groupId);
    }

    /**
     * Refreshes the WeChat media of group QR codes that getUnupdatedGroupInAWeek selects. It
     * copies url and name from the chatroom QR record and stores the new mediaId and wechatUrl,
     * then returns how many rows saveOrUpdate reported as changed. Returns null when the DAO
     * returns null.
     */
    @Override
    public Integer updateQrcode() {
        List<GongzhonghaoChatroomQrCodePo> qrCodePoList = gongzhonghaoChatroomQrCodeDao
                .getUnupdatedGroupInAWeek();
        if (qrCodePoList == null) {
            return null;
        }
        int summary = 0;
        for (GongzhonghaoChatroomQrCodePo qrCodePo : qrCodePoList) {
            String groupId = qrCodePo.getGroupId();
            ChatroomQrCodePo codePo = chatroomQrCodeDao.getQrCodePoByGroupId(groupId);
            String appId = qrCodePo.getAppId();
            String url = codePo == null ? null : codePo.getUrl();
            String name = codePo == null ? null : codePo.getName();
            // Only source URLs containing "gsxservice" are re‑uploaded; a missing record or any
            // other URL triggers a warning instead.
            if (url != null && url.contains("gsxservice")) {
                Map<String, String> resMap = authorizationBizService
                        .getMediaResult(appId, url, name, groupId);
                // A failed upload skips the row without a warning and without counting it.
                if (resMap == null) {
                    continue;
                }
                qrCodePo.setUrl(url);
                qrCodePo.setName(name);
                qrCodePo.setMediaId(resMap.get("mediaId"));
                qrCodePo.setWechatUrl(resMap.get("wechatUrl"));
                int res = gongzhonghaoChatroomQrCodeDao.saveOrUpdate(qrCodePo);
                if (res > 0) {
                    summary++;
                }
            } else {
                log.error("二维码数据缺失：{}", groupId);
                warnService.warnSingleUser(String.format("二维码数据缺失：%s", groupId));
            }
        }
        return summary;
    }

    /**
     * Handles the web authorization callback for an invitation card. It exchanges code for a user
     * token through the component, fetches the visitor's profile, and records the inviter‑visitor
     * link from the openid, taskid and sourceappid query parameters of redirectUrl. Each path ends
     * by redirecting to redirectUrl.
     */
    @Override
    public void setCookieAndRedirect(String authorizerAppId, String code, String redirectUrl,
        HttpServletRequest request, HttpServletResponse response) {
        log.info("[AuthorizationBizService] [setCookieAndRedirect] [appId:" + authorizerAppId + ",code:"
                + code + ",redirectUrl:" + redirectUrl + "]");
        // The code is exchanged on behalf of authorizerAppId using the component appId and token,
        // so a component token failure throws here, before any redirect.
        String getGongzhonghaoUserInfoAccessTokenUrl = AuthorizationWechatApi
                .getGongzhonghaoUserInfoAccessTokenUrl(authorizerAppId, code,
                    thirdPlatformConfig.getAppId(), this.getAccessToken());
        log.info("getGongzhonghaoUserInfoAccessTokenUrl: {}", getGongzhonghaoUserInfoAccessTokenUrl);
        String result = PanamaHttpClient.get(getGongzhonghaoUserInfoAccessTokenUrl, "UTF-8");
        log.info("[AuthorizationBizService] [setCookieAndRedirect] [getGongzhonghaoUserInfoAccessToken result:"
                + result + "]");
        // Without a token reply, nothing is recorded and the user is sent on immediately.
        if (StringUtils.isBlank(result)) {
            log.error("[AuthorizationBizService] [setCookieAndRedirect] [getGongzhonghaoUserInfoAccessToken result failed]");
            try {
                response.sendRedirect(redirectUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        Map<String, Object> accessTokenMap = gson.fromJson(result, Map.class);
        String openId = (String) accessTokenMap.get("openid");

        try {
            String accessToken = (String) accessTokenMap.get("access_token");
            String getUserInfoUrl = AuthorizationWechatApi.getUserInfoFromWeb(accessToken, openId);
            log.info("getUserInfoUrl: {}", getUserInfoUrl);
            String userInfo = PanamaHttpClient.get(getUserInfoUrl, "UTF-8");
            // The profile request is retried once when it returns blank; a second blank reply
            // warns and redirects.
            if (StringUtils.isBlank(userInfo)) {
                userInfo = PanamaHttpClient.get(getUserInfoUrl, "UTF-8");
            }
            if (StringUtils.isBlank(userInfo)) {
                log.info("拿不到用户信息");
                warnService.warnSingleUser("邀请卡错误：拿不到用户信息");
                response.sendRedirect(redirectUrl);
                return;
            }
            log.info("userInfo: {}", gson.toJson(userInfo));
            Map<String, Object> userInfoMap = gson.fromJson(userInfo, Map.class);
            String nickname = (String) userInfoMap.get("nickname");
            String invitedOpenId = (String) userInfoMap.get("openid");
            String city = (String) userInfoMap.get("city");

            // The inviter's openid, the task id and the source account come from redirectUrl's
            // query string, while invitedOpenId is the visitor's own openid from the profile.
            Map<String, String> redirectUrlMap = HttpClientUtil.getUrlParams(redirectUrl);
            log.info("redirectUrlMap: {}", gson.toJson(redirectUrlMap));
            String inviteOpenId = redirectUrlMap.get("openid");

            // A missing or non‑numeric taskid throws here; the catch below logs it, sends a
            // warning and still redirects.
            Integer taskId = Integer.parseInt(redirectUrlMap.get("taskid"));
            String sourceAppId = null;
            log.info("处理订阅号信息");
            sourceAppId = redirectUrlMap.get("sourceappid");

            // A link is recorded only when the profile has a nickname; it is saved with status 0.
            if (!StringUtils.isBlank(nickname)) {
                GongzhonghaoInviteUserConnPo userConnPo = new GongzhonghaoInviteUserConnPo();
                userConnPo.setAppId(sourceAppId);
                userConnPo.setOpenId(inviteOpenId);
                userConnPo.setInvitedOpenId(invitedOpenId);
                userConnPo.setNickName(nickname);
                userConnPo.setTaskId(taskId);
                userConnPo.setStatus(0);
                log.info("userConnPo: {}", gson.toJson(userConnPo));

                gongzhonghaoInviteUserConnDao.saveOrUpdate(userConnPo);
            }
        } catch (Exception ex) {
            log.info("exception: {}", ex);
            warnService.warnSingleUser("邀请卡错误" + ex.toString());
        }
        // Reached after a successful save, after a skipped save, and after any exception caught
        // above.
        try {
            response.sendRedirect(redirectUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public AuthorizedGongzhonghaoPo getLatestNotCertifyGongzhonghao(Integer accountId) {
        return authorizedGongzhonghaoDao.getLatestNotVerifyGongzhonghao(accountId);
    }


    /**
     * Uploads an existing file to the gsx server under the given key and returns imgServerUrl plus
     * the first file's url, or null on failure.
     */
    @Override
    public String uploadImgToGsx(String tempFilePath, String filename) {
        File tempFile = new File(tempFilePath);
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", "1");
        Map<String, File> filesParam = new HashMap<String, File>();
        filesParam.put(filename, tempFile);
        try {
            String gsxUploadResponse = HttpClientUtils.doPost(this.gsxUploadServerUrl, params, filesParam);
            log.info("[WechatGroupBizService] [uploadImage] [upload response:"
                    + gsxUploadResponse + "]");
            // After a warning the method continues; a missing reply or file list then fails on the
            // return line and ends in the catch, which logs it and returns null.
            if (StringUtils.isBlank(gsxUploadResponse)) {
                log.error("[WechatGroupBizService] [uploadImage] [uploadImage to acme system failed]");
                warnService.warnSingleUser(String.format("%s 上传图片失败", tempFilePath));
            }
            UploadeResultDtoBase uploadeResultDtoBase = gson.fromJson(gsxUploadResponse,
                UploadeResultDtoBase.class);
            if (uploadeResultDtoBase.getFiles() == null || uploadeResultDtoBase.getFiles().get(0) == null) {
                log.error("[WechatGroupBizService] [uploadImage] [parse upload response failed]");
                warnService.warnSingleUser(String.format("%s 上传图片失败", tempFilePath));
            }
            return this.imgServerUrl + uploadeResultDtoBase.getFiles().get(0).getUrl();
        } catch (Exception ex) {
            log.error("exception: ", ex);
        }
        return null;
    }

    /**
     * Asks WeChat for yesterday's follower gains and losses and sums new_user and cancel_user over
     * the entries dated yesterday. Returns zeros when the reply has no "list", and null when the
     * list is empty or any step throws.
     */
    private Map<String, Integer> getSummaryUserData(String appId) {
        String token = this.getAuthorizerAccessToken(appId);
        String url = AuthorizationWechatApi.getGetUserSummaryUrl(token);
        Map<String, String> params = new HashMap<>();
        // Yesterday is the current time minus 86400000 ms (24 hours), formatted as yyyy-MM-dd; the
        // same date is used as both start and end.
        String begin_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - 86400000L));
        params.put("begin_date", begin_date);
        params.put("end_date", begin_date);
        try {
            String result = PanamaHttpClient.jsonPost(url, gson.toJson(params), "UTF-8",
                null);
            log.info("url: {}, params: {}", url, gson.toJson(params));
            log.info("summary result: {}", result);
            JSONObject resultJson = JSONObject.parseObject(result);
            Map<String, Integer> resMap = new HashMap<>();
            resMap.put("new_user", 0);
            resMap.put("cancel_user", 0);
            // A reply without "list", such as an error body, returns zeros with no user_source
            // entry.
            if (!resultJson.containsKey("list")) {
                return resMap;
            }
            JSONArray resultList = resultJson.getJSONArray("list");
            if (resultList == null || resultList.size() <= 0) {
                return null;
            }
            for (Object object : resultJson.getJSONArray("list")) {
                JSONObject tmpObject = JSONObject.parseObject(object.toString());
                if (tmpObject.containsKey("ref_date")) {
                    // Entries are compared to begin_date as strings; entries dated otherwise are
                    // ignored.
                    if (tmpObject.getString("ref_date").equals(begin_date)) {
                        resMap.put("new_user", resMap.get("new_user")
                                + tmpObject.getInteger("new_user"));
                        // user_source is overwritten rather than summed, so the last matching
                        // entry's value wins.
                        resMap.put("user_source", tmpObject.getIntValue("user_source"));
                        resMap.put("cancel_user", resMap.get("cancel_user")
                                + tmpObject.getIntValue("cancel_user"));
                    }
                }
            }
            return resMap;

        } catch (Exception ex) {
            log.error("error: {}", ex);
            return null;
        }
    }

    /**
     * Returns yesterday's cumulate_user from WeChat. It returns 0 when the reply has no list, no
     * entry is dated yesterday, or any step throws, and can return null when the matching entry
     * lacks the field.
     */
    private Integer getCumulateUserData(String appId) {
        String token = this.getAuthorizerAccessToken(appId);
        String url = AuthorizationWechatApi.getUserCumulateUrl(token);
        Map<String, String> params = new HashMap<>();
        String begin_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - 86400000L));
        params.put("begin_date", begin_date);
        params.put("end_date", begin_date);
        try {
            String result = PanamaHttpClient.jsonPost(url, gson.toJson(params), "UTF-8",
                    null);
            log.info("url: {}, params: {}", url, gson.toJson(params));
            log.info("cumulate result: {}", result);
            JSONObject resultJson = JSONObject.parseObject(result);
            if (!resultJson.containsKey("list")) {
                return 0;
            }
            log.info(gson.toJson(resultJson.getJSONArray("list")));
            for (Object object : resultJson.getJSONArray("list")) {
                log.info(gson.toJson(object));
                JSONObject tmpObject = JSONObject.parseObject(object.toString());
                if (tmpObject.containsKey("ref_date")) {
                    if (tmpObject.getString("ref_date").equals(begin_date)) {
                        // Returns at the first entry dated yesterday; later entries are not read.
                        return tmpObject.getInteger("cumulate_user");
                    }
                }
            }
            return 0;
        } catch (Exception ex) {
            log.error("exception: {}", ex);
            return 0;
        }
    }
}
