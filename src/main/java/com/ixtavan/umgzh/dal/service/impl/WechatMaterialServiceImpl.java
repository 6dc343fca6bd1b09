/*
 * Manages WeChat material for an authorized account identified by appId. Each call first gets the
 * authorizer access token from AuthorizationBizService, builds the endpoint URL through
 * AuthorizationWechatApi, and then posts JSON or a file. addDefaultNews chains the other methods.
 * It uses an existing invite-card task's wechatUrl if there is one. Otherwise, for serviceType 2
 * accounts, it tries a scene-0 parameter QR code. Failing both, it prepares a fixed image under
 * uploadPath, uploads it with addImage, wraps it in a one-article news item through
 * addNewsToWechat, and reads the article URL back with getMaterialInfo. Most failures come back as
 * null rather than as exceptions.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoMaterialNewsBo;
import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteCardTaskDao;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardTaskPo;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.WarnService;
import com.ixtavan.umgzh.dal.service.WechatMaterialService;
import com.ixtavan.umgzh.dal.util.HttpsUtil;
import com.ixtavan.umgzh.dal.util.ImageUtils;
import com.ixtavan.umgzh.dal.util.PanamaHttpClient;
import com.ixtavan.umgzh.dal.util.QrCodeGenerateUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 公众号素材
 */
@Service
public class WechatMaterialServiceImpl implements WechatMaterialService {

    private static final Logger log = LoggerFactory.getLogger(WechatMaterialServiceImpl.class);

    @Resource
    private AuthorizationBizService authorizationBizService;

    @Resource
    private GongzhonghaoInviteCardTaskDao gongzhonghaoInviteCardTaskDao;

    @Resource
    private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

    /**
     * One static Gson instance handles both request serialization and response parsing for every
     * call, since it keeps no per-call state.
     */
    private static Gson gson = new Gson();

    /**
     * Directory prefix for temporary image files. Filenames are appended by plain concatenation,
     * so the value needs its own trailing separator: "/data/img/" plus
     * "wx1_default_invite_card.png" gives the full path.
     */
    @Value("${upload_path}")
    private String uploadPath;

    @Resource
    private WarnService warnService;

    @Override
    public void addNews(List<GongzhonghaoMaterialNewsBo> materialNewsBos, String appId) {
        Map<String, String> result = new HashMap<>();
        String uploadMaterialUrl = AuthorizationWechatApi.getAddMatrialNewUrl(authorizationBizService.getAuthorizerAccessToken(appId));
        String content = gson.toJson(buildNewsJsonDatas(materialNewsBos));
        content = content.replace("\\u003c", "<").replace("\\u003d", "=").replace("\\u003e", ">");
        result = gson.fromJson(PanamaHttpClient.jsonPost(uploadMaterialUrl, content, "UTF-8", null), Map.class);
        // The parsed response is only logged, and addNews returns nothing to its caller whatever
        // WeChat answers.
        log.info("url: {}, 上传参数: {}, result: {}", uploadMaterialUrl, content, result);
        return;
    }

    /**
     * 增加默认图文消息，返回其链接
     */
    @Override
    public String addDefaultNews(String appId) {
        // Only the first task in the returned list is used.
        List<GongzhonghaoInviteCardTaskPo> inviteCardTaskPos = gongzhonghaoInviteCardTaskDao
                                                                                            .getInfoByAppId(appId, null);
        log.info("taskList: {}", gson.toJson(inviteCardTaskPos));
        // When a task exists, its wechatUrl is returned as stored, with no blank check.
        if (inviteCardTaskPos != null && inviteCardTaskPos.size() > 0) {
            // 已有任务，使用任务的wechatUrl
            return inviteCardTaskPos.get(0).getWechatUrl();
        } else {
            // 使用公众号自己的服务号
            AuthorizedGongzhonghaoPo authorizedGongzhonghaoPo = authorizedGongzhonghaoDao
                                                                                         .getAuthorizedGongzhonghaoByAppid(appId);
            // The account record is dereferenced directly, so one must exist for appId. Only
            // serviceType 2 tries the parameter QR code; every other type goes straight to the
            // fixed image.
            if (authorizedGongzhonghaoPo.getServiceType() == 2) {
                // 认证的服务号，使用服务号的默认二维码
                String fuwuhaoUrl = genDefaultFuwuhaoQrcodeUrl(appId);
                // A blank QR URL, including one from an error response, falls through to the
                // fixed-image path.
                if (!StringUtils.isBlank(fuwuhaoUrl)) {
                    return fuwuhaoUrl;
                }
            }
            //没有任何方式，则使用固定的二维码
            String url = "http://img.assets.example/uqun/shenhe/default_invite_card.png";
            // For appId "wx1" the file is "wx1_default_invite_card.png", so each account has its
            // own temp file, which later calls overwrite.
            String filename = String.format("%s_default_invite_card.png", appId);
            String tempFilePath = (uploadPath + filename);

            // 上传图片
            Map<String, String> imageMap = addImage(tempFilePath, appId, url, filename,
                true);
            // addImage returns null on any upload failure, and then no news material is created.
            if (imageMap == null) {
                return null;
            }
            // A single article whose thumbnail is the permanently uploaded image (bEternity true
            // above), so its media_id can serve as thumb_media_id.
            GongzhonghaoMaterialNewsBo materialNewsBo = new GongzhonghaoMaterialNewsBo();
            materialNewsBo.setTitle("欢迎关注");
            materialNewsBo.setThumb_media_id(imageMap.get("mediaId"));
            materialNewsBo.setDigest("欢迎关注");
            materialNewsBo.setShow_cover_pic(0);
            // The body points at the WeChat-hosted address returned by the upload ("wechatUrl"),
            // not at the source image URL.
            String content = "<img src=\"" + imageMap.get("wechatUrl") + "\" width=\"520\" height=\"278\">";
            materialNewsBo.setContent(content);
            // Yields the media_id of the new news material, or null.
            String mediaId = addNewsToWechat(materialNewsBo, appId);
            if (!StringUtils.isBlank(mediaId)) {
                // addNewsToWechat gives back only a media_id, so the public article link is read
                // from the stored material's news_item[0].url.
                String materialResult = getMaterialInfo(appId, mediaId);
                if (!StringUtils.isBlank(materialResult)) {
                    JSONObject jsonObject = JSONObject.parseObject(materialResult);
                    // getMaterialInfo already returns null on an errcode; a body without news_item
                    // is also treated as failure.
                    if (!jsonObject.containsKey("news_item")) {
                        return null;
                    }
                    JSONArray array = jsonObject.getJSONArray("news_item");
                    if (array.size() > 0) {
                        JSONObject object = (JSONObject) array.get(0);
                        return object.getString("url");
                    }
                }
            }
            // Reached when adding the news, fetching it back, or finding an article in news_item
            // fails.
            return null;
        }
    }

