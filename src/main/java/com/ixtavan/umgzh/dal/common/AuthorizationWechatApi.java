/*
 * Builds request URLs and POST body maps for the WeChat official-account and third-party-platform
 * HTTP APIs. Endpoint constants hold the base addresses. Each static builder takes a token or
 * identifier from the caller and joins it onto a constant with String.format, so no network call
 * or caching happens here. Body builders return a new HashMap on each call, whose keys and nesting
 * give the request fields. The only state is the mutable static maxGroupCount; everything else is
 * a constant or a pure function.
 */
package com.ixtavan.umgzh.dal.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AuthorizationWechatApi {
	
	//获取第三方平台刷新令牌
	public static final String GET_THIRD_PLATFORM_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/component/api_component_token";
	
	//通过刷新授权公众号令牌获取access_token
	public static final String GET_AUTHORIZER_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/component/api_authorizer_token";
	
	//获取预授权码
	public static final String GET_THIRD_PLATFORM_PRE_AUTH_CODE_URL = "https://api.weixin.qq.com/cgi-bin/component/api_create_preauthcode";
	
	//通过第三方平台获取授权公众号的基本信息
	public static final String GET_AUTH_INFO_URL = "https://api.weixin.qq.com/cgi-bin/component/api_query_auth";
	
	//拉取一个公众号的授权基本信息   api_get_authorizer_info
	public static final String GET_AUTHORIZER_BASE_INFO_URL = "https://api.weixin.qq.com/cgi-bin/component/api_get_authorizer_info";
	
	//获取授权用户的openid
	public static final String GET_USER_INFO_AUTH_URL = "https://open.weixin.qq.com/connect/oauth2/authorize";   
	
	//多客服消息API
	public static final String SEND_KEFU_MSG_URL = "https://api.weixin.qq.com/cgi-bin/message/custom/send";
	
	//发送模板消息
	public static final String GET_SEND_TEMPLATE_NOTICE_URL = "https://api.weixin.qq.com/cgi-bin/message/template/send";
	
	//创建菜单
	public static final String CREATE_MENU_URL = "https://api.weixin.qq.com/cgi-bin/menu/create";
	
	//获取菜单
	public static final String GET_MENU_URL = "https://api.weixin.qq.com/cgi-bin/menu/get";

	//获取授权公众号的网页授权access_token
	public static final String GET_USER_INFO_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/component/access_token";
	
	//创建带参数二维码接口
	public static final String GET_INCLUDE_PARAMS_QRCODE_URL = "https://api.weixin.qq.com/cgi-bin/qrcode/create";
	
	//通过ticket获取二维码
	public static final String GET_QRCODE_BY_TICKET_URL = "https://mp.weixin.qq.com/cgi-bin/showqrcode";
	
	/**
	 * Unlike the other constants, this one ends in a slash and carries no query; getShowQrCode
	 * appends ?username= directly after it.
	 */
	public static final String GET_SHOW_QRCODE_URL = "http://open.weixin.qq.com/qr/code/";
	
	//添加群发消息的接口依赖
	public static final String GET_USER_INFO_URL = "https://api.weixin.qq.com/cgi-bin/user/info";
	
/*************************新版-添加群发所需的接口****************************/
	
	//获取公众号accessToken	
	public static final String APP_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential";
	
	/**
	 * 每个公众号最大群发数目
	 */
	public static int maxGroupCount = 10;
	
	//获取用户数据  
	public static final String GET_USER_SUMMARY_URL = "https://api.weixin.qq.com/datacube/getusersummary"; 
	
	//获取用户累计数据
	public static final String GET_USER_CUMULATE_URL = "https://api.weixin.qq.com/datacube/getusercumulate";
	

	/*******************增加网页授权相关的api接口***********************/
	public static final String GET_USER_INFO_FROM_WEB = "https://api.weixin.qq.com/sns/userinfo";
	
	public static final String DELETE_MATERIAL_URL = "https://api.weixin.qq.com/cgi-bin/material/del_material";
	
	/*********************公众号留言、私信相关API******************************************/
	public static final String GET_UPLOAD_MATERIAL_URL = "https://api.weixin.qq.com/cgi-bin/material/add_material";
	public static final String GET_LONG_TO_SHORT_URL = "https://api.weixin.qq.com/cgi-bin/shorturl";
	public static final String GET_MATRIAL_URL = "https://api.weixin.qq.com/cgi-bin/material/get_material";
	

	
	//  新增永久图文素材
	public static final String ADD_MATRIAL_NEW_URL ="https://api.weixin.qq.com/cgi-bin/material/add_news";
	
//	上传临时素材
	public static final String ADD_TEMPLATE_MATERIAL = "https://api.weixin.qq.com/cgi-bin/media/upload";
	
	public static final String GET_TEMPORAYRY_MATERIAL_INFO = "https://api.weixin.qq.com/cgi-bin/media/get";
	
	
	/**
	 * 增加永久图文素材
	 * @param token
	 * @return
	 */
	public static String getAddMatrialNewUrl(String token){
		// Token-only builders share one pattern: the base URL, then ?access_token= and the token
		// as given. Nothing is URL-encoded, and a null token becomes the literal text null in the
		// result.
		return String.format("%s?access_token=%s",ADD_MATRIAL_NEW_URL,token);
	}
	
	/**
	 * 增加临时素材
	 * @param token
	 * @return
	 */
	public static String getAddTemplateMaterial(String token,String type){
		// type goes in unchanged after the token; for example, token abc and type image end in
		// ?access_token=abc&type=image.
		return String.format("%s?access_token=%s&type=%s",ADD_TEMPLATE_MATERIAL,token , type);
	}
	
	/**
	 * 获取临时素材信息（get wechat temporay material info）
	 * @param token
	 * @return
	 */
	public static String getGetTemporaryMaterialInfo(String token , String mediaId){
		// mediaId is placed after the token as media_id, inserted verbatim like the token.
		return String.format("%s?access_token=%s&media_id=%s" , GET_TEMPORAYRY_MATERIAL_INFO , token , mediaId);
	}

	/**
	 * 获取媒体素材
	 * @param token
	 * @return
	 */
	public static String getGetMatrialUrl(String token){
		return String.format("%s?access_token=%s",GET_MATRIAL_URL,token);
	}
	
	/**
	 * 转换成短链接
	 * @param token
	 * @return
	 */
	public static String getGetLongToShortUrl(String token){
		return String.format("%s?access_token=%s",GET_LONG_TO_SHORT_URL,token);
	}
	
	public static String getDeleteMaterailUrl(String accessToken){
		// Only the token goes into this URL; nothing identifying the material is added here.
		return String.format("%s?access_token=%s", DELETE_MATERIAL_URL ,accessToken);
	}
	
	//get请求 网页授权获取用户基本信息
	public static String getUserInfoFromWeb(String accessToken ,String openId){
		// Adds a fixed lang=zh_CN after the openId, so every call requests the same language
		// regardless of caller.
		return String.format("%s?access_token=%s&openid=%s&lang=zh_CN", GET_USER_INFO_FROM_WEB , accessToken , openId);
	}
	
	/**
	 * 获取授权链接
	 * @param authorizerAppId
	 * @param redirectUrl
	 * @return
	 */
	public static String getUserInfoAuthUrl(String authorizerAppId , String redirectUrl,String componentAppId){
		
		// Only redirectUrl is URL-encoded, because it is itself a URL embedded as a query value;
		// the app ids are inserted as given. The scope is fixed to snsapi_base and state to STATE,
		// and #wechat_redirect must stay as the fragment after the query.
		try {
			return String.format("%s?appid=%s&redirect_uri=%s&response_type=code&scope=snsapi_base&state=STATE&"
					             + "component_appid=%s#wechat_redirect", GET_USER_INFO_AUTH_URL , authorizerAppId , 
					             URLEncoder.encode(redirectUrl, "UTF-8"), componentAppId);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run; if it
			// did, the method would fall through and return null.
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/******************************与外部进行数据交互的URL信息***********************************/
	
	/**
	 * 获取授权公众号的url
	 * @param componentAccessToken
	 * @return
	 */
	public static String getAuthInfoUrl(String componentAccessToken){  
		
		return String.format("%s?component_access_token=%s", GET_AUTH_INFO_URL , componentAccessToken);
	}
	
	/**
	 * 通过第三方平台获取授权公众号的基本信息  POST URL
	 * @param componentAppId
	 * @param authCode
	 * @return
	 */
	public static Map<String , String> getAuthUrlPostBodyMap(String componentAppId , String authCode){
		
		// A new mutable map is built on each call, so callers may add or change entries without
		// affecting other requests.
		Map<String , String> bodyMap = new HashMap<>();
		bodyMap.put("component_appid", componentAppId);
		bodyMap.put("authorization_code", authCode);
		
		return bodyMap;
	}
	
	/**
	 * 拉取一个公众号的授权基本信息  POST URL
	 * @param componentAccessToken
	 * @return
	 */
	public static String getAuthorizerBaseInfoUrl(String componentAccessToken){
		
		return String.format("%s?component_access_token=%s", GET_AUTHORIZER_BASE_INFO_URL , componentAccessToken);
	}
	
	/**
	 * 拉取一个公众号的授权基本信息  POST URL  POST BODY 
	 * @param componentAppId
	 * @param authorizerAppId
	 * @return
	 */
	public static Map<String , String> getAuthorizerBaseInfoUrlPostBodyMap(String componentAppId , String authorizerAppId){
		
		// The keys pair the platform's own app id with the authorizer's app id, in the same shape
		// as getAuthUrlPostBodyMap but with authorizer_appid instead of authorization_code.
		Map<String , String> bodyMap = new HashMap<>();
		bodyMap.put("component_appid", componentAppId);
		bodyMap.put("authorizer_appid", authorizerAppId);
		
		return bodyMap;
	}
	
	/**
	 * 获取多客服消息的POST URL
	 * @param accessToken
	 * @return
	 */
	public static String getSendKefuMsgUrl(String accessToken){
		
		return String.format("%s?access_token=%s", SEND_KEFU_MSG_URL , accessToken);
	}
	 
	/**
	 * 发送多客服消息的请求POSTbody   METHOD:POST
	 * @param openId
	 * @param content
	 * @return
	 */
	public static Map<String , Object> getSendKefuTextMsgUrlPostBodyMap(String openId , String content){
		
		// Produces touser and msgtype at the top level and a nested text map holding content; for
		// example, openId o1 and content hi give {touser=o1, msgtype=text, text={content=hi}}.
		Map<String , Object> bodyMap = new HashMap<>();
		
		bodyMap.put("touser", openId);
		bodyMap.put("msgtype", "text");
		
		Map<String , String> contentMap = new HashMap<>();
		contentMap.put("content", content);
		
		bodyMap.put("text", contentMap);
		
		return bodyMap;
	}

	/**
	 * 创建带参数二维码接口URL POST BODY
	 * @param taskId
	 * @return
	 */
	public static Map<String , Object> getCreateIncludeParamsQrcodePostBodyMap(Integer taskId){
		
		Map<String , Object> bodyMap = new HashMap<>();
		
		//二维码有效期30天
		bodyMap.put("expire_seconds", 2592000);
		// QR_SCENE pairs with a numeric scene_id, which is why taskId goes in as an Integer; a
		// null taskId is stored as a null entry.
		bodyMap.put("action_name", "QR_SCENE");
		
		//设置场景bodyMap	
		Map<String , Object> seceneBodyMap = new HashMap<>();
		seceneBodyMap.put("scene_id", taskId);
		
		//设置action_info 
		Map<String , Object> actionInfoMap = new HashMap<>();
		// action_info wraps scene, which wraps scene_id, giving the chain action_info, scene,
		// scene_id.
		actionInfoMap.put("scene", seceneBodyMap);
		
		bodyMap.put("action_info", actionInfoMap);
		
		return bodyMap;
	}
	
	/**
	 * 创建菜单接口POST-URL
	 * @param accessToken
	 * @return
	 */
	public static String getCreateMenuUrl(String accessToken){
		
		return String.format("%s?access_token=%s", CREATE_MENU_URL , accessToken);
	}
	
	/**
	 * 获取菜单的URL
	 * @param accessToken
	 * @return
	 */
	public static String getGetMenuUrl(String accessToken){
		
		return String.format("%s?access_token=%s", GET_MENU_URL , accessToken);
	}
	
	
	/**
	 * 获取授权公众号的accessToken
	 * @param componentAccessToken
	 * @return
	 */
	public static String getGetAuthorizerAccessTokenUrl(String componentAccessToken){
		
		// Uses component_access_token rather than access_token, because the caller passes the
		// platform's component token here.
		return String.format("%s?component_access_token=%s", 
				             GET_AUTHORIZER_ACCESS_TOKEN_URL, componentAccessToken);
	}

	/**
	 * 获取公众号网页授权所需的accessToken URL
	 * @param authorizerAppId
	 * @param code
	 * @param componentAppId
	 * @param componentAccessToken
	 * @return
	 */
	public static String getGongzhonghaoUserInfoAccessTokenUrl(String authorizerAppId , String code  , String componentAppId , String componentAccessToken){
		
		// The base URL is joined into the format string itself, so only the four placeholders are
		// filled, in the order authorizerAppId, code, componentAppId, componentAccessToken;
		// grant_type is fixed to authorization_code.
		return String.format(GET_USER_INFO_ACCESS_TOKEN_URL + "?appid=%s&code=%s&grant_type=authorization_code&component_appid="
				            + "%s&component_access_token=%s" , authorizerAppId  , code , componentAppId , componentAccessToken);
	}
	
	/**
	 * 获取创建带参数二维码接口URL 
	 * @param authorizerAccessToken
	 * @return
	 */
	public static String getGetIncludeParamsQrcodeUrl(String authorizerAccessToken){

		return String.format("%s?access_token=%s", GET_INCLUDE_PARAMS_QRCODE_URL , authorizerAccessToken);
	}
	
	/**
	 * 通过ticket获取二维码   
	 * @param ticket
	 * @return
	 */
	public static String getGetQrcodeByTicketUrl(String ticket){
		
		String requestUrl = null;
		try {
			// The ticket is URL-encoded, unlike the tokens in the other builders, so any reserved
			// characters in it survive as a single query value.
			requestUrl = GET_QRCODE_BY_TICKET_URL + "?ticket=" + URLEncoder.encode(ticket, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Stays null if encoding fails, so callers receive null instead of an exception.
		return requestUrl;
	}
	
	/**
	 * 获取二维码的链接URL
	 * @param userName
	 * @return
	 */
	public static String getShowQrCode(String userName){
		
		// The username is appended without encoding after the slash-terminated base.
		return String.format("%s?username=%s", GET_SHOW_QRCODE_URL , userName);
	}
	
	public static String getSendTemplateNoticeUrl(String authorizerAccessToken){
		return String.format("%s?access_token=%s", GET_SEND_TEMPLATE_NOTICE_URL , authorizerAccessToken);
	}
	
	public static String getUploadMaterialInfoUrl(String token , String mediaType){
		return String.format("%s?access_token=%s&type=%s" , GET_UPLOAD_MATERIAL_URL ,token , mediaType);
	}
	
	
	
	
	
	/***************************新版-添加群发接口********************************************/
	
	/**
	 * 本地自身公众号访问微信的accessToken URL调用接口
	 * @param appId
	 * @param appSecret
	 * @return
	 */
	public static String getAppTokenUrl(String appId , String appSecret){
		// Joins appid and secret with & rather than ?, because APP_TOKEN_URL already contains its
		// own query with grant_type.
		return String.format("%s&appid=%s&secret=%s", APP_TOKEN_URL , appId , appSecret);
	}
	
	/**
	 * 群发获取用户信息的URL
	 * @param token
	 * @param openid
	 * @return
	 */
	public static String getUserInfoUrl(String token , String openid){
		return String.format("%s?access_token=%s&openid=%s", GET_USER_INFO_URL , token , openid);
	}
	
	/**
	 * 通过公众号但不是开放平台可以创建自定义菜单
	 * @param token
	 * @return
	 */
	public static String getCreateMenuInfoUrl(String token){
		// Returns the same string as getCreateMenuUrl for the same token.
		return String.format("%s?access_token=%s", CREATE_MENU_URL , token);
	}
	
	/**
	 * 通过公众号但不是开放平台查询自定义菜单
	 * @param token
	 * @return
	 */
	public static String getQueryMenuInfoUrl(String token){
		// Returns the same string as getGetMenuUrl for the same token.
		return String.format("%s?access_token=%s", GET_MENU_URL , token);
	}
	
	//获取用户增减数据
	public static  String getGetUserSummaryUrl(String token){
		return String.format("%s?access_token=%s", GET_USER_SUMMARY_URL , token);
	}
	
	//获取累计用户数据
	public static  String getUserCumulateUrl(String token){
		// Same token-only pattern, aimed at the cumulative user statistics endpoint rather than
		// the summary one.
		return String.format("%s?access_token=%s", GET_USER_CUMULATE_URL , token);
	}

	
	/******************************测试**************************/
	
	public static void main(String[] args) {
		
		// Prints the web user-info URL built from blank arguments, showing the query layout the
		// builder produces.
		System.out.println(AuthorizationWechatApi.getUserInfoFromWeb("", ""));
	} 
	
	
}
