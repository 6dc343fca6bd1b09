/*
 * Holds shared constants for third-party platform authorization: the fixed callback reply, the
 * verify-ticket field name, Redis hash and field keys for cached tickets and tokens, a refresh
 * interval and a cache file suffix.
 */
package com.ixtavan.umgzh.dal.common;

public class AuthorizationCommon {
	
	/**
	 * 授权给用通过公众号授权第三方时的回调
	 */
	public static final String AUTHORIZATION_CALLBACK_RETURN = "success";  //授权给用通过公众号授权第三方时的回调需要返回的消息， 固定为"success"
	
	/**
	 * 第三方应用的verify ticket key
	 */
	public static final String VERIFY_TICKET_KEY = "component_verify_ticket";
	
	public static final String UN_AUTHORIZED_TYPE = "unauthorized";
	
	
	public static final String THIRD_PLATFORM_REDIS_HMAP_FIRST_KEY = "uqun_thirdplatform";
	/******************写redis时的Key相关****************/
	public static final String THIRD_PLATFORM_REDIS_VERIFY_TICKET_KEY = "verify_ticket";
	public static final String THIRD_PLATFORM_REDIS_ACCESSTOKEN_KEY = "access_token";
	
	/**
	 * This is a separate top-level key from the platform one, so authorizer entries and platform
	 * ticket and token entries never share a key.
	 */
	public static final String AUTHORIZER_REDIS_HMAP_FIRST_KEY = "uqun_thirdplatform_authorizer";
	
	/**
	 * 刷新三方ticket和accessToken的时间间隔
	 */
	public static final int THIRD_PLATFORM_REDIS_ACCESSTOKEN_EXPIER_IN = 5000;
	
	
	/***************************缓存相关**************************************/
	public static final String SHARE_QR_CODE_FILE_PATH_SUFFIX = "qrCode.image";
	
	

}