    /**
     * 图片上传
     * @param url 图片
     * @param appId appId
     * @param bEternity 是否永久上传
     */
    @Override
    public Map<String, String> addImage(String tempFilePath, String appId, String url, String fileName,
                                        Boolean bEternity) {
        String token = authorizationBizService.getAuthorizerAccessToken(appId);
        if (StringUtils.isBlank(token)) {
            log.error("[uploadImage] " + appId + "]");
        }
        String uploadMaterialUrl = null;
        // bEternity is unboxed here, so it must be non-null. true selects the permanent-material
        // upload URL and false the other one.
        if (bEternity) {
            uploadMaterialUrl = AuthorizationWechatApi.getUploadMaterialInfoUrl(token, "image");
        } else {
            uploadMaterialUrl = AuthorizationWechatApi.getAddTemplateMaterial(token, "image");
        }
        // Creates the upload directory if it is missing; an existing directory is left as is.
        new File(uploadPath).mkdirs();


        try {
            // With a blank url nothing is downloaded or drawn, and whatever file already sits at
            // tempFilePath is uploaded.
            if (!StringUtils.isBlank(url)) {
                // 自有二维码直接下载，否则绘制带边框的二维码
                if (ImageUtils.judgeQrcodeByOwner(url)) {
                    try {
                        HttpsUtil.readAndSaveImage(url, tempFilePath);
                    } catch (Exception e) {
                        // One retry. If it also fails, a warning is sent and the method still goes
                        // on to upload whatever is at tempFilePath.
                        try {
                            HttpsUtil.readAndSaveImage(url, tempFilePath);
                        } catch (Exception ex) {
                            log.error("下载图片失败, appId: {}, url: {}, ", appId, url, ex);
                            warnService.warnSingleUser(String.format("下载图片失败：%s %s %s", url, tempFilePath, appId));
                        }
                    }
                } else {
                    ImageUtils.drawQrcodeWithFrame(url, tempFilePath);
                }
            }

            // A blank upload response is retried once with the same file.
            String uploadResult = HttpsUtil.postFile(uploadMaterialUrl, tempFilePath);
            if (org.apache.commons.lang.StringUtils.isBlank(uploadResult)) {
                uploadResult = HttpsUtil.postFile(uploadMaterialUrl, tempFilePath);
            }

            log.info("[uploadImage] [upload image result:" + uploadResult + "]");
            // If both tries return blank, Gson yields null, and the containsKey call below throws;
            // the catch turns that into a null result.
            Map<String, String> resultMap = (Map<String, String>) gson.fromJson(uploadResult, Map.class);

            log.info("result: {}", gson.toJson(resultMap));
            if (resultMap.containsKey("media_id")) {
                // Keys returned: mediaId and wechatUrl from WeChat, url as the source passed in,
                // and picName as the given fileName. wechatUrl is null when the response has no
                // url field.
                Map<String, String> map = new HashMap<>();
                map.put("mediaId", resultMap.get("media_id"));
                map.put("url", url);
                map.put("picName", fileName);
                map.put("wechatUrl", resultMap.get("url"));
                return map;
            }
        } catch (Exception ex) {
            // Any exception here, including one from drawQrcodeWithFrame or from parsing, ends in
            // null rather than propagating.
            log.info("exception: {}", ex);
            return null;
        }
        return null;
    }

