/*
 * Picks the chat group of a category that should be offered next, using the category's reply
 * settings and live member counts. getGroupInfo loads the settings and group ids and asks the
 * client service for counts. It then runs either the auto-build check or a low-capacity warning,
 * and walks a fallback order: the preference group, then the group the DAO flags as selected, then
 * an ordered scan from chooseGroupByOrder. The result is stored by changing selection flags in the
 * group DAO, and the next call reads it back through getSelectChatroom.
 */
package com.ixtavan.umgzh.dal.manager;

import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.dao.CategoryDao;
import com.ixtavan.umgzh.dal.dao.ChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoAccountDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoGroupDao;
import com.ixtavan.umgzh.dal.def.WechatMsgType;
import com.ixtavan.umgzh.dal.po.CategoryPo;
import com.ixtavan.umgzh.dal.po.ChatroomQrCodePo;
import com.ixtavan.umgzh.dal.service.GongzhonghaoQrcodeReplyService;
import com.ixtavan.umgzh.dal.service.WarnService;
import com.ixtavan.umgzh.dal.service.WechatClientService;
import com.ixtavan.umgzh.dal.util.RedisClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoGroupManager")
public class GongzhonghaoGroupManager {
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoGroupManager.class);
    private static Gson gson = new Gson();
    /**
     * Redis client held statically and shared by all instances; in this class only autoBuildRoom
     * reads from it.
     */
    private static RedisClient redisClient = RedisClient.getInstance();

    @Resource
    private CategoryDao categoryDao;

    @Resource
    private WarnService warnService;

    @Resource(name = "gongzhonghaoGroupDao")
    private GongzhonghaoGroupDao gongzhonghaoGroupDao;
    @Resource(name = "wechatClientService")
    private WechatClientService wechatClientService;
    @Resource(name = "gongzhonghaoChatroomQrCodeDao")
    private GongzhonghaoChatroomQrCodeDao gongzhonghaoChatroomQrCodeDao;

    @Resource
    private GongzhonghaoQrcodeReplyService gongzhonghaoQrcodeReplyService;

    @Resource
    private GongzhonghaoAccountDao gongzhonghaoAccountDao;
    @Resource
    private ChatroomQrCodeDao chatroomQrCodeDao;

    /**
     * Returns a group id or null. Every stage accepts only a group whose count is below the limit
     * and whose QR code record is valid, except the preference group when autoQRCode is off.
     */
    public String getGroupInfo(int categoryId) {
        GongzhonghaoQrcodeReplyBo qrcodeReplyBo = gongzhonghaoQrcodeReplyService.getByCategoryId(categoryId);
        // The limit is exclusive: with a limit of 200, a group of 199 members has room and a group
        // of 200 does not.
        Integer defaultMaxPeople = qrcodeReplyBo.getLimitation();
        boolean autoCreate = qrcodeReplyBo.getAutoCreate();
        boolean autoQRCode = qrcodeReplyBo.getAutoQRCode();
        String preferenceGroupId = qrcodeReplyBo.getPreferenceGroupId();
        log.info("群二维码设置最优群:{}",gson.toJson(qrcodeReplyBo));
        List<String> groupIds = gongzhonghaoGroupDao.getChatroomIdByCategoryId(categoryId);
        log.info("所有群组：{}",gson.toJson(groupIds));
        // Counts are keyed by group id, and later comparisons unbox these values, so every id in
        // groupIds is expected to have an entry.
        Map<String,Integer> groupMap = wechatClientService.queryChatroomMemeberCount(groupIds);

//      判断自动建群情况
        if(autoCreate){
            autoBuildRoom(groupMap,defaultMaxPeople,qrcodeReplyBo,categoryId);
        }else{
//          判断警告情况
            Integer available=getAvaliableGroupNum(groupMap,defaultMaxPeople);
            // Warns once one group or none has room. For example, counts {a:10, b:200} with a
            // limit of 200 leave one available group and send the message.
            if(available<=1){
                CategoryPo categoryPo = categoryDao.getCategoryPoById(categoryId);
                String uWechatId = gongzhonghaoAccountDao.getUAccount(categoryPo.getAccountId());
                String content = String.format("您的群类别【%s】目前 只剩一个可用空余群,请及时建群并绑定到系统,或在【公众号>二维码设置>设置】中开启自动建群。",categoryPo.getName());
                wechatClientService.send(WechatMsgType.TEXT,content,uWechatId,2);
            }
        }
        log.info("群信息：{}",gson.toJson(groupMap));
        // The preference is ignored unless it is among the category's groups that got a count
        // back.
        if(preferenceGroupId!=null&&groupMap.containsKey(preferenceGroupId)){
            // Without automatic QR switching, the preference wins even when it is full.
            if(!autoQRCode){
                return preferenceGroupId;
            }
            ChatroomQrCodePo qrCodePo = chatroomQrCodeDao.getQrCodePoByGroupId(preferenceGroupId);
            // With switching on, the preference is kept only while it has room and its QR code is
            // valid; otherwise selection falls through to the next stage.
            if(groupMap.get(preferenceGroupId)< defaultMaxPeople&&qrCodePo.getIsValid()){
                log.info("最优群：{}",preferenceGroupId);
                return preferenceGroupId;
            }
        }
        // Every choice beyond the preference needs automatic switching, so a missing or unusable
        // preference yields null here.
        if(!autoQRCode){
            log.info("不支持自动更换群二维码");
            return null;
        }
        // Reads the group flagged 1 for this category, which is the one stored by an earlier call.
        String selectGroup=gongzhonghaoGroupDao.getSelectChatroom(categoryId,1);
        log.info("最优群组：{}, 查询群size: {}",gson.toJson(selectGroup),gson.toJson(groupMap));
        if(selectGroup!=null&&groupMap.containsKey(selectGroup)){
            ChatroomQrCodePo chatroomQrCodePo = chatroomQrCodeDao.getQrCodePoByGroupId(selectGroup);
            // A blank QR URL disqualifies the flagged group; its flag is then cleared by the reset
            // below.
            if(StringUtils.isBlank(chatroomQrCodePo.getUrl())){
                log.info("群【{}】没有二维码",selectGroup);
            }else{
                if(groupMap.get(selectGroup) < defaultMaxPeople&&chatroomQrCodePo.getIsValid()){
                    log.info("最优群：{}",selectGroup);
                    return selectGroup;
                }else{
                    log.info("{}不合适",selectGroup);
                }
            }

        }
        // Scans the category's groups in order, starting after the preference group, for one with
        // room and a valid QR code.
        String maxGroupId=chooseGroupByOrder(groupIds, preferenceGroupId, groupMap, defaultMaxPeople);
        log.info("最优群ID：{}",maxGroupId);

        // This point is reached only when the flagged group was not returned, so its flag is
        // cleared even if no replacement is found.
        if(selectGroup!=null){
//        重置上一个最优群组
            log.info("重置之前最优群为0");
            gongzhonghaoGroupDao.updateChatroomByGroupid(selectGroup,0);
        }
        log.info("最优群名称："+maxGroupId);
        if(maxGroupId!=null){
            // All flags of the category are cleared before the new one is set. The same group may
            // be cleared and marked again when it is chosen again.
            gongzhonghaoGroupDao.updateSelectChatroomSelect(categoryId,0);
            gongzhonghaoGroupDao.updateChatroomByGroupid(maxGroupId,1);
        }
        return maxGroupId;
    }

    /**
     * Round-robin pick: the scan starts just past the preference group and wraps to the start. For
     * example, groups [a,b,c] with preference b check c first, then a, b and c. If the preference
     * is absent, index stays 0 and the first pass covers every group.
     */
    private String chooseGroupByOrder(List<String> groups, String preferenceGroupId, Map<String, Integer> groupMap, Integer maxSize) {
        log.info("groups:{}, preferenceGroupId: {}, groupMap:{}, maxSize:{}", gson.toJson(groups), preferenceGroupId, gson.toJson(groupMap), maxSize);
        int index = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).equals(preferenceGroupId)) {
                index = i + 1;
                break;
            }
        }
