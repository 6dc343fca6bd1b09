/*
 * Manages fans tasks and the user reviews that run against them. Each task ties an authorized
 * official account (an app id) to two reply strategies: a group strategy with ordered reply
 * contents, and an access strategy whose single QR-code reply carries the checked category id.
 * Create and update save both strategies first, then the task row that stores their generated ids;
 * update replaces both strategies. The review methods load tasks by the chatroom's category and
 * write check records per user and task. On a pass they call checkOkAndSend, which picks a group
 * QR code, stores the openid-to-group mapping and pushes a text and an image message. Listing and
 * detail methods build display objects from tasks, categories, authorized accounts and friend
 * info.
 */
package com.ixtavan.umgzh.dal.service.impl;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoFansTaskBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoFansTaskListBo;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoMaterialBo;
import com.ixtavan.umgzh.dal.bo.GroupReplyContentBo;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoReplyContentType;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoReplyStrategyType;
import com.ixtavan.umgzh.dal.constant.GongzhonghaoStrategyPermissionType;
import com.ixtavan.umgzh.dal.dao.AccountDao;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.CategoryDao;
import com.ixtavan.umgzh.dal.dao.ChatroomDao;
import com.ixtavan.umgzh.dal.dao.ChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoAccountDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoFansTaskDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoFansUserCheckInfoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoOpenidGroupDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoReplyContentDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoStrategyDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUserDao;
import com.ixtavan.umgzh.dal.dao.GroupFansTaskDao;
import com.ixtavan.umgzh.dal.dao.GroupGongzhonghaoUserConnDao;
import com.ixtavan.umgzh.dal.dao.GroupReplyContentDao;
import com.ixtavan.umgzh.dal.dao.GroupStrategyCategoryConnDao;
import com.ixtavan.umgzh.dal.dao.GroupStrategyDao;
import com.ixtavan.umgzh.dal.def.GroupStrategyReplyType;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoAsyncTaskManager;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoGroupManager;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoStrategyManager;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.CategoryPo;
import com.ixtavan.umgzh.dal.po.ChatroomPo;
import com.ixtavan.umgzh.dal.po.ChatroomQrCodePo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoChatroomQrCodePo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoFansTaskPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoFansUserCheckInfoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoOpenidGroupPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoStrategyPo;
import com.ixtavan.umgzh.dal.po.GroupFansTaskPo;
import com.ixtavan.umgzh.dal.po.GroupReplyContentPo;
import com.ixtavan.umgzh.dal.po.GroupStrategyCategoryConnPo;
import com.ixtavan.umgzh.dal.po.GroupStrategyPo;
import com.ixtavan.umgzh.dal.processor.ShenheMsgProcessor;
import com.ixtavan.umgzh.dal.processor.impl.GongzhonghaoTextMessageProcessor;
import com.ixtavan.umgzh.dal.request.AddGongzhonghaoFansTaskRequest;
import com.ixtavan.umgzh.dal.request.GetGongzhonghaoFansTaskListRequest;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.GongzhonghaoFansTaskService;
import com.ixtavan.umgzh.dal.service.QrService;
import com.ixtavan.umgzh.dal.service.WechatClientService;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("gongzhonghaoFansTaskService")
public class GongzhonghaoFansTaskServiceImpl extends AdDaoSupport implements GongzhonghaoFansTaskService {

	private static final Logger log = LoggerFactory.getLogger(GongzhonghaoFansTaskServiceImpl.class);
    /**
     * One shared Gson instance serves every call on this bean; here it only renders objects into
     * log lines.
     */
    private static Gson gson = new Gson();

