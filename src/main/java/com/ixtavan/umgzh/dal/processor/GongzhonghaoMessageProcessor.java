/*
 * Handles an incoming account message in a fixed order. Text and image messages are saved first. A
 * text that matches an invite-card keyword generates a card and ends handling there. Otherwise the
 * sender's user info is fetched and saved; for invite-card accounts, follow and scan events also
 * try to link the sender to an inviter, and processNonMememberMessage runs only when no link was
 * made. processWechatUser and processGongzhonghaoUser link an openid to a group member's wechat
 * id, the first by a DAO nickname match and the second through Redis hash lookups. Subclasses
 * supply the two abstract handlers.
 */
package com.ixtavan.umgzh.dal.processor;

import com.ixtavan.storm.lib.model.WeChatFriend;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.ChatroomDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteCardMediaDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteUserConnDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMsgDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoOpenidGroupDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUserDao;
import com.ixtavan.umgzh.dal.dao.GroupGongzhonghaoUserConnDao;
import com.ixtavan.umgzh.dal.def.GongzhonghaoMsgType;
import com.ixtavan.umgzh.dal.manager.GongzhonghaoStrategyManager;
import com.ixtavan.umgzh.dal.po.ChatroomPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardTaskPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoOpenidGroupPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;
import com.ixtavan.umgzh.dal.po.GroupGongzhonghaoUserConnPo;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;
import com.ixtavan.umgzh.dal.service.AuthorizationBizService;
import com.ixtavan.umgzh.dal.service.WechatMaterialService;
import com.ixtavan.umgzh.dal.service.WechatUserService;
import com.ixtavan.umgzh.dal.util.GongzhonghaoWechatUtil;
import com.ixtavan.umgzh.dal.util.RedisClient;
import com.ixtavan.umgzh.dal.util.RobotCenterProperties;
import com.google.gson.Gson;

