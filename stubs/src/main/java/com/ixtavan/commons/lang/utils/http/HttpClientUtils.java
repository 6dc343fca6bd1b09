package com.ixtavan.commons.lang.utils.http;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the maker's unpublished HTTP helper library (com.ixtavan.commons.lang): the calls
 * this tree makes, as real HTTP over Apache HttpClient. Each returns the response body, or null when
 * the request fails.
 */
public class HttpClientUtils {
    private static final Logger log = LoggerFactory.getLogger(HttpClientUtils.class);

    /** GET with params (may be null) added to the query, URL-encoded. */
    public static String doGet(String url, Map<String, String> params) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach(builder::addParameter);
            }
            return execute(params == null || params.isEmpty() ? new HttpGet(url) : new HttpGet(builder.build()));
        } catch (URISyntaxException e) {
            log.error("bad url {}", url, e);
            return null;
        }
    }

    /** multipart/form-data POST: params as text fields, files as file parts named by their keys. */
    public static String doPost(String url, Map<String, String> params, Map<String, File> files) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.RFC6532);
        if (params != null) {
            params.forEach((name, value) -> builder.addTextBody(name, value, ContentType.create("text/plain", StandardCharsets.UTF_8)));
        }
        if (files != null) {
            files.forEach(builder::addBinaryBody);
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        return execute(post);
    }

    private static String execute(HttpUriRequest request) {
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("{} {} failed", request.getMethod(), request.getURI(), e);
            return null;
        }
    }
}
