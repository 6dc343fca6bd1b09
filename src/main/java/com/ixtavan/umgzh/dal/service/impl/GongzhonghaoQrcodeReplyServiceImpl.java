/*
 * Manages per-category QR reply strategies, and most of its methods pass straight through to
 * GongzhonghaoQrcodeReplyDao. update builds a new record from an edit request: it checks the
 * custom-image rule, fills in defaults and sets only the fields listed. saveDefaultByAccountId
 * compares an account's categories with its existing strategies and creates defaults only for the
 * categories that have none. updateGroupQrcode regenerates QR codes through QrService, once for
 * each chatroom QR row bound to a group.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.CategoryDao;
import com.ixtavan.umgzh.dal.dao.ChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoQrcodeReplyDao;
import com.ixtavan.umgzh.dal.po.CategoryPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoChatroomQrCodePo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoQrcodeReplyPo;
import com.ixtavan.umgzh.dal.request.EditQrStrategyListRequest;
import com.ixtavan.umgzh.dal.request.FindQrStrategyListRequest;
import com.ixtavan.umgzh.dal.service.GongzhonghaoQrcodeReplyService;
import com.ixtavan.umgzh.dal.service.QrService;
import com.ixtavan.umgzh.dal.service.WechatClientService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoQrcodeReplyService")
public class GongzhonghaoQrcodeReplyServiceImpl extends AdDaoSupport implements GongzhonghaoQrcodeReplyService {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoQrcodeReplyServiceImpl.class);
    private static Gson gson = new Gson();

    @Resource
    private GongzhonghaoQrcodeReplyDao gongzhonghaoQrcodeReplyDao;

    @Resource
    private CategoryDao categoryDao;

    @Resource
    private ChatroomQrCodeDao chatroomQrCodeDao;

    @Resource(name = "wechatClientService")
    private WechatClientService wechatClientService;

    @Resource
    private GongzhonghaoChatroomQrCodeDao gongzhonghaoChatroomQrCodeDao;

    @Resource
    private QrService qrService;

    @Override
    public Boolean save(GongzhonghaoQrcodeReplyPo qrcodeReplyPo) {
        // Calls the DAO's saveOrUpdate directly, not this class's saveOrUpdate, which picks update
        // or save by id.
        return gongzhonghaoQrcodeReplyDao.saveOrUpdate(qrcodeReplyPo);
    }

    @Override
    public Boolean update(EditQrStrategyListRequest request) {
        log.info("request: {}", gson.toJson(request));
        //参数校验
        if (request.getIsUserDefine() && StringUtils.isBlank(request.getImgUrl())) {
            return false;
        }
        GongzhonghaoQrcodeReplyPo po = new GongzhonghaoQrcodeReplyPo();

        //生成po
        po.setId(request.getId());
        po.setLimitation(request.getLimitation());
        po.setAutoCreate(request.getAutoCreate());
        po.setAutoQrcode(request.getAutoQRCode());
        po.setIsOpenGroups(request.getIsOpenGroups());
        po.setAdminWechatIdList(request.getAdminWechatIdList());
        // A missing robotAdmin is stored as false, not left unset.
        if (request.getRobotAdmin() == null) {
            po.setRobotAdmin(false);
        } else {
            po.setRobotAdmin(request.getRobotAdmin());
        }
        // The preference group id is stored only when the group name or the id is non-blank. The
        // name itself is never stored.
        if(StringUtils.isBlank(request.getPreferenceGroup()) && StringUtils.isBlank(request.getPreferenceGroupId())){
        	//do nothing
        }else{
        	po.setPreferenceGroupId(request.getPreferenceGroupId());
        }
        // autoCreate is unboxed, so it must be non-null. Only a list of exactly three entries sets
        // the fields: index 0 is the prefix, 1 the number and 2 the suffix. Any other size leaves
        // all three unset.
        if (request.getAutoCreate()) {
            if (request.getNamePartterns() != null && request.getNamePartterns().size() == 3) {
                po.setGroupPrefix(request.getNamePartterns().get(0));
                po.setGroupNumber(request.getNamePartterns().get(1));
                po.setGroupSuffix(request.getNamePartterns().get(2));
            }
        }
        // A custom image copies the flag, url and name. Otherwise the position and size are set to
        // 0, and isUserDefine is left unset.
        if (request.getIsUserDefine()) {
            po.setIsUserDefine(request.getIsUserDefine());
            po.setImgUrl(request.getImgUrl());
            po.setImgName(request.getImgName());
        } else {
        	po.setPosX(0);
        	po.setPosY(0);
        	po.setWidth(0);
        	po.setHeight(0);
        }
        
        log.info("update data: {}", gson.toJson(po));
        return gongzhonghaoQrcodeReplyDao.update(po);
    }

    /**
     * A non-null id means the row already exists and is updated; a null id inserts a new row.
     */
    public Boolean saveOrUpdate(GongzhonghaoQrcodeReplyPo qrcodeReplyPo) {
        if (qrcodeReplyPo.getId() != null) {
            return gongzhonghaoQrcodeReplyDao.update(qrcodeReplyPo);
        }
        return gongzhonghaoQrcodeReplyDao.save(qrcodeReplyPo);
    }

    @Override
    public GongzhonghaoQrcodeReplyBo getById(Integer id) {
        return gongzhonghaoQrcodeReplyDao.getById(id);
    }

    @Override
    public GongzhonghaoQrcodeReplyBo getByCategoryId(Integer categoryId) {
        return gongzhonghaoQrcodeReplyDao.getByCategoryId(categoryId);
    }

    @Override
    public List<GongzhonghaoQrcodeReplyBo> getListByAccountId(FindQrStrategyListRequest request) {
        Integer accountId = request.getAccountId();
        PageDto pageDto = request.getPageDto();
        // The total count is written back into the request's PageDto before the page is read, so
        // callers get the count even when the result is null. A count of 0 skips the list query
        // and returns null.
        Integer count = gongzhonghaoQrcodeReplyDao.getAllCount(accountId);
        request.getPageDto().setCount(count);
        if(count > 0){
            return gongzhonghaoQrcodeReplyDao.getListByAccountId(accountId, pageDto);
        }
        return null;
    }

    @Override
    public void saveDefault(Integer categoryId) {
        gongzhonghaoQrcodeReplyDao.saveDefault(categoryId);
    }

    @Override
    public void deleteCategoryIds(List<Integer> categoryIds) {
        gongzhonghaoQrcodeReplyDao.deleteCategoryIds(categoryIds);
    }

    @Override
    public void saveDafaultList(List<Integer> categoryIds) {
        gongzhonghaoQrcodeReplyDao.saveDafaultList(categoryIds);
    }

    @Override
    public void saveDefaultByAccountId(Integer accountId) {
        PageDto pageDto = new PageDto();
        // One page of size 10000 is used to read every existing strategy of the account in a
        // single query.
        pageDto.setPageSize(10000);
        pageDto.setPageNum(1);
        List<GongzhonghaoQrcodeReplyBo> qrcodeReplyBos = gongzhonghaoQrcodeReplyDao.getListByAccountId(accountId, pageDto);
        List<CategoryPo> pos = categoryDao.getCategoryPosByAccountId(accountId);
        // The map is used only as a set of category ids that already have a strategy.
        Map map = new HashedMap();
        if(qrcodeReplyBos!=null && qrcodeReplyBos.size() > 0) {
            for(GongzhonghaoQrcodeReplyBo bo : qrcodeReplyBos) {
                map.put(bo.getCategoryId(), 1);
            }
        }
        List<Integer> categoryIds = new ArrayList<Integer>();
        // For example, categories 1, 2 and 3 with strategies for 1 and 3 give [2]. When every
        // category is covered, an empty list is passed on.
        for(CategoryPo po : pos) {
            if(map.containsKey(po.getId())) {
                continue;
            }
            categoryIds.add(po.getId());
        }
        saveDafaultList(categoryIds);
    }

    @Override
    public void updateGroupQrcode(String groupId) {
        List<GongzhonghaoChatroomQrCodePo> qrCodePos = gongzhonghaoChatroomQrCodeDao.findChatroomByGroupid(groupId);
        // A null result ends the method. Otherwise there is one regeneration call per row with
        // that row's appId, so rows sharing an appId repeat the call.
        if (qrCodePos == null) {
            return;
        }
        for (GongzhonghaoChatroomQrCodePo qrCodePo : qrCodePos) {
            qrService.saveQrCodeByGroupId(groupId, qrCodePo.getAppId());
        }
    }

    @Override
    public Boolean updateImageFeature(Integer categoryId, Integer posX, Integer posY, Integer width, Integer height) {
        return gongzhonghaoQrcodeReplyDao.updateImageFeature(categoryId, posX, posY, width, height);
    }


}
