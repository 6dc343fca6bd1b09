/*
 * Sends customer-service messages and uploads images through the WeChat official-account API for
 * an authorized appid. sendCustomerService turns a text or image message into Gson JSON and passes
 * it to sendCustomerServiceUrl, which posts through doPost and, on errcode 40001, asks
 * AuthorizationBizService for the token again and resends once through doPostWithoutException.
 * uploadImageToWechat builds a local JPEG under uploadPath, either drawing the QR code onto a
 * category template via drawQrcodeWithBackground or downloading it, then uploads and deletes the
 * file. The two judge methods look up a media_id and decide validity from the errcode in the
 * reply.
 */
package com.ixtavan.umgzh.dal.util;

import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.bo.QrcodeCoordinateBo;
import com.ixtavan.umgzh.dal.common.AuthorizationWechatApi;
import com.ixtavan.umgzh.dal.dao.ChatroomDao;
import com.ixtavan.umgzh.dal.exception.InvalidAppidException;
import com.ixtavan.umgzh.dal.msg.ImageMessage;
import com.ixtavan.umgzh.dal.msg.TextMessage;
import com.ixtavan.umgzh.dal.po.ChatroomPo;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.GongzhonghaoQrcodeReplyService;
import com.ixtavan.umgzh.dal.service.WarnService;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoWechatUtil")
public class GongzhonghaoWechatUtil {
    private final static Logger log = LoggerFactory.getLogger(GongzhonghaoWechatUtil.class);

    private static Gson gson = new Gson();

    /**
     * Joined to file names as a plain string prefix, so it needs a trailing path separator for
     * temp files to land inside this directory.
     */
    @Value("${upload_path}")
    private String uploadPath;

    @Resource(name = "authorizationBizService")
    private AuthorizationBizService authorizationBizService;

    @Resource
    private WarnService warnService;

    @Resource
    private ChatroomDao chatroomDao;

    @Resource
    private GongzhonghaoQrcodeReplyService gongzhonghaoQrcodeReplyService;