    @Override
    public String getMaterialInfo(String appId, String mediaId) {
        String token = authorizationBizService.getAuthorizerAccessToken(appId);
        if (StringUtils.isBlank(token)) {
            warnService.warnSingleUser(String.format("appID %s 查询token失败", appId));
            return null;
        }
        String url = AuthorizationWechatApi.getGetMatrialUrl(token);
        // Request body is {"media_id": mediaId}.
        Map<String, String> params = new HashMap<>();
        params.put("media_id", mediaId);
        String result = PanamaHttpClient.jsonPost(url, gson.toJson(params), "UTF-8", null);
        log.info("result: {}", result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // No body or any body carrying errcode counts as failure. Otherwise the raw JSON string is
        // returned unparsed.
        if (jsonObject == null || jsonObject.containsKey("errcode")) {
            return null;
        }
        return result;
    }

    private Map<String, String> getNewsData(GongzhonghaoMaterialNewsBo materialNewsBo) {
        Map<String, String> params = new HashMap<>();
        return params;
    }

    private String addNewsToWechat(GongzhonghaoMaterialNewsBo materialNewsBo, String appId) {
        String token = authorizationBizService.getAuthorizerAccessToken(appId);
        if (StringUtils.isBlank(token)) {
            log.error("[uploadImage] " + appId + "]");
            warnService.warnSingleUser(String.format("appID[%s] 添加素材失败：%s", appId, gson.toJson(materialNewsBo)));
        }
        String uploadMaterialUrl = AuthorizationWechatApi.getAddMatrialNewUrl(token);
        try {
            // Wraps the single article in a one-element "articles" list, the same shape addNews
            // sends for many.
            Map<String, List<GongzhonghaoMaterialNewsBo>> materialMap = buildNewsJsonData(materialNewsBo);
            log.info("url: {}, 上传参数: {}", uploadMaterialUrl, gson.toJson(materialMap));
            String content = gson.toJson(materialMap);
            // The same un-escaping as in addNews, so the article's img tag is sent literally.
            content = content.replace("\\u003c", "<");
            content = content.replace("\\u003d", "=");
            content = content.replace("\\u003e", ">");
            String result = PanamaHttpClient.jsonPost(uploadMaterialUrl, content, "UTF-8", null);
            log.info("[uploadImage] [upload news result: {}", result);
            // Any response without media_id, such as an errcode body, ends in null.
            Map<String, String> resultMap = (Map<String, String>) gson.fromJson(result, Map.class);
            if (resultMap.containsKey("media_id")) {
                return resultMap.get("media_id");
            }
        } catch (Exception ex) {
            log.error("", ex);
            return null;
        }
        return null;
    }


    /**
     * 生成参数为0的带参数二维码
     */
    private String genDefaultFuwuhaoQrcodeUrl(String appId) {
        String getCreateQrCodeUrl = AuthorizationWechatApi.getGetIncludeParamsQrcodeUrl(
            authorizationBizService.getAuthorizerAccessToken(appId));
        // The scene id 0 is encoded by QrCodeGenerateUtil before it is placed in the create-QR
        // body.
        Map<String, Object> jsonBodyMap = AuthorizationWechatApi.getCreateIncludeParamsQrcodePostBodyMap(
            QrCodeGenerateUtil.encodeSceneId(0));
        String result = PanamaHttpClient.jsonPost(getCreateQrCodeUrl, gson.toJson(jsonBodyMap), "UTF-8",
            null);
        log.info("[genFuwuhaoQrCode result:" + result + "]");
        if (org.apache.commons.lang.StringUtils.isBlank(result)) {
            log.info("获取二维码Ticket失败");
            return null;
        }
        Map<String, Object> createQrCodeResultMap = gson.fromJson(result, Map.class);
        // Returns the response's "url" field. An error body without it gives null, which
        // addDefaultNews treats as blank and falls back from.
        return (String) createQrCodeResultMap.get("url");
    }

    /**
     * Puts the caller's list itself under "articles", so later changes to that list before
     * serialization would show up in the payload.
     */
    private Map<String, List<GongzhonghaoMaterialNewsBo>> buildNewsJsonDatas(List<GongzhonghaoMaterialNewsBo> materialNewsBos) {
        Map<String, List<GongzhonghaoMaterialNewsBo>> materialNewsMap = new HashMap<>();
        materialNewsMap.put("articles", materialNewsBos);
        return materialNewsMap;
    }

    private Map<String, List<GongzhonghaoMaterialNewsBo>> buildNewsJsonData(GongzhonghaoMaterialNewsBo materialNewsBo) {
        Map<String, List<GongzhonghaoMaterialNewsBo>> materialNewsMap = new HashMap<>();
        List<GongzhonghaoMaterialNewsBo> materialNewsBos = new ArrayList<>();
        materialNewsBos.add(materialNewsBo);
        materialNewsMap.put("articles", materialNewsBos);
        return materialNewsMap;
    }
}
