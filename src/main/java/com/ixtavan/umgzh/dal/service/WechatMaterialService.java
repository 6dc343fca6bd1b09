package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoMaterialNewsBo;

import java.util.List;
import java.util.Map;

/**
 * addNews, addDefaultNews and addImage take the target account's appId as the last argument.
 */
public interface WechatMaterialService {
    public void addNews(List<GongzhonghaoMaterialNewsBo> gongzhonghaoMaterialNewsList, String appId);

    public String addDefaultNews(String appId);

    public Map<String, String> addImage(String type, String url, String mediaName, String appId, Boolean overlay);

    public String getMaterialInfo(String url, String mediaId);
}