	@Resource(name = "gongzhonghaoFansTaskDao")
	private GongzhonghaoFansTaskDao gongzhonghaoFansTaskDao;
	@Resource(name = "gongzhonghaoStrategyDao")
    private GongzhonghaoStrategyDao gongzhonghaoStrategyDao;
	@Resource(name = "gongzhonghaoReplyContentDao")
    private GongzhonghaoReplyContentDao gongzhonghaoReplyContentDao;
	@Resource
	private GroupReplyContentDao groupReplyContentDao;
    @Resource
    private GroupStrategyDao groupStrategyDao;
    @Resource
    private GroupStrategyCategoryConnDao groupStrategyCategoryConnDao;
    @Resource
    private GongzhonghaoChatroomQrCodeDao gongzhonghaoChatroomQrCodeDao;
    @Resource
    private ChatroomQrCodeDao chatroomQrCodeDao;
    @Resource(name = "gongzhonghaoTextMessageProcessor")
    private GongzhonghaoTextMessageProcessor gongzhonghaoTextMessageProcessor;
    @Resource
    private GongzhonghaoUserDao gongzhonghaoUserDao;
    @Resource
    private GroupGongzhonghaoUserConnDao groupGongzhonghaoUserConnDao;
    @Resource
    private GongzhonghaoStrategyManager gongzhonghaoStrategyManager;
    @Resource
    private AuthorizationBizService authorizationBizService;
	@Resource
	private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;
    @Resource
    private CategoryDao categoryDao;
    @Resource
	private ChatroomDao chatroomDao;
    @Resource
	private AccountDao accountDao;
    @Resource
    private WechatClientService wechatClientService;
    @Resource(name = "gongzhonghaoWechatUtil")
    private GongzhonghaoWechatUtil gongzhonghaoWechatUtil;
	@Resource
	private GongzhonghaoGroupManager gongzhonghaoGroupManager;
	@Resource
	private GongzhonghaoOpenidGroupDao gongzhonghaoOpenidGroupDao;
	@Resource
	private QrService qrService;
	@Resource
	private GongzhonghaoAsyncTaskManager gongzhonghaoAsyncTaskManager;
	@Resource
    private GongzhonghaoAccountDao gongzhonghaoAccountDao;
	@Resource
    private GongzhonghaoFansUserCheckInfoDao gongzhonghaoFansUserCheckInfoDao;
    @Resource
    private GroupFansTaskDao groupFansTaskDao;
    
    /**
     * Passes the app id straight to the DAO without filtering or conversion.
     */
    @Override
    public List<GongzhonghaoFansTaskPo> getFansTasksByAppid(String appId) {
        return gongzhonghaoFansTaskDao.getFansTaskByAppId(appId);
    }

    /**
     * Builds one page of list rows for an account. It returns null, not an empty list, when the
     * account has no bound official account or the DAO yields null. The total count is written
     * into the request's page object before that null check, so the caller's page still carries
     * it. Each row costs a category lookup, a wechat id lookup and a friend-info call.
     */
    @Override
    public List<GongzhonghaoFansTaskListBo> getFansTasksByAccountId(GetGongzhonghaoFansTaskListRequest request) {
        // 1.得到所有公众号
        Integer accountId = request.getAccountId();
        Integer status = request.getStatus();
        List<AuthorizedGongzhonghaoPo> gongzhonghaoPoList = authorizationBizService.findBindGongzhonghaoList(accountId);
    	log.info("gognzhonghaoist: {}", gson.toJson(gongzhonghaoPoList));
        if(gongzhonghaoPoList == null || gongzhonghaoPoList.size() == 0){
        	return null;
        }
        // Maps app id to nickname so each row can show its account name. If two bound accounts
        // share an app id, the later nickname wins. A task whose app id is not among the bound
        // accounts gets a null name.
        Map<String, String> gongzhonghaoMap = new HashMap<String, String>();
        for (AuthorizedGongzhonghaoPo po : gongzhonghaoPoList) {
            gongzhonghaoMap.put(po.getAppId(), po.getNickName());
        }
        log.info("gongzhongMap: {}", gson.toJson(gongzhonghaoMap));
        // 2.查询用户任务
        List<GongzhonghaoFansTaskPo> taskPos = gongzhonghaoFansTaskDao.getFansTaskByAccountId(accountId, status, request.getPageDto());
        // Uses the same account and status filter as the page query, so the count matches the rows
        // being paged.
        Integer count = gongzhonghaoFansTaskDao.getFansCountByAccountId(accountId, status);
        request.getPageDto().setCount(count);
        if (taskPos == null) {
            return null;
        }
        List<GongzhonghaoFansTaskListBo> taskListBos = new ArrayList<GongzhonghaoFansTaskListBo>();
        // 3.整理数据
        for (GongzhonghaoFansTaskPo taskPo : taskPos) {
        	GongzhonghaoFansTaskListBo taskListBo = new GongzhonghaoFansTaskListBo();
        	taskListBo.setId(taskPo.getId());
        	taskListBo.setTopic(taskPo.getTopic());
        	// Stored time is in seconds. The cast to long happens before the multiply, so 3000000
        	// becomes 3000000000 milliseconds instead of wrapping past the int maximum of
        	// 2147483647.
        	taskListBo.setCreateTime((long)taskPo.getCreateTime() * 1000);
        	// A missing checked category shows as an empty type rather than dropping the row.
        	CategoryPo categoryPo = categoryDao.getCategoryPoById(taskPo.getCheckedCategoryId());
        	if(categoryPo != null){
        		taskListBo.setType(categoryPo.getName());
        	}else{
        		taskListBo.setType("");
        	}
        	// The creator nickname is reached through the task's openid, then the account's wechat
        	// id, then friend info.
        	String wechatId = gongzhonghaoAccountDao.getWechatId(accountId, taskPo.getOpenId());
        	// Any exception in this lookup chain, including a null friend, is caught and the
        	// creator is left empty, so one bad row does not abort the whole list.
        	try{
        		taskListBo.setCreateUser(wechatClientService.getWechatFriendByWechatId(wechatId).getNickname());
        	}catch(Exception ex){
        		log.info("获得用户信息失败");
        		taskListBo.setCreateUser("");
        	}
        	taskListBo.setCheckType(transferCheckType(taskPo.getCheckType()));
        	taskListBo.setGongzhonghaoName(gongzhonghaoMap.get(taskPo.getAppId()));
        	taskListBo.setImageName(taskPo.getImageName());
        	taskListBo.setImage(taskPo.getImageUrl());
        	taskListBo.setIsStop(taskPo.getIsStop());
        	taskListBos.add(taskListBo);
        }
        return taskListBos;
    }
    
