/*
 * Manages automatic reply strategies for authorized official accounts. Each strategy row, keyed by
 * app id, owns an ordered list of reply content rows that are stored through a separate DAO.
 * Listing pages through strategies for one app, or for all of an account's apps, and summarizes
 * each strategy's content by type. Detail lookups by id or by exact keyword rebuild the ordered
 * content. Adding saves the strategy first and then its content rows, stamped with the new id and
 * a 1-based order; updating overwrites the strategy, deletes its content and saves the new list.
 * checkMenuStrategy creates a placeholder text reply for each keyword that has no strategy.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoReplyContentBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoReplyDetailBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoStrategyBo;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoReplyContentType;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoReplyStrategyType;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoStrategyPermissionType;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoReplyContentDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoStrategyDao;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoAsyncTaskManager;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoGroupManager;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoStrategyManager;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoStrategyPo;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoStrategyRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoStrategyListRequest;
import com.ixtavan.umgzh.dal.request.ModifyGongzhonghaoStrategyRequest;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.GongzhonghaoStrategyService;
import com.ixtavan.umgzh.dal.service.QrService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoStrategyService")
public class GongzhonghaoStrategyServiceImpl implements GongzhonghaoStrategyService{
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoStrategyServiceImpl.class);
    /**
     * Used here only to render the request and the app id list into log lines.
     */
    private Gson gson = new Gson();

    @Resource(name = "gongzhonghaoStrategyDao")
    private GongzhonghaoStrategyDao gongzhonghaoStrategyDao;

    @Resource(name = "gongzhonghaoReplyContentDao")
    private GongzhonghaoReplyContentDao gongzhonghaoReplyContentDao;


    @Resource(name = "authorizedGongzhonghaoDao")
    private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

    @Resource(name = "gongzhonghaoStrategyManager")
    private GongzhonghaoStrategyManager gongzhonghaoStrategyManager;


    @Resource(name = "gongzhonghaoGroupManager")
    private GongzhonghaoGroupManager gongzhonghaoGroupManager;

    @Resource(name = "authorizationBizService")
    private AuthorizationBizService authorizationBizService;

    @Resource
    private GongzhonghaoAsyncTaskManager gongzhonghaoAsyncTaskManager;

    @Resource
    private QrService qrService;

    @Override
    public List<GongzhonghaoStrategyBo> getGongzhonghaoStrategyList(GetGongzhonghaoStrategyListRequest request) {
        List<GongzhonghaoStrategyBo> resList = new ArrayList<>();
        String appId = request.getAppId();
        String keyword = request.getKeyword();
        List<String> appIdList = new ArrayList<>();
        log.info("request: {}", gson.toJson(request));
        // With no appId, the query covers every app id listed for the request's account. An
        // account with none matches nothing, as the DAO cannot take an empty list.
        if(appId == null) {
            List<AuthorizedGongzhonghaoPo> gongzhonghaoPoList = authorizedGongzhonghaoDao
                    .getGongzhonghaoAccountList(request.getAccountId());
            for(AuthorizedGongzhonghaoPo po: gongzhonghaoPoList) {
                appIdList.add(po.getAppId());
            }
        }else {
            appIdList.add(appId);
        }
        log.info("appIdList: {}", gson.toJson(appIdList));
        if(appIdList.isEmpty()) {
            // The count is still written on this early return, so the page object reports zero
            // matches instead of keeping whatever it held before.
            request.getPageDto().setCount(0);
            return Collections.emptyList();
        }
        List<GongzhonghaoStrategyPo> strategyList = gongzhonghaoStrategyDao
                .getGongzhonghaoStrategyPos(appIdList, null, keyword, null, request.getPageDto());
        // Same filters as the page query but without the page object, so this is the total across
        // all pages, not the size of strategyList.
        Integer count = gongzhonghaoStrategyDao.getGongzhonghaoStrategyPosCount(appIdList, null, keyword, null);
        request.getPageDto().setCount(count);
        // The count has already been written, so a page past the end returns an empty list while
        // the page object still carries the full total.
        if(CollectionUtils.isEmpty(strategyList)) {
            return Collections.emptyList();
        }
        for(GongzhonghaoStrategyPo po: strategyList) {
            // One content query per strategy on the page, so the cost grows with the page size.
            List<GongzhonghaoReplyContentPo> replyList = gongzhonghaoReplyContentDao
                    .getGongzhonghaoReplyContentByStrategyId(po.getId());
            GongzhonghaoStrategyBo bo = new GongzhonghaoStrategyBo();
            bo.setAppId(po.getAppId());
            bo.setId(po.getId());
            bo.setRes(buildStrategyReplyMap(replyList));
            bo.setPermission(po.getPermission());
            bo.setStatus(po.getIsStop());
            // The summary's keyword field holds whatever getReplyMethod derives from the reply
            // type and the raw keyword, not necessarily the stored keyword itself.
            bo.setKeyword(GongzhonghaoReplyStrategyType.getReplyMethod(po.getReplyType(), po.getKeyword()));
            resList.add(bo);
        }
        return resList;

    }

    /**
     * Counts content rows per content type. For example, rows with types X, X, Y give
     * [{contentType:X, count:2}, {contentType:Y, count:1}]. The entry order follows HashMap key
     * iteration, not content order, and an empty input gives an empty list.
     */
    private List<Map<String, Integer>> buildStrategyReplyMap(List<GongzhonghaoReplyContentPo> replyList) {
        List<Map<String, Integer>> resList = new ArrayList<>();
        Map<Integer, Integer> map = new HashMap<>();
        for(GongzhonghaoReplyContentPo po: replyList) {
            if(map.containsKey(po.getContentType())) {
                map.put(po.getContentType(), map.get(po.getContentType()) + 1);
            }else {
                map.put(po.getContentType(), 1);
            }
        }
        for(Integer key: map.keySet()) {
            Map<String, Integer> typeCountMap = new HashMap<>();
            typeCountMap.put("contentType", key);
            typeCountMap.put("count", map.get(key));
            resList.add(typeCountMap);
        }
        return resList;
    }

    @Override
    public GongzhonghaoReplyDetailBo getGongzhonghaoStrategyDetailByStrategyId(Integer strategyId) {
        GongzhonghaoStrategyPo strategyPo = gongzhonghaoStrategyDao.getGongzhonghaoStrategyPoById(strategyId);
       if(strategyPo == null) {
            log.info("strategyId: {} 无效", strategyId);
            return null;
        }
        List<GongzhonghaoReplyContentPo> list = gongzhonghaoReplyContentDao.
                getGongzhonghaoReplyContentByStrategyId(strategyId);
        List<GongzhonghaoReplyContentBo> boList = new ArrayList<>();
        GongzhonghaoReplyDetailBo detailBo = new GongzhonghaoReplyDetailBo();
        detailBo.setPermission(strategyPo.getPermission());
        detailBo.setReplyType(strategyPo.getReplyType());
        detailBo.setKeyword(strategyPo.getKeyword());
        for(GongzhonghaoReplyContentPo po: list) {
            GongzhonghaoReplyContentBo bo = new GongzhonghaoReplyContentBo();
            bo.setId(po.getId());
            bo.setContent(po.getContent());
            bo.setContentOrder(po.getContentOrder());
            bo.setContentType(po.getContentType());
            bo.setMediaId(po.getMediaId());
            boList.add(bo);
        }
        detailBo.setRes(boList);
        return detailBo;

    }

    @Override
    public List<Integer> addGongzhonghaoStrategy(AddGongzhonghaoStrategyRequest request) {
        List<Integer> strategyList = new ArrayList<>();
        Integer replyType = request.getReplyType();
        // reply type 2: keyword reply, one strategy per space-separated keyword
        if(replyType.intValue() == GongzhonghaoReplyStrategyType.KEYWORD) {
            String keywords = request.getKeyword();
            // Runs of spaces count as one separator: "a  b" gives "a" and "b". A leading space
            // yields an empty first keyword, which is saved as its own strategy; trailing spaces
            // add nothing.
            for(String keyword: keywords.split(" +")) {
                GongzhonghaoStrategyPo strategyPo = new GongzhonghaoStrategyPo();
                strategyPo.setAppId(request.getAppId());
                strategyPo.setReplyType(request.getReplyType());
                strategyPo.setKeyword(keyword);
                strategyPo.setPermission(GongzhonghaoStrategyPermissionType.ALL);
                strategyPo.setIsStop(0);
                Integer strategeId = gongzhonghaoStrategyDao.save(strategyPo);
                strategyList.add(strategeId);
                // The same content objects from the request are stamped with each keyword's
                // strategy id and saved again, so after the call they hold the last keyword's id.
                for(int i = 0; i < request.getRes().size(); i++) {
                    GongzhonghaoReplyContentPo contentPo = request.getRes().get(i);
                    contentPo.setStrategyId(strategeId);
                    contentPo.setMediaId(contentPo.getMediaId());
                    // Order is 1-based by position in the request list, and it replaces any order
                    // the caller supplied.
                    contentPo.setContentOrder(i + 1);
                    gongzhonghaoReplyContentDao.save(contentPo);
                }
            }

        }else {
            // For every other reply type, one strategy is created with no keyword set, and it gets
            // the same content handling as the keyword branch.
            GongzhonghaoStrategyPo strategyPo = new GongzhonghaoStrategyPo();
            strategyPo.setAppId(request.getAppId());
            strategyPo.setReplyType(request.getReplyType());
            strategyPo.setPermission(GongzhonghaoStrategyPermissionType.ALL);
            strategyPo.setIsStop(0);
            Integer strategeId = gongzhonghaoStrategyDao.save(strategyPo);
            strategyList.add(strategeId);
            for(int i = 0; i < request.getRes().size(); i++) {
                GongzhonghaoReplyContentPo contentPo = request.getRes().get(i);
                contentPo.setStrategyId(strategeId);
                contentPo.setContentOrder(i + 1);
                contentPo.setMediaId(contentPo.getMediaId());
                gongzhonghaoReplyContentDao.save(contentPo);
            }

        }
        if(null == strategyList || strategyList.size() == 0) {
            return null;
        }
        return strategyList;

    }

    @Override
    public Integer updateGongzhonghaoStrategy(ModifyGongzhonghaoStrategyRequest request) {
        //先修改strategy
        GongzhonghaoStrategyPo strategyPo = buildGongzhonghaoStrategyPo(request);
        gongzhonghaoStrategyDao.update(strategyPo);
        //旧的Reply列表先全部删除
        gongzhonghaoReplyContentDao.delGonghzhonghaoReplyPosByStrategyId(request.getId());
        //然后再新建
        for(int i = 0; i < request.getRes().size(); i++) {
            GongzhonghaoReplyContentPo contentPo = request.getRes().get(i);
            contentPo.setStrategyId(request.getId());
            // As in add, content order is recomputed from the list position, so the stored list
            // follows request.getRes() in order.
            contentPo.setContentOrder(i + 1);
            gongzhonghaoReplyContentDao.save(contentPo);
        }
        return request.getId();
    }

    /**
     * Non-keyword types get an empty keyword instead of the request's value. Unlike add,
     * permission and the stop flag are taken from the request.
     */
    private GongzhonghaoStrategyPo buildGongzhonghaoStrategyPo(ModifyGongzhonghaoStrategyRequest request) {
        GongzhonghaoStrategyPo strategyPo = new GongzhonghaoStrategyPo();

        if(request.getReplyType().intValue() == GongzhonghaoReplyStrategyType.KEYWORD) {
            strategyPo.setKeyword(request.getKeyword());

        }else {
            strategyPo.setKeyword("");
        }
        strategyPo.setAppId(request.getAppId());
        strategyPo.setReplyType(request.getReplyType());
        strategyPo.setPermission(request.getPermission());
        strategyPo.setIsStop(request.getIsStop());
        strategyPo.setId(request.getId());
        return strategyPo;
    }

    @Override
    public boolean deleteGongzhonghaoStrategy(Integer id) {
        // The result depends only on the sign of id: any positive id yields true, and the DAO
        // call's outcome is not consulted.
        gongzhonghaoStrategyDao.delete(id);
        if(id.intValue() > 0) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    public List<String> checkMenuStrategy(String appId, List<String> keyList) {
        List<String> missKeyList = new ArrayList<>();
        for(String keyword: keyList) {
            GongzhonghaoReplyDetailBo detailBo = getGongzhonghaoStrategyDetailByKeyword(keyword, appId);
            if(detailBo == null) {
                missKeyList.add(keyword);
                addGongzhonghaoDefaultStrategy(keyword, appId);
            }
        }
        return missKeyList;
    }

    @Override
    public boolean modifyGongzhonghaoStrategy(Integer id, Integer status) {
        // The DAO result is read as a count of changed rows: 0 maps to false and anything else to
        // true.
        Integer ret = gongzhonghaoStrategyDao.updateStrategyStatus(id, status);
        if(ret.intValue() == 0) {
            return false;
        }
        return true;
    }

    @Override
    public GongzhonghaoReplyDetailBo getGongzhonghaoStrategyDetailByKeyword(String keyword, String appId) {
        List<String> appIdList = new ArrayList<>();
        appIdList.add(appId);
        List<GongzhonghaoStrategyPo> strategyPosList = gongzhonghaoStrategyDao.
                getGongzhonghaoStrategyPos(appIdList, GongzhonghaoReplyStrategyType.KEYWORD, keyword, null, null);
        // The DAO's keyword filter may return more than exact matches, so only strategies whose
        // keyword equals the argument are kept. If several remain, the first one's content is
        // used.
        strategyPosList.removeIf(po -> !keyword.equals(po.getKeyword()));
        if(strategyPosList.size() == 0) {
            return null;
        }
        List<GongzhonghaoReplyContentPo> list = gongzhonghaoReplyContentDao.
                getGongzhonghaoReplyContentByStrategyId(strategyPosList.get(0).getId());
        List<GongzhonghaoReplyContentBo> boList = new ArrayList<>();
        GongzhonghaoReplyDetailBo detailBo = new GongzhonghaoReplyDetailBo();
        // Unlike the lookup by id, this result does not carry the keyword.
        detailBo.setReplyType(strategyPosList.get(0).getReplyType());
        detailBo.setPermission(strategyPosList.get(0).getPermission());
        for(GongzhonghaoReplyContentPo po: list) {
            GongzhonghaoReplyContentBo bo = new GongzhonghaoReplyContentBo();
            bo.setId(po.getId());
            bo.setContent(po.getContent());
            bo.setContentOrder(po.getContentOrder());
            bo.setContentType(po.getContentType());
            bo.setMediaId(po.getMediaId());
            boList.add(bo);
        }
        detailBo.setRes(boList);
        return detailBo;
    }

    /**
     * Builds a single text content row whose text names the keyword. It goes through
     * addGongzhonghaoStrategy, so a keyword containing spaces is split there into several
     * strategies, each given this one row; the order set here is overwritten there with the same
     * value 1.
     */
    private void addGongzhonghaoDefaultStrategy(String keyword, String appId) {
        AddGongzhonghaoStrategyRequest addGongzhonghaoStrategyRequest = new AddGongzhonghaoStrategyRequest();
        addGongzhonghaoStrategyRequest.setAppId(appId);
        addGongzhonghaoStrategyRequest.setKeyword(keyword);
        addGongzhonghaoStrategyRequest.setReplyType(GongzhonghaoReplyStrategyType.KEYWORD);
        addGongzhonghaoStrategyRequest.setPermission(GongzhonghaoStrategyPermissionType.ALL);
        List<GongzhonghaoReplyContentPo> contentPoList = new ArrayList<>();
        GongzhonghaoReplyContentPo contentPo = new GongzhonghaoReplyContentPo();
        contentPo.setContentType(GongzhonghaoReplyContentType.TEXT);
        contentPo.setContent("【"+keyword+"】暂未设置内容");
        contentPo.setContentOrder(1);
        contentPoList.add(contentPo);
        addGongzhonghaoStrategyRequest.setRes(contentPoList);
        addGongzhonghaoStrategy(addGongzhonghaoStrategyRequest);
    }

    /**
     * Prints the pieces of a sample string split with the same pattern that add uses for keywords:
     * "abc efg   eeee" gives abc, efg and eeee.
     */
    public static void main(String[] args) {

        String testStr = "abc efg   eeee";
        String[] testList = testStr.split(" +");
        for(String str: testList) {
            System.out.println(str);
        }
    }

}