//        从目标group开始选择到群组末尾
        for (; index < groups.size(); index++) {
            if (index < groups.size()  && groupMap.get(groups.get(index)) < maxSize) {
                ChatroomQrCodePo chatroomQrCodePo = chatroomQrCodeDao.getQrCodePoByGroupId(groups.get(index));
                if(chatroomQrCodePo.getIsValid()){
                    return groups.get(index);
                }
            }
        }
        log.info("重头开始选择");
        // The second pass restarts at 0 and may recheck groups from the first pass. It returns
        // null only if no group has both room and a valid QR code.
        for (int j = 0; j < groups.size(); j++) {
            if (groupMap.get(groups.get(j)) < maxSize) {
                ChatroomQrCodePo chatroomQrCodePo = chatroomQrCodeDao.getQrCodePoByGroupId(groups.get(j));
                if(chatroomQrCodePo.getIsValid()){
                    return groups.get(j);
                }
            }
        }
        return null;
    }

    /**
     * Counts groups strictly below the limit; an empty map gives 0.
     */
    private Integer getAvaliableGroupNum(Map<String, Integer> groupMap,Integer defaultMaxPeople) {
        int avalialeGroupNum = 0;
        for(String groupId : groupMap.keySet()) {
            if(groupMap.get(groupId) < defaultMaxPeople) {
                avalialeGroupNum +=1 ;
            }
        }
        return avalialeGroupNum;
    }

    /**
     * Only computes the next group name and checks Redis for a build under way; it returns nothing
     * to getGroupInfo.
     */
    private void autoBuildRoom(Map<String, Integer> groupMap, Integer defaultMaxPeople,GongzhonghaoQrcodeReplyBo qrcodeReplyBo,Integer categoryId) {
//        建群逻辑
        log.info("自动建群");
        int avalibaleGroupNum = getAvaliableGroupNum(groupMap,defaultMaxPeople);
        log.info("有效群数：{}",avalibaleGroupNum);
        // Triggers when at most two groups have room or the category has at most two groups in
        // all. For example, three groups with one full still leave two available, which triggers
        // it.
        if(avalibaleGroupNum<=2||groupMap.keySet().size()<=2){
            CategoryPo categoryPo = categoryDao.getCategoryPoById(qrcodeReplyBo.getCategoryId());
            String uWechatId = gongzhonghaoAccountDao.getUAccount(categoryPo.getAccountId());
            List<String> accountWechatIds = new ArrayList<>();
            accountWechatIds.add(uWechatId);
            log.info("建群用户: {}",gson.toJson(accountWechatIds));
            Integer currentNum=qrcodeReplyBo.getCurrentNumber();
            // Name patterns are read as prefix, starting number and suffix at indexes 0, 1 and 2.
            // Index 1 must parse as an integer, or parseInt throws NumberFormatException.
            Integer settingNum = Integer.parseInt(qrcodeReplyBo.getNamePartterns().get(1));
            // The counter never drops below the configured start. With a start of 5, a current
            // value of 3 becomes 5 and a current value of 7 becomes 8, giving names such as G5 or
            // G8 for prefix G and an empty suffix.
            if(currentNum<settingNum){
                currentNum=settingNum;
            }else{
                currentNum=currentNum+1;
            }
            String groupName = String.format("%s%d%s", qrcodeReplyBo.getNamePartterns().get(0), currentNum, qrcodeReplyBo.getNamePartterns().get(2));

            // The key joins the name, category and number with ###, for example G8###12###8 for
            // name G8 in category 12. An entry under that key in the autoBuildGroupName hash means
            // a build for that name is already under way.
            String key=String.format("%s###%d###%d",groupName,categoryId,currentNum);
            if(redisClient.getMapValue("autoBuildGroupName", key) !=null){
                log.info("建群中");
            }else{
                if (CollectionUtils.isNotEmpty(qrcodeReplyBo.getAdminWechatIdList())) {
                    // When admin ids are configured, they replace the list that held the single
                    // account user id.
                    accountWechatIds =(qrcodeReplyBo.getAdminWechatIdList());
                }
            }
        }
    }

    /**
     * 为群类别选择当前可用的群
     * @param categoryId 群类别ID
     * @param appId 公众号appId
     * @return 群ID，没有可用群时为null
     */
    public String selectGroupQrCode(int categoryId,String appId){
        log.info("获得所有群组数据, categoryId: {}",categoryId);
        // All selection and flag updates happen in getGroupInfo; this method returns its result
        // unchanged, null included.
        String groupId = getGroupInfo(categoryId);
        if(groupId==null){
            return null;
        }
        return groupId;
    }

}