    /**
     * Maps check type codes to labels: 1 is manual, 2 is automatic and 3 is both. Any other value
     * yields an empty string.
     */
    private String transferCheckType(Integer type) {
        if (type == 1) {
            return "手动审核";
        } else if (type == 2) {
            return "自动审核";
        } else if (type == 3) {
            return "手动审核、自动审核";
        }
        return "";
    }
    
    /**
     * Pairs every category id with the same strategy id, one connection object per entry, in input
     * order. An empty list yields an empty result, and duplicate ids yield duplicate objects.
     */
    private List<GroupStrategyCategoryConnPo> buildGroupStrategyCategoryConnPos(List<Integer> categoryIds,
                                                                                Integer strategyId) {
        List<GroupStrategyCategoryConnPo> groupStrategyCategoryConnPos = new ArrayList<GroupStrategyCategoryConnPo>();
        for (Integer categoryId : categoryIds) {
            GroupStrategyCategoryConnPo groupStrategyCategoryConnPo = new GroupStrategyCategoryConnPo();
            groupStrategyCategoryConnPo.setCategoryId(categoryId);
            groupStrategyCategoryConnPo.setStrategyId(strategyId);
            groupStrategyCategoryConnPos.add(groupStrategyCategoryConnPo);
        }
        return groupStrategyCategoryConnPos;
    }
    
    /**
     * Copies content, type and order from the BO and stamps the given strategy id. The caller must
     * set the order beforehand.
     */
    private GroupReplyContentPo buildGroupReplyContentPo(GroupReplyContentBo groupReplyContentBo, int strategyId) {
        GroupReplyContentPo groupReplyContentPo = new GroupReplyContentPo();
        groupReplyContentPo.setContent(groupReplyContentBo.getContent());
        groupReplyContentPo.setContentType(groupReplyContentBo.getContentType());
        groupReplyContentPo.setContentOrder(groupReplyContentBo.getContentOrder());
        groupReplyContentPo.setStrategyId(strategyId);
        return groupReplyContentPo;
    }