import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public abstract class GongzhonghaoMessageProcessor {

    @Resource(name = "gongzhonghaoUserDao")
    private GongzhonghaoUserDao gongzhonghaoUserDao;

    @Resource(name = "gongzhonghaoMsgDao")
    private GongzhonghaoMsgDao gongzhonghaoMsgDao;

    @Resource(name = "gongzhonghaoStrategyManager")
    private GongzhonghaoStrategyManager gongzhonghaoStrategyManager;

    @Resource(name = "authorizationBizService")
    private AuthorizationBizService authorizationBizService;

    @Resource(name = "gongzhonghaoWechatUtil")
    private GongzhonghaoWechatUtil gongzhonghaoWechatUtil;

    @Value("${upload_path}")
    private String uploadPath;

    @Resource
    private GroupGongzhonghaoUserConnDao groupGongzhonghaoUserConnDao;

    @Resource
    private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

    @Resource
    private GongzhonghaoOpenidGroupDao gongzhonghaoOpenidGroupDao;

    @Resource
    private ChatroomDao chatroomDao;

    @Resource
    private WechatUserService wechatUserService;

    @Resource
    private WechatMaterialService wechatMaterialService;

    @Resource
    private GongzhonghaoInviteProcessor gongzhonghaoInviteProcessor;

    @Resource
    private GongzhonghaoInviteCardMediaDao gongzhonghaoInviteCardMediaDao;

    private final String openidUnionidMap = RobotCenterProperties.getProperty("openidUnionidMap");
    /**
     * These hold Redis hash names read from properties when the instance is built;
     * processGongzhonghaoUser looks keys up in the last two.
     */
    private final String huiyuanWechatidMap = RobotCenterProperties.getProperty("huiyuanWechatidMap");
    private final String huiyuanWechatidGroupMap = RobotCenterProperties.getProperty("huiyuanWechatidGroupMap");

    /**
     * One Gson instance is shared by every processor and is used only to render objects as JSON in
     * log lines.
     */
    private static Gson gson = new Gson();

    @Resource
    private GongzhonghaoInviteUserConnDao gongzhonghaoInviteUserConnDao;

    public void process(GongzhonghaoMsgRequest msg) {
        log.info("GongzhonghaoMsgRequest: {}", gson.toJson(msg));

        // Only TXT and IMG are stored; event types such as GUANZHU and SCAN are not written to the
        // message DAO.
        if (msg.getType() == GongzhonghaoMsgType.TXT || msg.getType() == GongzhonghaoMsgType.IMG) {
            gongzhonghaoMsgDao.save(msg);
        }

        if (msg.getType() == GongzhonghaoMsgType.TXT) {
            // 文本触发性的生成邀请卡片
            GongzhonghaoInviteCardTaskPo inviteCardTaskPo = gongzhonghaoInviteProcessor.judgeInviteCardKeyword(msg.getAppId(),
                    msg.getContent(), msg.getOpenid());
            // A non-null task means the text matched an invite-card keyword. The early return
            // skips the user-info refresh and the default reply for this message.
            if (inviteCardTaskPo != null) {
                // 邀请卡片关键词生成
                gongzhonghaoInviteProcessor.genInvitecode(msg.getAppId(), inviteCardTaskPo, msg.getOpenid(), msg.getGongzhonghaoId());
                log.info("触发邀请卡生成逻辑，不再给默认回复");
                return;
            }
        }
        // This is false both when no inviter was linked and when user info could not be fetched,
        // so the non-member reply still runs in either case.
        Boolean bMatch = addGongzhonghaoUserInfo(msg);//是否有邀请人关系，有的话就不回复默认回复
        // 非会员发消息
        if (!bMatch) {
            //普通公众号
            processNonMememberMessage(msg);
        }
    }

    public abstract void processMememberMessage(GongzhonghaoMsgRequest msg);

    public abstract void processNonMememberMessage(GongzhonghaoMsgRequest msg);

    public Boolean addGongzhonghaoUserInfo(GongzhonghaoMsgRequest msg) {

        GongzhonghaoUserPo userPo = wechatUserService.getUserInfo(msg.getOpenid(), msg.getAppId());

        // Without user info, nothing is saved and no invite link can be made.
        if (userPo == null) {
            log.warn("[addGongzhonghaoUserInfo] 请求订阅用户信息失败,返回用户信息为null");
            return false;
        }
        // A blank nickname is stored as the placeholder "all_blank", so the saved row always has a
        // non-empty nickname.
        if (!StringUtils.isBlank(userPo.getNickname())) {
            userPo.setNickname(userPo.getNickname().trim());
        } else {
            userPo.setNickname("all_blank");
        }

        log.info("[请求订阅用户信息成功,将该订阅用户存入或更新数据库]: {}", gson.toJson(userPo));
        userPo.setGongzhonghaoId(msg.getGongzhonghaoId());
        log.info("邀请卡逻辑");
        Boolean bMatch = false;
        // 判断是否是邀请卡appId
        if (gongzhonghaoInviteProcessor.judgeInviteCardAppId(msg.getAppId())) {
            if (msg.getType() == GongzhonghaoMsgType.GUANZHU) {
                // 关注事件——三种：公众号的临时二维码 服务号的关注事件 服务号的临时二维码
                if (msg.getEventType() != null && msg.getEventType().equals("EventKey")) {
                    bMatch = gongzhonghaoInviteProcessor.connectFuwuhaoInvitePeople(msg.getSceneId(), userPo, msg.getAppId(),
                            GongzhonghaoMsgType.GUANZHU); // 服务号的关注事件
                } else {
                    bMatch = gongzhonghaoInviteProcessor.connectInvitePeople(userPo, msg.getAppId()); // 公众号的扫描
                }
            }
            // A scan always uses the scene-based link. TXT and IMG messages reach the save below
            // with bMatch still false.
            if (msg.getType() == GongzhonghaoMsgType.SCAN) {
                bMatch = gongzhonghaoInviteProcessor.connectFuwuhaoInvitePeople(msg.getSceneId(), userPo, msg.getAppId(),
                        GongzhonghaoMsgType.SCAN); // 服务号永久二维码扫描
            }
        }

        // 更新用户数据
        gongzhonghaoUserDao.saveOrUpdate(userPo);
        // The user row is saved whatever the link result; bMatch only decides whether process
        // skips the non-member reply.
        return bMatch;
    }


    /**
     * Returns the openid of the first stored user whose nickname or softbank name matches in the
     * given group. It returns null when the friend is null or nothing matches.
     */
    public String processWechatUser(WeChatFriend weChatFriend, String groupId, String appId) {
        // a member the robot platform has no friend info for cannot be matched
        if (weChatFriend == null) {
            return null;
        }
        String gongzhonghaoId = authorizedGongzhonghaoDao.getAuthorizedGongzhonghaoByAppid(appId).getGongzhonghaoId();
        String username = weChatFriend.getUsername();
        String nickname = weChatFriend.getNickname();
        String sbNickname = weChatFriend.getSoftbankName();

        // The match uses the friend's nickname and softbank name together with groupId.
        List<GongzhonghaoUserPo> userPoList = gongzhonghaoUserDao.getMatchUser(nickname, sbNickname, groupId);
        log.info("userPoList: {}", gson.toJson(userPoList));
        if (userPoList == null || userPoList.size() == 0) {
            return null;
        } else {
            // A connection row is saved for every match, so one username can be linked to several
            // openids even though only one openid is returned.
            for (GongzhonghaoUserPo userPo : userPoList) {
                GroupGongzhonghaoUserConnPo connPo = new GroupGongzhonghaoUserConnPo();
                connPo.setOpenId(userPo.getOpenid());
                connPo.setAppId(appId);
                connPo.setWechatId(username);
                groupGongzhonghaoUserConnDao.save(connPo);
            }

            // The first element is returned in whatever order the DAO listed the matches.
            return userPoList.get(0).getOpenid();
        }
    }

    /**
     * Looks up the member's wechat id and group in two Redis hashes. The key is
     * nickname#city#gongzhonghaoId, where city falls back to province and then to "". For example,
     * nickname "Amy", a blank city, province "Zhejiang" and id "gh1" give the key
     * "Amy#Zhejiang#gh1".
     */
    public void processGongzhonghaoUser(GongzhonghaoUserPo userPo, String appId) {

        String nickname = userPo.getNickname();
        String gongzhonghaoId = userPo.getGongzhonghaoId();
        String city = userPo.getCity();
        if (StringUtils.isBlank(city)) {
            city = userPo.getProvince();
            if (StringUtils.isBlank(city)) {
                city = "";
            }
        }

        if (StringUtils.isBlank(nickname)) {
            nickname = "";
        }

        String key = String.format("%s#%s#%s", nickname, city, gongzhonghaoId);

        String wechatid = RedisClient.getInstance().getMapValue(huiyuanWechatidMap, key);
        String groupId = RedisClient.getInstance().getMapValue(huiyuanWechatidGroupMap, key);
        log.info("key: {}, wechatid: {}, groupId:{}", key, wechatid, groupId);

        // 看看key下是否有匹配的wechatid, 没有的话取出后面的key
        if (wechatid == null && !city.equals("")) {
            key = String.format("%s#%s#%s", nickname, "", gongzhonghaoId);
            wechatid = RedisClient.getInstance().getMapValue(huiyuanWechatidMap, key);
            // A groupId found by an earlier key is kept, so the wechatid and groupId can come from
            // different keys.
            if (groupId == null) {
                groupId = RedisClient.getInstance().getMapValue(huiyuanWechatidGroupMap, key);
            }

            if (wechatid == null) {
                key = String.format("%s#%s#%s", userPo.getOriNickname(), "", gongzhonghaoId);
                wechatid = RedisClient.getInstance().getMapValue(huiyuanWechatidMap, key);
                if (groupId == null) {
                    groupId = RedisClient.getInstance().getMapValue(huiyuanWechatidGroupMap, key);
                }
            }
        }

        log.info("wechatid: {}, groupId: {}", wechatid, groupId);
        // 此人是会员
        if (wechatid != null) {

            log.info("openId和群关系 openId 对应多个群");
            // A member with no group gets nothing saved, not even the connection row below.
            if (groupId == null) {
                return;
            }
            // 补全群id后缀， 用于群关系的保存
            if (!groupId.contains("@")) {
                groupId += "@chatroom";
            }
            ChatroomPo chatroomPo = chatroomDao.getChatroomPoByGroupId(groupId);

            // The openid-group row needs a known chatroom for its category. The connection row
            // after it is saved even when the chatroom is unknown.
            if (chatroomPo != null) {
                GongzhonghaoOpenidGroupPo openidGroupPo = new GongzhonghaoOpenidGroupPo();
                openidGroupPo.setAppId(appId);
                openidGroupPo.setOpenId(userPo.getOpenid());
                openidGroupPo.setCategoryId(chatroomPo.getCategoryId());
                openidGroupPo.setGroupId(groupId);
                log.info("openidGroupPo: {}", gson.toJson(openidGroupPo));
                gongzhonghaoOpenidGroupDao.save(openidGroupPo);
            }

            // 保存connPo
            GroupGongzhonghaoUserConnPo connPo = new GroupGongzhonghaoUserConnPo();
            connPo.setOpenId(userPo.getOpenid());
            connPo.setAppId(appId);
            connPo.setWechatId(wechatid);
            log.info("save connPo: {}", gson.toJson(connPo));
            groupGongzhonghaoUserConnDao.save(connPo);
        }

    }

    // 遍历回复策略
    public void walkReplyStrategy(List<GongzhonghaoReplyContentPo> contentPoList, String appId, String openId) {
        log.info("[开始遍历策略]:contentPoList:{}, appId: {}, openId: {}", gson.toJson(contentPoList), appId, openId);
        // A null or empty list ends the walk with no reply sent.
        if (contentPoList == null || contentPoList.size() == 0) {
            // 返回空，不作任何动作
            return;
        }
        gongzhonghaoStrategyManager.walkDingyueReplyInfos(contentPoList, appId, openId);
    }
}
