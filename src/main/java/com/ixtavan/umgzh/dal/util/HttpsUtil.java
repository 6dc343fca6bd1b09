package com.ixtavan.umgzh.dal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpsUtil {

    /**
     * Uploads the file as form part "media"; answers the response body, or null when the call fails
     * (callers retry once on a blank answer).
     */
    public static String postFile(String url, String filePath) {
        HttpPost post = new HttpPost(url);
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("media", new File(filePath)).build());
        return PanamaHttpClient.execute(post, "UTF-8");
    }

    /**
     * Downloads url into filePath; throws when the download fails, callers retry.
     */
    public static void readAndSaveImage(String url, String filePath) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("download failed: " + response.getStatusLine());
            }
            try (InputStream in = response.getEntity().getContent()) {
                Files.copy(in, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