    /**
     * A request carrying an id is treated as an edit and handed to updateNewTask. Otherwise three
     * records are written in order: the group strategy, then the access strategy, then the task
     * that stores both generated ids. The strategies must be saved first because the task needs
     * their ids.
     */
    @Override
    public boolean addNewTask(AddGongzhonghaoFansTaskRequest request) {
    	
    	if(request.getId() != null){
    		return updateNewTask(request);
    	}else{
	    	//建立社群策略
	        GroupStrategyPo groupStrategyPo = new GroupStrategyPo();
	        // The group strategy uses the review reply type, trigger type 2 and an empty keyword,
	        // and it is created stopped.
	        groupStrategyPo.setReplyType(GroupStrategyReplyType.SHENHE);
	        groupStrategyPo.setTriggerType(2);
	        groupStrategyPo.setIsStop(true);
	        groupStrategyPo.setGapTime(request.getGapTime());
	        groupStrategyPo.setMaxCount(request.getMaxCount());
	        groupStrategyPo.setKeyword("");
	        int groupStrategyId = groupStrategyDao.save(groupStrategyPo);
	        // Reply contents are ordered by list position, so the second item gets order 1. The
	        // index is also written back into the request's own BO.
	        for (int i = 0; i < request.getGroupReplyContent().size(); i++) {
	        	GroupReplyContentBo groupReplyContentBo = request.getGroupReplyContent().get(i);
	        	groupReplyContentBo.setContentOrder(i);
	        	GroupReplyContentPo groupReplyContentPo = buildGroupReplyContentPo(groupReplyContentBo, groupStrategyId);
	        	groupReplyContentDao.save(groupReplyContentPo);
	        }
	        
	        
	        //建立社群审核通过策略
	        log.info("添加社群审核通过策略");
            // The access strategy gets exactly one QR-code reply whose content is the checked
            // category id as text, with order 1. For example, category 12 is stored as "12". The
            // checked category id must be non-null because toString is called on it.
            Integer checkedCategoryId = request.getCheckedCategoryId();
            GongzhonghaoStrategyPo strategyPo = new GongzhonghaoStrategyPo();
            strategyPo.setIsStop(0);
            strategyPo.setPermission(GongzhonghaoStrategyPermissionType.ALL);
            strategyPo.setReplyType(GongzhonghaoReplyStrategyType.ACCESS);
            strategyPo.setAppId(request.getAppId());
            Integer strategyId = gongzhonghaoStrategyDao.save(strategyPo);
            GongzhonghaoReplyContentPo contentPo = new GongzhonghaoReplyContentPo();
            contentPo.setContent(checkedCategoryId.toString());
            contentPo.setContentType(GongzhonghaoReplyContentType.QRCODE);
            contentPo.setStrategyId(strategyId);
            contentPo.setContentOrder(1);
            gongzhonghaoReplyContentDao.save(contentPo);
            
            GongzhonghaoFansTaskPo taskPo = new GongzhonghaoFansTaskPo();
            taskPo.setTopic(request.getTopic());
            taskPo.setAppId(request.getAppId());
            taskPo.setCheckType(request.getCheckType());
            taskPo.setImageUrl(request.getImage());
            taskPo.setImageName(request.getImageName());
            taskPo.setMedisId(request.getMediaId());
            taskPo.setGroupStrategyId(groupStrategyId);
            taskPo.setGongzhonghaoStrategyId(strategyId);
            taskPo.setCheckedCategoryId(request.getCheckedCategoryId());
            taskPo.setCheckCategoryId(request.getCheckCategoryId());
            taskPo.setAccountId(request.getAccountId());
            taskPo.setOpenId(request.getOpenId());
            // New tasks start active, with isStop set to 0.
            taskPo.setIsStop(0);
            
            // Only a null from save counts as failure; any returned value, including zero, reports
            // success.
            if(null == gongzhonghaoFansTaskDao.save(taskPo)){
            	return false;
            }
            return true;
    	}
    }

    /**
     * Edits a task by replacing its strategies. The existing task is read first because its stored
     * strategy ids are needed to delete the old strategies, so a task with this id must exist.
     * Each old strategy is deleted and a fresh one is saved under a new id. The task row is then
     * updated to point at the new ids.
     */
    @Override
    public boolean updateNewTask(AddGongzhonghaoFansTaskRequest request) {
    	
    	GongzhonghaoFansTaskPo fansTaskPo = gongzhonghaoFansTaskDao.getFansTaskById(request.getId());
    	groupStrategyDao.deleteById(fansTaskPo.getGroupStrategyId());
    	//准备建立社群策略
        GroupStrategyPo groupStrategyPo = new GroupStrategyPo();
        groupStrategyPo.setReplyType(GroupStrategyReplyType.SHENHE);
        groupStrategyPo.setTriggerType(2);
        groupStrategyPo.setIsStop(true);
        groupStrategyPo.setGapTime(request.getGapTime());
        groupStrategyPo.setMaxCount(request.getMaxCount());
        groupStrategyPo.setKeyword("");
        int groupStrategyId = groupStrategyDao.save(groupStrategyPo);
        // Contents are numbered from 0 by list position, exactly as on create.
        for (int i = 0; i < request.getGroupReplyContent().size(); i++) {
        	GroupReplyContentBo groupReplyContentBo = request.getGroupReplyContent().get(i);
            groupReplyContentBo.setContentOrder(i);
            GroupReplyContentPo groupReplyContentPo = buildGroupReplyContentPo(groupReplyContentBo, groupStrategyId);
            groupReplyContentDao.save(groupReplyContentPo);
        }
    	
    	// The old access strategy is removed only after the new group strategy exists. Its
    	// replacement is built the same way as on create.
    	gongzhonghaoStrategyDao.delete(fansTaskPo.getGongzhonghaoStrategyId());
    	//准备建立社群审核通过策略
        log.info("添加社群审核通过策略");
        Integer checkedCategoryId = request.getCheckedCategoryId();
        GongzhonghaoStrategyPo strategyPo = new GongzhonghaoStrategyPo();
        strategyPo.setIsStop(0);
        strategyPo.setPermission(GongzhonghaoStrategyPermissionType.ALL);
        strategyPo.setReplyType(GongzhonghaoReplyStrategyType.ACCESS);
        strategyPo.setAppId(request.getAppId());
        Integer strategyId = gongzhonghaoStrategyDao.save(strategyPo);
        GongzhonghaoReplyContentPo contentPo = new GongzhonghaoReplyContentPo();
        contentPo.setContent(checkedCategoryId.toString());
        contentPo.setContentType(GongzhonghaoReplyContentType.QRCODE);
        contentPo.setStrategyId(strategyId);
        contentPo.setContentOrder(1);
        gongzhonghaoReplyContentDao.save(contentPo);
        
        GongzhonghaoFansTaskPo taskPo = new GongzhonghaoFansTaskPo();
        taskPo.setTopic(request.getTopic());
        taskPo.setAppId(request.getAppId());
        taskPo.setCheckType(request.getCheckType());
        taskPo.setImageUrl(request.getImage());
        taskPo.setImageName(request.getImageName());
        taskPo.setMedisId(request.getMediaId());
        taskPo.setGroupStrategyId(groupStrategyId);
        taskPo.setGongzhonghaoStrategyId(strategyId);
        taskPo.setCheckedCategoryId(request.getCheckedCategoryId());
        taskPo.setCheckCategoryId(request.getCheckCategoryId());
        taskPo.setAccountId(request.getAccountId());
        taskPo.setOpenId(request.getOpenId());
        taskPo.setIsStop(0);
        // Setting the request id makes update overwrite the existing row. The task is switched
        // back to active whatever its previous stop state was.
        taskPo.setId(request.getId());
        
        // As on create, only a null result counts as failure.
        if(null == gongzhonghaoFansTaskDao.update(taskPo)){
        	return false;
        }
        return true;
    	
    }

