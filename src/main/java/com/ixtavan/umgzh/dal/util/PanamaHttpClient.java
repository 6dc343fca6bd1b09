/*
 * Each call sends one request through a newly created default Apache client and closes both the
 * client and the response before returning. jsonPost and get only build the request. execute,
 * which HttpsUtil also uses for its multipart upload, reads the whole entity as a string in the
 * given charset.
 */
package com.ixtavan.umgzh.dal.util;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain HTTP calls answering the response body whatever the status; null when the call fails, which
 * callers test with isBlank.
 */
public class PanamaHttpClient {

    private static final Logger log = LoggerFactory.getLogger(PanamaHttpClient.class);

    public static String jsonPost(String url, String body, String charset, Map<String, String> headers) {
        HttpPost post = new HttpPost(url);
        // The charset sets both the Content-Type parameter and the encoding used to turn the body
        // into bytes.
        post.setEntity(new StringEntity(body, ContentType.create("application/json", charset)));
        // A null map adds no extra headers.
        if (headers != null) {
            headers.forEach(post::addHeader);
        }
        return execute(post, charset);
    }

    public static String get(String url, String charset) {
        return execute(new HttpGet(url), charset);
    }

    static String execute(HttpUriRequest request, String charset) {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            // A non-2xx status still reaches this line, so an error body comes back like any
            // other.
            return EntityUtils.toString(response.getEntity(), charset);
        } catch (IOException e) {
            // Only the method and host are logged, which keeps the path and query out of the log
            // line.
            log.error("http {} {} failed: {}", request.getMethod(), request.getURI().getHost(), e.toString());
            return null;
        }
    }
}
