/*
 * Collects event keys from a WeChat menu JSON. It unwraps an optional menu wrapper, then walks the
 * buttons depth first, so each parent's key comes before its children's keys.
 */
package com.ixtavan.umgzh.dal.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class WechatMenuParseUtil {

    /**
     * Keys of the "click" buttons and sub buttons of a menu, given bare ({"button":[..]}) or as the
     * menu/get answer ({"menu":{"button":[..]}}).
     */
    public static List<String> getMenuKeyListByString(String menuJson) {
        List<String> keys = new ArrayList<>();
        JSONObject menu = JSONObject.parseObject(menuJson);
        if (menu != null && menu.containsKey("menu")) {
            menu = menu.getJSONObject("menu");
        }
        if (menu != null) {
            addClickKeys(menu.getJSONArray("button"), keys);
        }
        return keys;
    }

    private static void addClickKeys(JSONArray buttons, List<String> keys) {
        if (buttons == null) {
            return;
        }
        for (int i = 0; i < buttons.size(); i++) {
            JSONObject button = buttons.getJSONObject(i);
            // A click button without a key is skipped but its sub buttons are still walked, and
            // duplicate keys are all kept.
            if ("click".equals(button.getString("type")) && button.getString("key") != null) {
                keys.add(button.getString("key"));
            }
            // Recursion stops at a button with no sub_button array, because the null check at the
            // top returns.
            addClickKeys(button.getJSONArray("sub_button"), keys);
        }
    }
}