    /**
     * Reports success whenever the DAO returns non-null, so a returned 0 still yields true.
     */
    @Override
    public boolean updateTaskStatus(Integer id, Integer isStop) {
        
        Integer result = gongzhonghaoFansTaskDao.updateStatus(id, isStop);
        if(null == result){
        	return false;
        }
        
        return true;
    }

    /**
     * Returns null when no task has this id. gongzhonghaoId is filled with the authorized
     * account's nickname and is left unset when that account record is missing. Gap time, max
     * count and reply contents come from the task's group strategy, which must exist.
     */
    @Override
    public GongzhonghaoFansTaskBo getFansTasksById(Integer id) {
        GongzhonghaoFansTaskPo taskPo = gongzhonghaoFansTaskDao.getFansTaskById(id);
        if(taskPo == null){
        	return null;
        }
        //整理数据
        GongzhonghaoFansTaskBo taskBo = new GongzhonghaoFansTaskBo();
        taskBo.setId(taskPo.getId());
        taskBo.setTopic(taskPo.getTopic());
        AuthorizedGongzhonghaoPo gongzhonghaoPo = authorizedGongzhonghaoDao.getInfoByAppid(taskPo.getAppId());
        if(gongzhonghaoPo != null){
        	taskBo.setGongzhonghaoId(gongzhonghaoPo.getNickName());
        }
        taskBo.setCheckType(taskPo.getCheckType());
        taskBo.setImage(taskPo.getImageUrl());
        taskBo.setImageName(taskPo.getImageName());
        taskBo.setCheckCategoryId(taskPo.getCheckCategoryId());
        taskBo.setCheckedCategoryId(taskPo.getCheckedCategoryId());
        taskBo.setAppId(taskPo.getAppId());
        GroupStrategyPo groupStrategyPo = groupStrategyDao.getGroupStrategyPoById(taskPo.getGroupStrategyId());
        taskBo.setGapTime(groupStrategyPo.getGapTime());
        taskBo.setMaxCount(groupStrategyPo.getMaxCount());
        List<GroupReplyContentPo> contentPoList = groupReplyContentDao.getGroupReplyContentPos(taskPo.getGroupStrategyId());
        taskBo.setGroupReplyContent(contentPoList);
        return taskBo;
    }
    
