package com.ixtavan.umgzh.dal.service;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoMaterialNewsBo;

import java.util.List;
import java.util.Map;

/**
 * addNews and addDefaultNews take the target account's appId as the last argument, addImage as
 * the second.
 */
public interface WechatMaterialService {
    public void addNews(List<GongzhonghaoMaterialNewsBo> gongzhonghaoMaterialNewsList, String appId);

    public String addDefaultNews(String appId);

    public Map<String, String> addImage(String tempFilePath, String appId, String url, String fileName, Boolean bEternity);

    public String getMaterialInfo(String appId, String mediaId);
}
