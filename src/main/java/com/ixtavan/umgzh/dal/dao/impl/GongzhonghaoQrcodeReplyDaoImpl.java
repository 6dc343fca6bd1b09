/*
 * Stores and reads one QR-code reply configuration per category in
 * um.am_gongzhonghao_qrcode_reply. saveOrUpdate looks up the row for a category and routes to
 * update or save. After a successful update, the group DAO moves the category's selected-chatroom
 * flag onto the preference group. Reads map rows through buildQrcodeReplyInfo, except getById,
 * which has its own mapper. buildQrcodeReplyInfo also fetches the preference chatroom's nickname
 * from the chatroom table's raw_content JSON. Default rows get their group from getDefaultGroup,
 * which may itself change the chatroom flags, so creating a default is not read-only.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.bo.GongzhonghaoQrcodeReplyBo;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoGroupDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoQrcodeReplyDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoQrcodeReplyPo;
import com.google.gson.Gson;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component
public class GongzhonghaoQrcodeReplyDaoImpl extends AdDaoSupport implements GongzhonghaoQrcodeReplyDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoQrcodeReplyDaoImpl.class);
    /**
     * One Gson instance is shared by all calls. It serializes POs for logging and converts the
     * admin id list to and from the JSON text stored in admin_wechat_id_list.
     */
    private static Gson gson = new Gson();

    /**
     * Used to read chatroom ids for a category and to set each chatroom's select flag (0 or 1)
     * when the preference group changes.
     */
    @Resource
    private GongzhonghaoGroupDao gongzhonghaoGroupDao;

    @Override
    public Boolean save(GongzhonghaoQrcodeReplyPo qrcodeReplyPo) {
        String sql ="INSERT INTO um.am_gongzhonghao_qrcode_reply(category_id, limitation, preference_group_id, auto_create, auto_qrcode, " +
                "group_prefix, group_number, group_suffix, robot_admin, current_number, is_open_groups, user_define, img_url, img_name, " +
                "admin_wechat_id_list) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(qrcodeReplyPo));
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(java.sql.Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                // The parameter indexes follow the column order of the INSERT, so adding a column
                // means shifting every later index.
                ps.setInt(1, qrcodeReplyPo.getCategoryId());
                ps.setInt(2, qrcodeReplyPo.getLimitation());
                ps.setString(3, qrcodeReplyPo.getPreferenceGroupId());
                ps.setBoolean(4, qrcodeReplyPo.getAutoCreate());
                ps.setBoolean(5, qrcodeReplyPo.getAutoQrcode());
                ps.setString(6, qrcodeReplyPo.getGroupPrefix());
                ps.setString(7, qrcodeReplyPo.getGroupNumber());
                ps.setString(8, qrcodeReplyPo.getGroupSuffix());
                ps.setBoolean(9, qrcodeReplyPo.getRobotAdmin());
                ps.setInt(10, qrcodeReplyPo.getCurrentNumber());
                ps.setBoolean(11, qrcodeReplyPo.getIsOpenGroups());
                ps.setBoolean(12, qrcodeReplyPo.getIsUserDefine());
                ps.setString(13, qrcodeReplyPo.getImgUrl());
                ps.setString(14, qrcodeReplyPo.getImgName());
                // A null or empty admin list is stored as an empty string, which the readers'
                // isNotBlank check treats as "no list". A list such as a and b is stored as the
                // JSON array text ["a","b"].
                if (CollectionUtils.isEmpty(qrcodeReplyPo.getAdminWechatIdList())) {
                    ps.setString(15, "");
                } else {
                    ps.setString(15, gson.toJson(qrcodeReplyPo.getAdminWechatIdList()));
                }
                return ps;
            }
        }, keyHolder);
        log.info("result: {}", ret);
        if (ret > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Boolean update(GongzhonghaoQrcodeReplyPo qrcodeReplyPo) {
        String sql ="update um.am_gongzhonghao_qrcode_reply set limitation = ?, preference_group_id = ?, " +
                "auto_create = ?, auto_qrcode= ?, group_prefix= ?, group_number= ?, group_suffix=?, robot_admin=?, " +
                "is_open_groups=?, user_define=?, img_url=?, img_name=?, pos_x=?, pos_y=?, width=?, height=?, " +
                "admin_wechat_id_list = ? where id=?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(qrcodeReplyPo));
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(java.sql.Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

                ps.setInt(1, qrcodeReplyPo.getLimitation());
                ps.setString(2, qrcodeReplyPo.getPreferenceGroupId());
                ps.setBoolean(3, qrcodeReplyPo.getAutoCreate());
                ps.setBoolean(4, qrcodeReplyPo.getAutoQrcode());
                ps.setString(5, qrcodeReplyPo.getGroupPrefix());
                ps.setString(6, qrcodeReplyPo.getGroupNumber());
                ps.setString(7, qrcodeReplyPo.getGroupSuffix());
                ps.setBoolean(8, qrcodeReplyPo.getRobotAdmin());
                ps.setBoolean(9, qrcodeReplyPo.getIsOpenGroups());
                ps.setBoolean(10, qrcodeReplyPo.getIsUserDefine());
                ps.setString(11, qrcodeReplyPo.getImgUrl());
                ps.setString(12, qrcodeReplyPo.getImgName());
                // getPosX through getHeight are passed to setInt, so these four values must be
                // present in the PO before update is called.
                ps.setInt(13, qrcodeReplyPo.getPosX());
                ps.setInt(14, qrcodeReplyPo.getPosY());
                ps.setInt(15, qrcodeReplyPo.getWidth());
                ps.setInt(16, qrcodeReplyPo.getHeight());
                if (CollectionUtils.isEmpty(qrcodeReplyPo.getAdminWechatIdList())) {
                    ps.setString(17, "");
                } else {
                    ps.setString(17, gson.toJson(qrcodeReplyPo.getAdminWechatIdList()));
                }
                // The id comes last because it fills the WHERE clause after the seventeen SET
                // values.
                ps.setInt(18, qrcodeReplyPo.getId());
                return ps;
            }
        }, keyHolder);
        if (ret > 0) {
            // Reloading by id is the only source of the category here, since callers of update may
            // not have set categoryId on the PO.
            GongzhonghaoQrcodeReplyBo replyBo = getById(qrcodeReplyPo.getId());
            gongzhonghaoGroupDao.updateSelectChatroomSelect(replyBo.getCategoryId(), 0);
            gongzhonghaoGroupDao.updateChatroomByGroupid(qrcodeReplyPo.getPreferenceGroupId(), 1);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Boolean saveOrUpdate(GongzhonghaoQrcodeReplyPo qrcodeReplyPo) {
        GongzhonghaoQrcodeReplyBo qrcodeReplyBo = getByCategoryId(qrcodeReplyPo.getCategoryId());
        log.info("params: {}, result:{}", gson.toJson(qrcodeReplyPo), gson.toJson(qrcodeReplyBo));
        if (qrcodeReplyBo != null) {
            qrcodeReplyPo.setId(qrcodeReplyBo.getId());
            return update(qrcodeReplyPo);
        }

        return save(qrcodeReplyPo);
    }

    @Override
    public GongzhonghaoQrcodeReplyBo getById(Integer id) {
        String sql = " SELECT * FROM um.am_gongzhonghao_qrcode_reply WHERE id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(id);
        log.info("sql: {}, params: {}", sql, params);

        try {
            GongzhonghaoQrcodeReplyBo qrcodeReplyBo =
                    getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoQrcodeReplyBo>() {
                @Override
                public GongzhonghaoQrcodeReplyBo mapRow(ResultSet rs, int i) throws SQLException {
                    GongzhonghaoQrcodeReplyBo replyBo = new GongzhonghaoQrcodeReplyBo();
                    replyBo.setId(rs.getInt("id"));
                    replyBo.setCategoryId(rs.getInt("category_id"));
                    replyBo.setLimitation(rs.getInt("limitation"));
                    replyBo.setPreferenceGroupId(rs.getString("preference_group_id"));
                    replyBo.setAutoQRCode(rs.getBoolean("auto_qrcode"));
                    replyBo.setAutoCreate(rs.getBoolean("auto_create"));
                    replyBo.setIsOpenGroups(rs.getBoolean("is_open_groups"));
                    List<String> list = new ArrayList<>();
                    // With auto_create false, the pattern list is left empty rather than holding
                    // the three stored name parts.
                    if (rs.getBoolean("auto_create")) {
                        list.add(rs.getString("group_prefix"));
                        list.add(rs.getString("group_number"));
                        list.add(rs.getString("group_suffix"));
                        replyBo.setNamePartterns(list);
                    } else {
                        replyBo.setNamePartterns(list);
                    }
                    replyBo.setRobotAdmin(rs.getBoolean("robot_admin"));
                    replyBo.setIsUserDefine(rs.getBoolean("user_define"));
                    replyBo.setImgUrl(rs.getString("img_url"));
                    replyBo.setImgName(rs.getString("img_name"));
                    replyBo.setCreateTime(rs.getTimestamp("create_time"));
                    replyBo.setUpdateTime(rs.getTimestamp("update_time"));
                    if (StringUtils.isNotBlank(rs.getString("admin_wechat_id_list"))) {
                        replyBo.setAdminWechatIdList((List<String>) gson.fromJson(rs.getString("admin_wechat_id_list"), List.class));
                    }
                    return replyBo;
                }
            });
            log.info("reslt: {}", gson.toJson(qrcodeReplyBo));
            return qrcodeReplyBo;
        } catch (EmptyResultDataAccessException ex) {
            log.info("exception: {}", ex);
            return null;
        }
    }

    @Override
    public List<GongzhonghaoQrcodeReplyBo> getListByAccountId(Integer acountId, PageDto pageDto) {
        String sql = "select a.id as id, category_id, limitation, preference_group_id, auto_create, " +
                "auto_qrcode, group_prefix, group_number, group_suffix, robot_admin, current_number, name, " +
                "is_open_groups, user_define, img_url, pos_x, pos_y, width, height, img_name, " +
                "a.create_time create_time, a.update_time update_time, a.admin_wechat_id_list admin_wechat_id_list " +
                " from um.am_gongzhonghao_qrcode_reply a left join um.am_category b " +
                " on a.category_id=b.id where b.account_id=? and name<>'未指定'" +
                " limit ?, ?";
        List<Object> params = new ArrayList<>();
        params.add(acountId);
        // The offset is (pageNum - 1) * pageSize. For example, pageNum 3 with pageSize 10 gives
        // LIMIT 20, 10, which is rows 21 to 30.
        params.add((pageDto.getPageNum() - 1) * pageDto.getPageSize());
        params.add(pageDto.getPageSize());
        log.info("sql: {}, params: {}", sql, params);

        List<GongzhonghaoQrcodeReplyBo> qrcodeReplyBos = getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoQrcodeReplyBo>() {
            @Override
            public GongzhonghaoQrcodeReplyBo mapRow(ResultSet rs, int i) throws SQLException {
                // The shared mapper fills the reply fields, and only the joined category name is
                // added here.
                GongzhonghaoQrcodeReplyBo bo = buildQrcodeReplyInfo(rs);
                bo.setName(rs.getString("name"));
                return bo;
            }
        });
        if (qrcodeReplyBos == null || qrcodeReplyBos.size() == 0) {
            return null;
        }
        return qrcodeReplyBos;

    }

    @Override
    public Integer getAllCount(Integer accountId) {
        String sql = "select count(*) from um.am_gongzhonghao_qrcode_reply a left join um.am_category b on a.category_id=b.id where b.account_id=? and name<>'未指定'";
        List<Object> params = new ArrayList<>();
        params.add(accountId);
        log.info("sql: {}, params: {}", sql, params);
        return getJdbcTemplate().queryForObject(sql, params.toArray(), Integer.class);
    }

    @Override
    public void saveDefault(Integer categoryId) {
        GongzhonghaoQrcodeReplyPo replyPo = buildDefaultPo(categoryId);
        saveOrUpdate(replyPo);
    }

    @Override
    public void deleteCategoryIds(List<Integer> categoryIds) {
        // An empty list must return early. Otherwise the loop never appends the closing
        // parenthesis and the SQL would end at "in (".
        if (categoryIds.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("delete from um.am_gongzhonghao_qrcode_reply where category_id in (");
        for (int i = 0; i < categoryIds.size(); ++i) {
            sql.append(categoryIds.get(i));
            if (i < categoryIds.size() - 1) {
                sql.append(",");
            } else {
                sql.append(")");
            }
        }
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(categoryIds));
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(java.sql.Connection connection) throws SQLException {
                return connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            }
        }, keyHolder);
    }

    @Override
    public void saveDafaultList(List<Integer> categoryIds) {
        for (Integer categoryId: categoryIds) {
            GongzhonghaoQrcodeReplyPo replyPo = buildDefaultPo(categoryId);
            saveOrUpdate(replyPo);
        }
    }

    @Override
    public GongzhonghaoQrcodeReplyBo getByCategoryId(Integer categoryId) {
        String sql = " SELECT * FROM um.am_gongzhonghao_qrcode_reply WHERE category_id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(categoryId);
        log.info("sql: {}, params: {}", sql, params);
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoQrcodeReplyBo>() {
                @Override
                public GongzhonghaoQrcodeReplyBo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildQrcodeReplyInfo(rs);
                }
            });
        } catch (EmptyResultDataAccessException ex) {
            log.info("没有结果");
            return null;
        }
    }

    @Override
    public void updateCurrentNumber(Integer categoryId, Integer currentNum) {
        GongzhonghaoQrcodeReplyBo qrcodeReplyBo = getByCategoryId(categoryId);
        if (qrcodeReplyBo == null) {
            return;
        }
        // Both values are formatted with %d, so the counter and id go into the SQL text as plain
        // integers.
        String sql = String.format("update um.am_gongzhonghao_qrcode_reply set current_number = %d where id = %d", currentNum, qrcodeReplyBo.getId());
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}, currentNum: {}", sql, gson.toJson(qrcodeReplyBo), currentNum);
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(java.sql.Connection connection) throws SQLException {
                return connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            }
        }, keyHolder);
    }

    @Override
    public Boolean updateImageFeature(Integer categoryId, Integer posX, Integer posY, Integer width, Integer height) {
        String sql = "update um.am_gongzhonghao_qrcode_reply set pos_x=?, pos_y=?, width=?, height=? where category_id=?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(java.sql.Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, posX);
                ps.setInt(2, posY);
                ps.setInt(3, width);
                ps.setInt(4, height);
                ps.setInt(5, categoryId);
                return ps;
            }
        }, keyHolder);
        if (ret > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets only the category and the preference group. Every other field keeps the PO's defaults
     * when it reaches save or update.
     */
    private GongzhonghaoQrcodeReplyPo buildDefaultPo(Integer categoryId) {
        GongzhonghaoQrcodeReplyPo po = new GongzhonghaoQrcodeReplyPo();
        po.setCategoryId(categoryId);
        // This call may update chatroom select flags in the group tables before anything is
        // written to the reply table.
        po.setPreferenceGroupId(getDefaultGroup(categoryId));

        return po;
    }

    /**
     * Requires every column it reads to be in the result set. SELECT * supplies them in
     * getByCategoryId, and the explicit column list supplies them in getListByAccountId. A SQL
     * NULL in an int column is read by getInt as 0.
     */
    private GongzhonghaoQrcodeReplyBo buildQrcodeReplyInfo(ResultSet rs) throws SQLException {
        GongzhonghaoQrcodeReplyBo replyBo = new GongzhonghaoQrcodeReplyBo();
        replyBo.setId(rs.getInt("id"));
        replyBo.setCategoryId(rs.getInt("category_id"));
        replyBo.setLimitation(rs.getInt("limitation"));
        replyBo.setPreferenceGroupId(rs.getString("preference_group_id"));
        replyBo.setAutoQRCode(rs.getBoolean("auto_qrcode"));
        replyBo.setAutoCreate(rs.getBoolean("auto_create"));
        // This lookup runs a separate query for each mapped row.
        replyBo.setPreferenceGroup(getGroupName(rs.getString("preference_group_id")));
        List<String> list = new ArrayList<>();
        // Unlike getById, the list always has three entries in the order prefix, number, suffix,
        // whatever the value of auto_create.
        list.add(rs.getString("group_prefix"));
        list.add(rs.getString("group_number"));
        list.add(rs.getString("group_suffix"));
        replyBo.setNamePartterns(list);
        replyBo.setRobotAdmin(rs.getBoolean("robot_admin"));
        replyBo.setCurrentNumber(rs.getInt("current_number"));
        replyBo.setIsOpenGroups(rs.getBoolean("is_open_groups"));
        replyBo.setIsUserDefine(rs.getBoolean("user_define"));
        replyBo.setImgUrl(rs.getString("img_url"));
        replyBo.setImgName(rs.getString("img_name"));
        replyBo.setPosX(rs.getInt("pos_x"));
        replyBo.setPosY(rs.getInt("pos_y"));
        replyBo.setWidth(rs.getInt("width"));
        replyBo.setHeight(rs.getInt("height"));
        replyBo.setCreateTime(rs.getTimestamp("create_time"));
        replyBo.setUpdateTime(rs.getTimestamp("update_time"));
        // Gson parses the stored text into a raw List. The cast to List<String> holds only when
        // the JSON array contains strings.
        if (StringUtils.isNotBlank(rs.getString("admin_wechat_id_list"))) {
            replyBo.setAdminWechatIdList((List<String>) gson.fromJson(rs.getString("admin_wechat_id_list"), List.class));
        }
        return replyBo;
    }

    /**
     * Picks the preference group for a new default row. A chatroom already flagged 1 for the
     * category is returned unchanged. Otherwise the first chatroom id listed for the category is
     * flagged 1, after all of the category's flags are reset to 0. With no chatrooms at all, it
     * returns null.
     */
    private String getDefaultGroup(Integer categoryId) {
        List<String> groupIds = gongzhonghaoGroupDao.getChatroomIdByCategoryId(categoryId);
        // The selected chatroom is checked first so that an existing choice is kept and no flags
        // are rewritten.
        String selectGroup = gongzhonghaoGroupDao.getSelectChatroom(categoryId, 1);
        if (selectGroup != null) {
            return selectGroup;
        }
        if (groupIds != null && groupIds.size() > 0) {
            gongzhonghaoGroupDao.updateSelectChatroomSelect(categoryId, 0);
            gongzhonghaoGroupDao.updateChatroomByGroupid(groupIds.get(0), 1);
            return groupIds.get(0);
        }

        return null;
    }

    private String getGroupName(String groupId) {
        // Returns null when the id is blank, when no chatroom row matches, or when the raw_content
        // JSON has no chatroomNickname key. Otherwise it returns that key's string value.
        if (StringUtils.isBlank(groupId)) {
            return null;
        }
        String sql = " SELECT raw_content FROM um.storm_sun_wechat_chatroom WHERE wechat_chatroom= ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(groupId);
        log.info("sql: {}, params: {}", sql, params);
        try {
            String raw_content = getJdbcTemplate().queryForObject(sql, params.toArray(), String.class);
            log.info("result: {}", raw_content);
            // raw_content is parsed as a JSON object with fastjson, and only the chatroomNickname
            // field is used.
            JSONObject jsonObject = JSONObject.parseObject(raw_content);
            log.info("gson: {}", gson.toJson(jsonObject));
            if (!jsonObject.containsKey("chatroomNickname")) {
                return null;
            }
            return jsonObject.getString("chatroomNickname");
        } catch (EmptyResultDataAccessException ex) {
            log.info("没有找到群内容：{}", groupId);
            return null;
        }
    }
}