    /**
     * Reviews each user against every review task of the chatroom's category and saves one check
     * record per user and task. Record types are 1 for a manual pass, 0 for an image review and 2
     * when no openId exists under the task's account. Returns null when no task matches, when
     * every user is an error user, or when nothing passed.
     */
    @Override
    public Integer shenheMessage(List<String> wechatIds, String groupId, String verifyImage, Boolean bChecked){
    	log.info("shenheMessage: wechatIds:{}, groupId: {}, verifyImage:{}, bChecked:{}", gson.toJson(wechatIds), groupId, verifyImage, bChecked);
    	Map<String, WeChatFriend> response = wechatClientService.queryFriendInfos(wechatIds);
    	ChatroomPo chatroomPo = chatroomDao.getChatroomPoByGroupId(groupId);
    	// The chatroom must exist; tasks are chosen by its category, not by the group id itself.
    	List<GongzhonghaoFansTaskPo> fansTaskPoList = gongzhonghaoFansTaskDao.getShenheFansTasks(chatroomPo.getCategoryId());
    	if(fansTaskPoList == null||fansTaskPoList.size()==0){
    		return null;
    	}
    	log.info("fansTaskPoList: {}",gson.toJson(fansTaskPoList));
    	int flag = 0;
    	// The result defaults to the first task's group strategy; passes below may replace it.
    	Integer groupStrategyId = fansTaskPoList.get(0).getGroupStrategyId();
    	// A manual pass puts flag at 1 up front, so the result is non-null unless every user is an
    	// error user.
    	if (bChecked) {
        	flag++;
        }
    	int errorUserNum = 0;
    	for(int i = 0; i < wechatIds.size(); i++){
    		String wechatId = wechatIds.get(i);
    		// May be null when friend info was not returned. The log lines guard against this, and
    		// the processor receives it as is.
    		WeChatFriend wechatFriend = response.get(wechatId);
    		int errorTaskNum = 0;
    		for (GongzhonghaoFansTaskPo taskPo : fansTaskPoList) {
    			// One new record per wechatId and task.
    			GongzhonghaoFansUserCheckInfoPo fansUserCheckInfoPo = new GongzhonghaoFansUserCheckInfoPo();
    			fansUserCheckInfoPo.setGroupId(groupId);
    			fansUserCheckInfoPo.setWechatId(wechatId);
    			Integer taskId = taskPo.getId();
    			// A task that has a group fans task row is reviewed without the gongzhonghao: one
    			// check record is saved and, when passed, its group strategy id is kept. When
    			// bChecked is false and the task's check type is 1, nothing passes.
    			GroupFansTaskPo groupFansTaskPo = groupFansTaskDao.getInfoByTaskId(taskId);
                if(groupFansTaskPo != null){
                	if (bChecked) {
                        fansUserCheckInfoPo.setType(1);
                        fansUserCheckInfoPo.setStatus(true);
                        flag++;
                	}else{
                        String imgUrl = taskPo.getImageUrl();
                        fansUserCheckInfoPo.setImg(verifyImage);
                		fansUserCheckInfoPo.setType(0);
                		// Only check types 2 and 3 compare the uploaded verify image with the
                		// task's reference image.
                		if (taskPo.getCheckType() > 1) {
                            Boolean picChecked = ShenheMsgProcessor.checkImage(imgUrl, verifyImage);
                            fansUserCheckInfoPo.setStatus(picChecked);
                            log.info("图片审核：{}, {}", wechatFriend == null ? null : wechatFriend.getNickname(), picChecked);
                            if (picChecked) {
                            	flag++;
                            }
                		}
                	}
                	log.info("fansUserCheckInfoPo: {}, {}", gson.toJson(fansUserCheckInfoPo), flag);
                	gongzhonghaoFansUserCheckInfoDao.save(fansUserCheckInfoPo);
                	// flag accumulates over all users and tasks. Once bChecked is set or any
                	// earlier pass happened, every later group fans task overwrites the result
                	// with its own group strategy id, even when its own check did not pass.
                	if(flag > 0){
                		log.info("getGroupStrategyId: {}", taskPo.getGroupStrategyId());
                		groupStrategyId = taskPo.getGroupStrategyId();
                	}
                	// Group fans tasks skip openId resolution, and no QR code is sent for them.
                	continue;
                }
                
                String appId = taskPo.getAppId();
                // Resolves the user's openId under this task's app id for the group. A blank value
                // means that account cannot reach the user.
                String openId = gongzhonghaoTextMessageProcessor.processWechatUser(wechatFriend, groupId, appId);
                if (StringUtils.isBlank(openId)) {
                    log.info("用户：{}, 昵称：{}, 不在推送给用户的群{}中，可能不是正常途径进群", wechatId, wechatFriend == null ? null : wechatFriend.getNickname(), groupId);
                    fansUserCheckInfoPo.setType(2);
                    fansUserCheckInfoPo.setStatus(false);
                    if (StringUtils.isNotBlank(verifyImage)) {
                        fansUserCheckInfoPo.setImg(verifyImage);
                    } 
                    gongzhonghaoFansUserCheckInfoDao.save(fansUserCheckInfoPo);
                    // A user counts as an error user once every task yields a blank openId for him.
                    errorTaskNum++;
                    continue;
                }
                log.info("openId: {}", openId);
                // On a manual pass the record is saved as passed before the QR code goes out.
                // groupStrategyId is left unchanged here, so a manual pass alone returns the first
                // task's id.
                if (bChecked) {
                    fansUserCheckInfoPo.setType(1);
                    fansUserCheckInfoPo.setStatus(true);
                    gongzhonghaoFansUserCheckInfoDao.save(fansUserCheckInfoPo);
                    checkOkAndSend(appId, openId, taskPo.getCheckedCategoryId());
                    flag++;
                    continue;
                }
                String imgUrl = taskPo.getImageUrl();
                fansUserCheckInfoPo.setImg(verifyImage);
                fansUserCheckInfoPo.setType(0);
                // With check type 1 and no manual pass, the status stays unset and no QR code is
                // sent.
                if (taskPo.getCheckType() > 1) {
                    Boolean picChecked = ShenheMsgProcessor.checkImage(imgUrl, verifyImage);
                    fansUserCheckInfoPo.setStatus(picChecked);
                    log.info("图片审核：{}, openID: {}", picChecked, openId);
                    if (picChecked) {
                        flag++;
                        groupStrategyId = taskPo.getGroupStrategyId();
                        checkOkAndSend(appId, openId, taskPo.getCheckedCategoryId());
                    }
                }
                gongzhonghaoFansUserCheckInfoDao.save(fansUserCheckInfoPo);
			}
    		// Only blank-openId tasks add to errorTaskNum. For example, a user with one
    		// blank-openId task and one group fans task reaches 1 of 2 and is not an error user.
    		if (errorTaskNum == fansTaskPoList.size()) {
    			errorUserNum++;
    		}
    	}
    	// With an empty wechatIds list both counts are 0, so the method returns null here.
    	if(errorUserNum == wechatIds.size()){
    		log.info("所有用户都不是公众号进群的");
    		return null;
    	}
    	// The group strategy id of the last task that passed is returned; the first task's when
    	// only the manual pass counted.
    	if(flag > 0){
    		return groupStrategyId;
    	}
    	return null;
    }

