/*
 * Helpers that send HTTP requests and parse URL query strings. doPost and doPostWithoutException
 * each create and close their own Apache HttpClient, send a JSON string as the body and swallow
 * most errors; only doPost reads the reply, to detect one error code. doGet builds a query string,
 * fetches the URL through a JDK URLConnection and returns the body as text. getUrlParams turns a
 * query into a map, and readMean and main print sample results. Calls share no state except the
 * logger.
 */
package com.ixtavan.umgzh.dal.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.commons.lang.utils.http.HttpClientUtils;
import com.ixtavan.umgzh.dal.exception.InvalidAppidException;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil {

	private static final Logger log = LoggerFactory.getLogger(HttpClientUtil.class);

	/**
	 * Posts JSON with a new client per call. The only exception that leaves it is
	 * InvalidAppidException. Protocol, encoding and IO errors stop here, IO errors logged.
	 */
	public static void doPost(String url, String json) throws InvalidAppidException {
		// Closed in the outer finally, so no connection is reused from one call to the next.
		CloseableHttpClient httpclient = HttpClients.createDefault();

		HttpPost httppost = new HttpPost(url);
		log.info("httppost:" + httppost.getURI().getPath());
		log.info("json:" + json);
		// Request parameters and other properties.
		httppost.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		try {
			// Turn unicode-escaped <, >, = and & back into plain characters
			StringEntity s = new StringEntity(new String(json.getBytes("UTF-8"), "ISO8859_1").replace("\\u003c", "<").replace("\\u003e", ">").replace("\\u003d", "=").replace("\\u0026", "&"));
			s.setContentEncoding("UTF-8");

			httppost.setEntity(s);
			httppost.addHeader("Content-Type", "application/json;charset=UTF-8");
			// Execute and get the response.
			CloseableHttpResponse response = httpclient.execute(httppost);
			try {

				HttpEntity entity = response.getEntity();
				log.info("response entity:" + entity.getContent());
				// getContentLength returns -1 when the server sends no length.
				int size = (int) entity.getContentLength();
				InputStream is = entity.getContent();
				byte[] reqBodyBytes = ControllerUtil.readBytes(is, size);

				is.close();
				String body = new String(reqBodyBytes, "UTF-8");
				System.out.println("response content:" + body);
				// errcode 40001 raises the exception, carrying the whole body.
				if (body.contains("\"errcode\":40001")) {
					throw new InvalidAppidException(body);
				}
			} finally {
				// Runs even when the exception above is thrown, so the response is closed before
				// the exception leaves.
				response.close();
			}
		} catch (ClientProtocolException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			log.error("doPost failed, path: " + httppost.getURI().getPath(), e);
		} finally {
			try {
				httpclient.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Same byte-preserving encoding as doPost, but the escapes are not replaced. It never throws,
	 * and the response is only logged; IO errors are logged.
	 */
	public static void doPostWithoutException(String url, String json) {
		CloseableHttpClient httpclient = HttpClients.createDefault();

		HttpPost httppost = new HttpPost(url);

		// Request parameters and other properties.
		httppost.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		try {
			// The same byte-preserving trick as doPost, but any escaped sequences are sent
			// unchanged.
			StringEntity s = new StringEntity(new String(json.getBytes("UTF-8"), "ISO8859_1"));
			s.setContentEncoding("UTF-8");

			httppost.setEntity(s);
			httppost.addHeader("Content-Type", "application/json;charset=UTF-8");
			// Execute and get the response.
			CloseableHttpResponse response = httpclient.execute(httppost);
			// This logs the response object's string form, not its body, which is never read.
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
	 * Keys and values are appended without URL encoding. A null params map throws inside the try
	 * and ends as an empty result.
	 */
	public static String doGet(String url, Map<String, String> params) {
		String result = "";
		BufferedReader in = null; // 用来读取URL的响应
		try {

			StringBuilder query = new StringBuilder();

			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (!query.toString().equals("")) {
					query.append("&");
				}
				query.append(entry.getKey()).append("=").append(entry.getValue());
			}
			// 如果有参数，则拼接参数到URL上
			String urlNameString = url;
			if (query.length() > 0) {
				if (urlNameString.indexOf('?') == -1) {
					urlNameString = url + "?";
				} else if (!urlNameString.endsWith("?") && !urlNameString.endsWith("&")) {
					urlNameString += "&";
				}
				urlNameString += query.toString();
			}
			URL realUrl = new URL(urlNameString);
			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();
			// 设置通用的请求属性
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

			// 建立实际的连接
			connection.connect();
			// 获取所有响应头字段
			connection.getHeaderFields();
			// 定义 BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops line endings, so lines are joined with nothing between them. If
				// reading fails partway, the text read so far is returned.
				result += line;
			}
		} catch (Exception e) {
			log.error("doGet,", e);
		}
		// 使用finally块来关闭输入流
		finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return result;
	}

	public static void readMean() {
		String url = "https://api.weixin.qq.com/cgi-bin/menu/get?access_token=ACCESS_TOKEN_PLACEHOLDER";

		JSONObject json = JSONObject.parseObject(HttpClientUtils.doGet(url, null));
		if (json.containsKey("menu")) {
			JSONArray buttonArray = json.getJSONObject("menu").getJSONArray("button");
			for (Object js : buttonArray.toArray()) {
				// Each element is serialized with Gson and parsed again to get a fastjson
				// JSONObject. Only the top-level keys of each button are printed.
				JSONObject buttonJson = JSONObject.parseObject(new Gson().toJson(js));
				for (String key : buttonJson.keySet()) {
					System.out.println(key);
				}

			}
		}
	}

	public static Map<String, String> getUrlParams(String url) {
		Map<String, String> params = new HashMap<>();
		try {
			// The whole URL is decoded before splitting, so an encoded & or = inside a value also
			// acts as a separator. A malformed escape throws here and leaves the map empty.
			url = URLDecoder.decode(url, "utf-8");
			System.out.println(url);
			String[] arrSplit;

			// Only the text between the first and second ? is used. For a?x=1&y=2 the result is
			// {x=1, y=2}.
			if (url.split("[?]").length > 1) {
				arrSplit = url.split("[?]")[1].split("&");
			} else {
				arrSplit = url.split("&");
			}
			if (arrSplit.length > 0) {
				for (String strParam : arrSplit) {
					String[] pas = strParam.split("=");
					// Pieces such as k=v=w, or k= (which split turns into a single element), are
					// skipped. A repeated key keeps its last value.
					if (pas.length == 2) {
						params.put(pas[0], pas[1]);
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return params;
	}

	/**
	 * A demo run of getUrlParams, the escape replacement and fastjson array parsing, with results
	 * printed to stdout.
	 */
	public static void main(String[] args) {
		String url = "http%3A%2F%2Ftest-m.school.example%2Forg_class_course%2Fdetail%2F6251548004%26response_type%3Dcode%26scope%3Dsnsapi_base%26state%3DSTATE%26component_appid%3DCOMPONENT_APPID_PLACEHOLDER%23wechat_redirect%26openid%3Dssssssss";
		url = "http%3A%2F%2Ftest-m.school.example%2Forg_class_course%2Fdetail%2F6251548004%3Fresponse_type%3Dcode%26scope%3Dsnsapi_base%26state%3DSTATE%26component_appid%3DCOMPONENT_APPID_PLACEHOLDER%23wechat_redirect%26openid%3Dssssssss";
		Map<String, String> params = HttpClientUtil.getUrlParams(url);
		System.out.println("test");
		System.out.println("result:" + new Gson().toJson(params));
		String test = "\\u003cimg src\\u003d\"http://mmbiz.qpic.cn/mmbiz_jpg/3vk9FpgnfhN0MYZek0BeAn7QKVpUTrPpFvrrQ9O547rroRHFd2OicbM77UGvIdXvx2GBZA6xU4o506lqibU9RUibw/0?wx_fmt\\u003djpeg\" width\\u003d\"520\" height\\u003d\"278\"\\u003e";
		// Applies the <, = and > replacements that doPost also performs.
		String content = test.replace("\\u003c", "<").replace("\\u003d", "=").replace("\\u003e", ">");
		System.out.println(content);
		String rawContent = "[{\"contentType\":1,\"content\":\"xxxxxxx\",\"isStop\":0,\"mediaId\":\"\",\"categoryId\":0}]";
		// Each element comes back as a JSONObject, so the cast below holds for this input.
		JSONArray jsonArray = JSONObject.parseArray(rawContent);
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObject = (JSONObject) jsonArray.get(i);
			System.out.println(jsonObject.getString("content"));
			System.out.println(jsonObject.getInteger("contentType"));
		}

	}

}