    /**
     * Builds a new client for every call and closes it in finally. Only a response body with
     * errcode 40001 leaves this method, as InvalidAppidException, while protocol, encoding and I/O
     * errors stop here, I/O errors logged.
     */
    public void doPost(String url, String json) throws InvalidAppidException {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httppost = new HttpPost(url);
        log.info("httppost:" + httppost.getURI().getPath());

        log.info("json:" + json);

        httppost.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        try {
            // getBytes gives UTF-8 bytes, and ISO8859_1 maps each byte to one char. StringEntity's
            // default ISO-8859-1 charset then writes each char back as that byte, so the wire
            // carries the original UTF-8 text; for example, one Chinese character becomes three
            // chars here and three bytes on the wire.
            StringEntity s = new StringEntity((new String(json.getBytes("UTF-8"), "ISO8859_1"))
                    .replace("\\u003c", "<")
                    .replace("\\u003e", ">")
                    .replace("\\u003d", "=")
                    .replace("\\u0026", "&")
            );
            s.setContentEncoding("UTF-8");
            httppost.setEntity(s);
            httppost.addHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8");

            CloseableHttpResponse response = httpclient.execute(httppost);
            try {
                HttpEntity entity = response.getEntity();
                log.info("response entity:" + entity.getContent());

                // getContentLength is negative when the server sends no length, and the int cast
                // passes that value on to readBytes unchanged.
                int size = (int)entity.getContentLength();
                InputStream is = entity.getContent();
                byte [] reqBodyBytes = ControllerUtil.readBytes(is, size);
                is.close();

                String body = new String(reqBodyBytes, "UTF-8");
                log.info("response content:" + body);
                // Only this errcode check decides whether the caller retries with a fresh token.
                if (body.contains("\"errcode\":40001")) {
                    throw new InvalidAppidException(body);
                }
            } finally {
                // Runs even when the 40001 check throws, so the response is released before the
                // exception leaves the method.
                response.close();
            }
        } catch (ClientProtocolException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            // ClientProtocolException and UnsupportedEncodingException are both IOException
            // subclasses, so they reach the earlier clauses and are not logged here.
            log.error("doPost failed, path: " + httppost.getURI().getPath(), e);
        } finally {
            try {
                // An IOException from closing is dropped, so closing never adds an exception of
                // its own.
                httpclient.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Same byte re-encoding as doPost but without reversing Gson's escapes. The response is only
     * logged, with no 40001 check, so this method never throws; a failed send is logged.
     */
    public void doPostWithoutException(String url, String json) {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httppost = new HttpPost(url);

        httppost.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
        try {
            StringEntity s = new StringEntity((new String(json.getBytes("UTF-8"), "ISO8859_1")));
            s.setContentEncoding("UTF-8");
            httppost.setEntity(s);
            httppost.addHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8");

            CloseableHttpResponse response = httpclient.execute(httppost);
            // Logs the response object's string form; the body itself is never read before the
            // response is closed.
            log.info("response Content:" + response);
            response.close();
        } catch (ClientProtocolException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
            log.error("doPostWithoutException failed, path: " + httppost.getURI().getPath(), e);
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * At most two sends. If the first body carries errcode 40001, the token is fetched again and the
     * message is sent once more through the non-throwing variant.
     */
    public void sendCustomerServiceUrl(String appid, String json) {
        log.info("[sendCustomServiceUrl] appid:" + appid + ", json:" + json);
        // The token is fetched on every call and not held here, so the retry below only helps if
        // this call returns a different token the second time.
        String accessToken = authorizationBizService.getAuthorizerAccessToken(appid);
        String url = AuthorizationWechatApi.getSendKefuMsgUrl(accessToken);
        try {
            this.doPost(url, json);
        } catch (InvalidAppidException e) {
            accessToken = authorizationBizService.getAuthorizerAccessToken(appid);
            url = AuthorizationWechatApi.getSendKefuMsgUrl(accessToken);
            this.doPostWithoutException(url, json);
        }
    }

    /**
     * Sends nothing when type is neither 1 nor 2; rawContent is only logged.
     */
    public void sendCustomerService(String appId, String openId, Integer type, String content, String rawContent, Boolean bLong) {
        log.info("appId: {}, openId: {}, type: {}, content: {}, rawContent: {}", appId, openId, type, content, rawContent);
        // 当openId为空时不做自定义回复
        if (StringUtils.isBlank(openId)) {
            log.info("appId为空");
            return;
        }

        // 普通文字
        if (type == 1)  {
            TextMessage textMessage = new TextMessage(openId, content);
            log.info("[回复文本消息内容]:" + gson.toJson(textMessage));
            sendCustomerServiceUrl(appId, gson.toJson(textMessage));
        }
        // 图片
        else if (type == 2) {
            log.debug("[walkDingyueReplyInfos] 回复图片消息");
            ImageMessage imageMessage = new ImageMessage(openId, content);
            log.info("[回复图片消息]:" + gson.toJson(imageMessage));
            sendCustomerServiceUrl(appId, gson.toJson(imageMessage));
        }
    }

    /**
     * Returns a map with mediaId, url, picName and wechatUrl, or null if the upload yields no media_id or
     * anything throws. A blank token only raises a warning, and the upload is still attempted.
     */
    public Map<String, String> uploadImageToWechat(String imageUrl, String appId, String filename, String tempFilePath, String groupId) {
        String token = authorizationBizService.getAuthorizerAccessToken(appId);
        if (StringUtils.isBlank(token)) {
            log.error("[uploadImage] " + appId + "]");
            warnService.warnSingleUser(String.format("%s token失效", appId));
        }
        String uploadMaterialUrl = AuthorizationWechatApi.getUploadMaterialInfoUrl(token, "image");

        if (StringUtils.isBlank(tempFilePath)) {
            // The name combines appId, the current millis and a hex SHA digest of imageUrl; for
            // example, uploadPath /data/up/ and appId wx1 give
            // /data/up/kefu_wx1_<millis>_<hex>.jpeg.
            tempFilePath = String.format("%skefu_%s_%d_%s.jpeg", uploadPath, appId, System.currentTimeMillis(), sha1Hex(imageUrl));
        }
        // Creates uploadPath itself, not the parent of a caller-supplied tempFilePath; if the
        // directory already exists, mkdirs returns false without error.
        new File(uploadPath).mkdirs();
        // 将二维码画在模板上
        try {
            // When judgeQrcodeByOwner is false, the QR code is drawn onto a template; when it is
            // true, the image is saved unchanged.
            if (!ImageUtils.judgeQrcodeByOwner(imageUrl)) {
                drawQrcodeWithBackground(groupId, imageUrl, tempFilePath);
            }
            else {
                try {
                    // The download is tried twice. If both tries fail, only a warning goes out,
                    // and the upload below still runs on whatever the path holds.
                    HttpsUtil.readAndSaveImage(imageUrl, tempFilePath);
                }
                catch (Exception ex) {
                    try {
                        HttpsUtil.readAndSaveImage(imageUrl, tempFilePath);
                    }
                    catch (Exception ex2) {
                        log.error("下载二维码图片失败，", ex2);
                        warnService.warnSingleUser("下载二维码图片失败");
                    }
                }
            }

            // A blank reply gets exactly one more upload attempt.
            String uploadResult = HttpsUtil.postFile(uploadMaterialUrl, tempFilePath);
            if (org.apache.commons.lang.StringUtils.isBlank(uploadResult)) {
                uploadResult = HttpsUtil.postFile(uploadMaterialUrl, tempFilePath);
            }
            // This is a raw Map, so a non-string media_id or url would throw ClassCastException at
            // the get calls below, land in the catch and return null.
            Map<String, String> resultMap = gson.fromJson(uploadResult, Map.class);
            log.info("result: {}", gson.toJson(resultMap));
            if (resultMap == null || !resultMap.containsKey("media_id")) {
                return null;
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put("mediaId", resultMap.get("media_id"));
            map.put("url", imageUrl);
            map.put("picName", filename);
            map.put("wechatUrl", resultMap.get("url"));
            return map;
        }
        catch (Exception ex) {
            log.info("上传图片到微信后台失败{}", ex);
            warnService.warnSingleUser(String.format("appId: %s, image: %s, filePaht: %s, 上传图片到微信后台失败",
                                  appId, imageUrl, tempFilePath));
        }
        finally {
            // Also runs after the returns above, so the local file is removed on success and on
            // failure, including a path the caller passed in.
            new File(tempFilePath).delete();
        }
        return null;
    }

    /**
     * No chatroom, no reply config, or a config that is not user-defined all use the default
     * frame. A stored posX above 0 uses the stored box. Otherwise the box is detected from the
     * template image, saved via updateImageFeature and used, with a fallback to the default frame
     * when detection returns null.
     */
    private void drawQrcodeWithBackground(String groupId, String qrcodeUrl, String tempFilePath) {
        // 获取群的categoryid
        ChatroomPo chatroomPo = chatroomDao.getChatroomPoByGroupId(groupId);
        if (chatroomPo == null) {
            ImageUtils.drawQrcodeWithFrame(qrcodeUrl, tempFilePath);
            return;
        }

        GongzhonghaoQrcodeReplyBo qrcodeReplyBo = gongzhonghaoQrcodeReplyService.getByCategoryId(chatroomPo.getCategoryId());
        log.info("qrcodeReplyBo: {}", gson.toJson(qrcodeReplyBo));
        if (qrcodeReplyBo == null || !qrcodeReplyBo.getIsUserDefine()) {
            ImageUtils.drawQrcodeWithFrame(qrcodeUrl, tempFilePath);
        }
        else {
            // A stored box is used only when posX is positive; posX 0 sends each call through
            // detection until a positive posX is saved.
            if (qrcodeReplyBo.getPosX() > 0) {
                ImageUtils.drawQrcodeWithFrame(qrcodeUrl, qrcodeReplyBo.getImgUrl(), tempFilePath,
                                    qrcodeReplyBo.getPosX(), qrcodeReplyBo.getPosY(),
                                    qrcodeReplyBo.getWidth(), qrcodeReplyBo.getHeight());
            }
            else {
                QrcodeCoordinateBo qrcodeCoordinateBo = ImageUtils.getQrcodeCoordinate(qrcodeReplyBo.getImgUrl());
                // Saving the detected box lets later calls for this category skip detection, as
                // long as the detected posX is positive.
                if (qrcodeCoordinateBo != null) {
                    // 更新原来
                    gongzhonghaoQrcodeReplyService.updateImageFeature(chatroomPo.getCategoryId(),
                                qrcodeCoordinateBo.getPosX(), qrcodeCoordinateBo.getPosY(),
                                qrcodeCoordinateBo.getWidth(), qrcodeCoordinateBo.getHeight());
                    ImageUtils.drawQrcodeWithFrame(qrcodeUrl, qrcodeReplyBo.getImgUrl(), tempFilePath,
                                        qrcodeCoordinateBo.getPosX(), qrcodeCoordinateBo.getPosY(),
                                        qrcodeCoordinateBo.getWidth(), qrcodeCoordinateBo.getHeight());
                }
                else {
                    ImageUtils.drawQrcodeWithFrame(qrcodeUrl, tempFilePath);
                }
            }
        }
    }

    /**
     * Reading the digest as a positive BigInteger drops leading zero nibbles, so the hex string
     * can be shorter than 40 characters. getBytes uses the platform charset, and any failure
     * yields an empty string, which leaves the file name with an empty hash part.
     */
    private String sha1Hex(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(content.getBytes());
            return new java.math.BigInteger(1, md.digest()).toString(16);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns false only when the reply has a non-zero errcode. A reply without errcode, errcode
     * 0, or any exception, including a null or unparsable reply, gives true.
     */
    public Boolean judgeEternityMaterialIsValid(String appId, String mediaId) {
        String token = authorizationBizService.getAuthorizerAccessToken(appId);
        String url = AuthorizationWechatApi.getGetMatrialUrl(token);
        Map<String, String> params = new HashMap<String, String>();
        params.put("media_id", mediaId);
        try {
            String result = PanamaHttpClient.jsonPost(url, gson.toJson(params), "utf-8", null);
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (jsonObject.containsKey("errcode")) {
                if (jsonObject.getInteger("errcode") != 0) {
                    return false;
                }
            }
        }
        catch (Exception ex) {
            log.info("material_id:[{}] is valid", mediaId);
        }
        return true;
    }

    /**
     * Unlike judgeEternityMaterialIsValid, the mere presence of errcode, even with value 0, gives
     * false; any exception still gives true.
     */
    public Boolean judgeTemporaryMaterialIsValid(String appId, String mediaId) {
        String token = authorizationBizService.getAuthorizerAccessToken(appId);
        String url = AuthorizationWechatApi.getGetTemporaryMaterialInfo(token, mediaId);
        try {
            String result = PanamaHttpClient.get(url, "utf-8");
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (jsonObject.containsKey("errcode")) {
                return false;
            }
        }
        catch (Exception ex) {
            log.info("material_id:[{}] is valid", mediaId);
        }
        return true;
    }

    public static void main(String[] args) {
        String token = "ACCESS_TOKEN_PLACEHOLDER";
        String url = "https://api.weixin.qq.com/cgi-bin/material/add_material?access_token=" + token + "&type=video";
    }
}