    /**
     * Applies a follow-up decision to the existing check record identified by auditTaskId. A
     * rejection marks that record type 5 with status false and returns null. An approval resolves
     * the user's openId for each task and sends a QR code for every task that has one. The same
     * record is updated for every task.
     */
    @Override
    public Integer recheckMessage(String wechatId, Integer auditTaskId, String groupId, Boolean bChecked){
    	log.info("recheckMessage: wechatId:{}, groupId: {}, bChecked:{}", wechatId, groupId, bChecked);

    	if(!bChecked){
    		GongzhonghaoFansUserCheckInfoPo fansUserCheckInfoPo = gongzhonghaoFansUserCheckInfoDao.getById(auditTaskId);
    		fansUserCheckInfoPo.setType(5);
    		fansUserCheckInfoPo.setStatus(false);
    		log.info("update, fansUserCheckInfoPo:{}", fansUserCheckInfoPo);
    		Integer ret = gongzhonghaoFansUserCheckInfoDao.update(fansUserCheckInfoPo);
    		log.info("update, ret:{}", ret);
    		return null;
    	}

    	//查询用户
    	List<String> wechatIds = new ArrayList<String>();
    	wechatIds.add(wechatId);
    	// Friend info is fetched through the batch call with a one-element list.
    	Map<String, WeChatFriend> response = wechatClientService.queryFriendInfos(wechatIds);


    	ChatroomPo chatroomPo = chatroomDao.getChatroomPoByGroupId(groupId);
    	List<GongzhonghaoFansTaskPo> fansTaskPoList = gongzhonghaoFansTaskDao.getShenheFansTasks(chatroomPo.getCategoryId());
    	if(fansTaskPoList == null||fansTaskPoList.size()==0){
    		return null;
    	}
    	log.info("fansTaskPoList: {}",gson.toJson(fansTaskPoList));
    	int flag = 0;
    	// Past the early return bChecked is always true, so flag is at least 1. The result is
    	// therefore the first task's group strategy id whenever tasks exist.
    	if (bChecked) {
        	flag++;
        }
    	WeChatFriend wechatFriend = response.get(wechatId);
    	// The record must exist. It is loaded once and overwritten on each task, so the last task
    	// decides its final status. For example, with task A resolving an openId and task B not,
    	// A's QR code is sent but the record ends with status false.
    	GongzhonghaoFansUserCheckInfoPo fansUserCheckInfoPo = gongzhonghaoFansUserCheckInfoDao.getById(auditTaskId);

    	for (GongzhonghaoFansTaskPo taskPo : fansTaskPoList) {
    		String appId = taskPo.getAppId();
    		String openId = gongzhonghaoTextMessageProcessor.processWechatUser(wechatFriend, groupId, appId);
    		if (StringUtils.isBlank(openId)) {
    			log.info("用户：{}, 昵称：{}, 不在推送给用户的群{}中，可能不是正常途径进群", wechatId, wechatFriend == null ? null : wechatFriend.getNickname(), groupId);
    			fansUserCheckInfoPo.setType(5);
    			fansUserCheckInfoPo.setStatus(false);
    			gongzhonghaoFansUserCheckInfoDao.update(fansUserCheckInfoPo);
    			continue;
    		}
    		log.info("openId: {}", openId);

    		if (bChecked) {
    			fansUserCheckInfoPo.setType(5);
    			fansUserCheckInfoPo.setStatus(true);
    			gongzhonghaoFansUserCheckInfoDao.update(fansUserCheckInfoPo);
    			checkOkAndSend(appId, openId, taskPo.getCheckedCategoryId());
    			flag++;
    		}
    	}
    	if(flag > 0){
      		return fansTaskPoList.get(0).getGroupStrategyId();
    	}
    	return null;
    }
    
