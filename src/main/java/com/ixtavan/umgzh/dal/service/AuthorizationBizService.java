/*
 * Declares the operations for authorizing accounts. They build an authorization URL, fetch
 * component and authorizer access tokens and the verify ticket, and exchange an auth code for
 * authorized info. Others create menus, read bound accounts, menus and summary data, upload images
 * and update QR codes. Only signatures are given, so results, null handling and errors depend on
 * the implementing class.
 */
package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.common.AuthorizedInfoBody;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoMenuPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoSummaryDataPo;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoMenuRequest;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface AuthorizationBizService {

    String getAuthorizationUrl(Integer accountId, String callbackUrl);

    /**
     * This overload uses an appId and an appSecret. The no-argument form below takes no caller
     * input.
     */
    String getAccessToken(String appId, String appSecret);

    String getAccessToken();

    String getAuthorizerAccessToken(String authorizerAppId);

    String getVerifyTicket();

    AuthorizedInfoBody getAuthorizedInfoBody(String componentAccessToken, String authCode);

    Boolean createMenu(String authorizerAppId, String menuJson);

    List<AuthorizedGongzhonghaoPo> findBindGongzhonghaoList(int accountId);
    
    GongzhonghaoMenuPo getGongzhonghaoMenu(GetGongzhonghaoMenuRequest request);

    GongzhonghaoSummaryDataPo getGongzhonghaoSummaryData(String appId);
    
    /**
     * This is the only method here that declares a checked exception, so callers must catch or
     * rethrow Exception.
     */
    Map<String, String> uploadImageToWechat(MultipartFile img, String appId) throws Exception;
    
    Map<String, String> getMediaResult(String appId, String url, String fileName, String groupId);
    
    Integer updateQrcode();
    
    /**
     * Returns void, so any output goes through the servlet response it is given.
     */
    void setCookieAndRedirect(String authorizerAppId,String authCode,String redirectUrl,HttpServletRequest httpReq,HttpServletResponse httpResp);

	AuthorizedGongzhonghaoPo getLatestNotCertifyGongzhonghao(Integer accountId);
	
	String uploadImgToGsx(String tempFilePath, String filename);
}
