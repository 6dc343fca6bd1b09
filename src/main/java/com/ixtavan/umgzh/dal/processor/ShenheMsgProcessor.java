/*
 * Asks a remote HTTP endpoint to compare a base image URL with a verify image URL, and answers
 * true only when the JSON reply has status "ok".
 */
package com.ixtavan.umgzh.dal.processor;

import com.ixtavan.commons.lang.utils.http.HttpClientUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.sf.json.JSONObject;

@Slf4j
public class ShenheMsgProcessor {

    public final static String INTERFACE_URL = "http://schema.company.example/cms/shenhe/";

    public static boolean checkImage(String baseImg, String verifyImg) {
        Map<String, String> map = new HashMap<>();
        map.put("base", baseImg);
        map.put("verify", verifyImg);
        try {
            // Both URLs are sent as the GET parameters "base" and "verify".
            String responseJson = HttpClientUtils.doGet(INTERFACE_URL, map);

            log.info("responseJson: " + responseJson);
            JSONObject jsonObject = JSONObject.fromObject(responseJson);
            String status = (String) jsonObject.get("status");
            log.info("status: " + status);
            // Any status other than "ok" means the check failed.
            if (!status.equals("ok")) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            log.error("shenhe error, {}", ex);
            return false;
        }
    }

    /**
     * Manual run that checks two sample image URLs and prints the result.
     */
    public static void main(String[] args) {
        String baseImg = "http://files.company.example/stormEarth/robotFiles/imgMsg/1000000001@chatroom/1000000000000001.png";
        String verifyImg = "http://files.company.example/stormEarth/robotFiles/imgMsg/1000000002@chatroom/1000000000000002.png";
        System.out.println(checkImage(baseImg, verifyImg));
    }
}