    /**
     * Stops silently when the category is missing or its account id equals 48. Otherwise it picks
     * a group QR code for the category and app. When one is found, the openid-to-group mapping is
     * saved first, then the QR material is looked up. Messages go out only when that material has
     * a non-blank media id, so a mapping can be stored without any message being sent.
     */
    private void checkOkAndSend(String appId, String openId, Integer categoryId) {
    	CategoryPo categoryPo = categoryDao.getCategoryPoById(categoryId);
    	if(categoryPo == null){
    		return;
    	}
    	if(categoryPo.getAccountId() == 48){
    		return;
    	}
    	String groupId = gongzhonghaoGroupManager.selectGroupQrCode(categoryId, appId);
    	log.info("checkOkAndSend: {}", groupId);
    	if(groupId != null){
    		GongzhonghaoOpenidGroupPo openidGroupPo = new GongzhonghaoOpenidGroupPo();
            openidGroupPo.setAppId(appId);
            openidGroupPo.setOpenId(openId);
            openidGroupPo.setGroupId(groupId);
            openidGroupPo.setCategoryId(categoryId);
            gongzhonghaoOpenidGroupDao.save(openidGroupPo);
            log.info("openIdGroupPo: {}", gson.toJson(openidGroupPo));

	        GongzhonghaoMaterialBo materialBo = gongzhonghaoStrategyManager.getQrCodePo(groupId, appId, categoryId);
            if (materialBo != null && !StringUtils.isBlank(materialBo.getMediaId())) {
                // The text prompt is sent before the image so it precedes the QR code in the
                // user's chat.
                gongzhonghaoWechatUtil.sendCustomerService(appId, openId, 1, "审核通过，请点击下面二维码进群！！！", null, false);
                gongzhonghaoWechatUtil.sendCustomerService(appId, openId, 2, materialBo.getMediaId(), materialBo.getImgUrl(), true);
            }
    	}
    }

	/**
	 * Stores the new QR code URL for the group and keeps the old record's name, or null when no
	 * record existed. It then asks the QR service to rebuild the group's QR code for every
	 * official account linked to the group.
	 */
	@Override
	public void dealModifyQrcode(String groupId, Integer categoryId, String qrcodeUrl, Integer type) {
		ChatroomQrCodePo oldQrCodePo = chatroomQrCodeDao.getQrCodePoByGroupId(groupId);
		ChatroomQrCodePo qrCodePo = new ChatroomQrCodePo();
		qrCodePo.setGroupId(groupId);
		qrCodePo.setUrl(qrcodeUrl);
		qrCodePo.setName(oldQrCodePo == null ? null : oldQrCodePo.getName());
		chatroomQrCodeDao.saveOrUpdate(qrCodePo);
		List<GongzhonghaoChatroomQrCodePo> mediaPos = gongzhonghaoChatroomQrCodeDao.findChatroomByGroupid(groupId);
		// The null check in the loop condition makes a null list behave like an empty one.
		for (int i = 0; mediaPos != null && i < mediaPos.size(); i++) {
			qrService.saveQrCodeByGroupId(groupId, mediaPos.get(i).getAppId());
		}
	}
	
	/**
	 * True only when a chatroom record exists for the group and at least one review task is found
	 * for its category.
	 */
	@Override
	public boolean isShenHeChatroom(int accountId, String groupId, int type){
		log.info("isShenHeChatroom: groupId: {}, type:{}", groupId, type);
        ChatroomPo chatroomPo = chatroomDao.getChatroomPoByGroupId(groupId);
        log.info("chatroomPo: {}",gson.toJson(chatroomPo));
        if(chatroomPo != null){
            List<GongzhonghaoFansTaskPo> fansTaskPos = gongzhonghaoFansTaskDao.getShenheFansTasks(chatroomPo.getCategoryId());
            log.info("fansTaskPos: {}", gson.toJson(fansTaskPos));
            if(CollectionUtils.isNotEmpty(fansTaskPos)){
                return true;
            }
        }
        log.info("isShenHeChatroom: false");
        return false;
    }


}
