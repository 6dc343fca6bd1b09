/*
 * Converts a menu definition from JSON into a two-level button list and returns it as JSON again,
 * rewriting each "view" button's URL along the way. setMenu accepts the buttons either under
 * menu.button or at the top level. It copies name and type for each button, and either a URL or a
 * key. Its URLs go through encodeUrl, which wraps links on one hard-coded site domain in a WeChat
 * OAuth authorize redirect. The redirect uses endpoints from thirdPlatformConfig and the caller's
 * appId. getUserByAppId is a separate DAO lookup.
 */
package com.ixtavan.umgzh.dal.service;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.common.ThirdPlatformConfig;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUmengUserDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoMenuSubButtonPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUmengUserPo;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GongzhonghaoUmengMenuService {
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoUmengMenuService.class);
    /**
     * The underscore naming policy writes camel-case fields in underscore form, so a field such as
     * subButton would come out as sub_button, the key setMenu reads on input.
     */
    private static Gson gson = (new GsonBuilder()).setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    @Resource
    private GongzhonghaoUmengUserDao gongzhonghaoUmengUserDao;

    @Resource(name = "thirdPlatformConfig")
    private ThirdPlatformConfig thirdPlatformConfig;


    @Resource
    private WarnService warnService;

    /**
     * Any DAO exception is logged and turned into null, so callers cannot tell a failed query from
     * a missing user.
     */
    public GongzhonghaoUmengUserPo getUserByAppId(String appId) {
        try {
            return gongzhonghaoUmengUserDao.getUserByAppId(appId);
        } catch (Exception ex){
            log.info("exception: {}", ex);
            return null;
        }
    }

    /**
     * Only two levels are read: a sub_button array nested inside a sub-button is never copied.
     * When neither "menu" nor "button" is present, nothing is built and null is returned.
     */
    public String setMenu(String menu, Boolean scope, String appId) {
        JSONObject json = JSONObject.parseObject(menu);
        List<GongzhonghaoMenuSubButtonPo> buttonPoList = new ArrayList<>();
        JSONArray buttonArray = null;
        if (json.containsKey("menu")) {
            buttonArray = json.getJSONObject("menu").getJSONArray("button");
        } else if (json.containsKey("button")) {
            buttonArray = json.getJSONArray("button");
        }
        if (buttonArray != null) {
            for (Object js : buttonArray.toArray()) {
                GongzhonghaoMenuSubButtonPo subButtonPo = new GongzhonghaoMenuSubButtonPo();
                JSONObject buttonJson = JSONObject.parseObject(js.toString());
                subButtonPo.setName(buttonJson.getString("name"));

                subButtonPo.setType(buttonJson.getString("type"));
                // A "view" button always gets a URL, even a null one, and never a key. Any other
                // type gets a key only when the key is non-blank. Gson leaves null fields out of
                // its output by default.
                if (!StringUtils.isBlank(buttonJson.getString("type"))
                        && buttonJson.getString("type").equals("view")) {
                    subButtonPo.setUrl(encodeUrl(buttonJson.getString("url"), scope, appId));
                } else if(!StringUtils.isBlank(buttonJson.getString("key"))){
                    subButtonPo.setKey(buttonJson.getString("key"));
                }



                // An absent or empty sub_button array leaves the parent's sub-button list unset
                // rather than empty.
                JSONArray subButton = buttonJson.getJSONArray("sub_button");
                if (subButton != null && subButton.size() > 0) {
                    List<GongzhonghaoMenuSubButtonPo> subButtonList2 = new ArrayList<>();
                    for (Object js2 : subButton.toArray()) {
                        GongzhonghaoMenuSubButtonPo subButtonPo2 = new GongzhonghaoMenuSubButtonPo();
                        JSONObject buttonJson2 = JSONObject.parseObject(js2.toString());
                        buttonJson2.getJSONArray("sub_button");
                        subButtonPo2.setName(buttonJson2.getString("name"));
                        subButtonPo2.setType(buttonJson2.getString("type"));
                        if (!StringUtils.isBlank(buttonJson2.getString("type")) && buttonJson2.getString("type").equals("view")) {
                            subButtonPo2.setUrl(encodeUrl(buttonJson2.getString("url"), scope, appId));
                        } else if(!StringUtils.isBlank(buttonJson2.getString("key"))) {
                            subButtonPo2.setKey(buttonJson2.getString("key"));
                        }
                        subButtonList2.add(subButtonPo2);
                    }
                    subButtonPo.setSubButton(subButtonList2);
                }

                buttonPoList.add(subButtonPo);
            }
            // An empty top-level array still reaches here and yields a JSON object whose "button"
            // list is empty.
            Map<String, List<GongzhonghaoMenuSubButtonPo>> resultMap = new HashMap<>();
            resultMap.put("button", buttonPoList);
            log.info("result: {}", gson.toJson(resultMap));
            return gson.toJson(resultMap);
        }
        return null;
    }

    /**
     * A URL already on the WeChat authorize host is returned as is, so it is not wrapped twice.
     * URLs off the site domain, and null, pass through unchanged. scope selects snsapi_userinfo
     * when true and snsapi_base when false.
     */
    private String encodeUrl(String url, Boolean scope, String appId) {
        if (url != null && url.contains("open.weixin.qq.com"))
            return url;
        if (url != null && url.contains("genshuixue.com")) {
            String scopeStr = scope ? "snsapi_userinfo" : "snsapi_base";
            String redirectUri = null;
            try {
                // A URL containing the m-lm marker goes through the bind endpoint, which also
                // carries component_appid. Every other URL goes through the set-cookie endpoint.
                if (url.contains("m-lm")) {
                    redirectUri = thirdPlatformConfig.getUmengAgentGongzhonghaoBind();
                    redirectUri = String.format("%s?redirectUrl=%s&component_appid=%s", redirectUri,
                            URLEncoder.encode(url, "UTF-8"), thirdPlatformConfig.getUmengComponentAppid());
                } else {
                    redirectUri = thirdPlatformConfig.getUmengSetCookie();
                    redirectUri = String.format("%s?redirectUrl=%s", redirectUri, URLEncoder.encode(url, "UTF-8"));
                }

                // The inner redirect is percent-encoded a second time here. A "?" in the original
                // URL becomes %3F in the first pass and %253F in the final string.
                String prefix = "https://open.weixin.qq.com/connect/oauth2/authorize";
                return String.format("%s?appid=%s&redirect_uri=%s&response_type=code&scope=%s&state=STATE&component_appid=%s#wechat_redirect",
                        prefix, appId, URLEncoder.encode(redirectUri, "UTF-8"), scopeStr, thirdPlatformConfig.getUmengComponentAppid());
            } catch (Exception ex) {
                // On an encoding failure, the appId is sent in a warning and the original,
                // unwrapped URL is returned.
                log.error("生成菜单失败");
                warnService.warnSingleUser(String.format("%s 生成菜单失败", appId));
            }
        }
        return url;

    }

    public static void main(String[] args){
    }
}
