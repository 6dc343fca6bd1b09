/*
 * Stores and reads invite card tasks in the um.am_gongzhonghao_invite_card_task table through
 * Spring's JdbcTemplate. saveOrUpdate sends a task to the private insert or update path depending
 * on whether it carries an id. Every read maps rows through buildInviteCardTaskPo, which also asks
 * AuthorizedGongzhonghaoDao for the account nickname and parses finish_content from JSON.
 * getTaskList and getTaskCount share the filter built by getListQuery, so a page and its total use
 * the same conditions. The type column works as an on/off status: updateTaskStatus writes 1 or 0,
 * and keyword lookup only considers rows with type=1.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.bo.JdbcQuerySqlParamsBo;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteCardTaskDao;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardTaskPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

/**
 * 公众号邀请函任务
 */
@Component
public class GongzhonghaoInviteCardTaskDaoImpl extends AdDaoSupport implements GongzhonghaoInviteCardTaskDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoInviteCardTaskDaoImpl.class);
    /**
     * Shared by all calls; it writes the reply list into finish_content and renders parameters for
     * the log lines.
     */
    private static Gson gson = new Gson();

    /**
     * Used inside the row mapper, so every mapped task costs one extra lookup through this DAO.
     */
    @Resource
    private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

    /**
     * Inserts a new row and returns the database-generated id. The first sql string is only used
     * for logging; the statement actually run is built inside the creator below.
     */
    private Integer save(final GongzhonghaoInviteCardTaskPo inviteCardTaskPo) {
        String sql = "insert into um.am_gongzhonghao_invite_card_task (topic, app_id, keywords, limits, background, styles, " +
                "card_url, wechat_url, finish_content, owner_open_id, focus_push) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        log.info("sql: {}, params: {}", sql, gson.toJson(inviteCardTaskPo));
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                String sql = "insert into um.am_gongzhonghao_invite_card_task (topic, app_id, keywords, limits, background, styles, " +
                        "card_url, wechat_url, finish_content, owner_open_id, focus_push) " +
                        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                // RETURN_GENERATED_KEYS is what lets the key holder see the new id; without it
                // getKey would have nothing to return.
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, inviteCardTaskPo.getTopic());
                ps.setString(2, inviteCardTaskPo.getAppId());
                ps.setString(3, inviteCardTaskPo.getKeywords());
                ps.setInt(4, inviteCardTaskPo.getLimits());
                ps.setString(5, inviteCardTaskPo.getBackground());
                ps.setString(6, inviteCardTaskPo.getStyles());
                ps.setString(7, inviteCardTaskPo.getCardUrl());
                ps.setString(8, inviteCardTaskPo.getWechatUrl());
                // The reply list is stored as Gson JSON text, which buildContents parses back on
                // read; a null list is written as the text null.
                ps.setString(9, gson.toJson(inviteCardTaskPo.getFinishContent()));
                ps.setString(10, inviteCardTaskPo.getOwnerOpenId());
                // The forcePush property is kept in the focus_push column, and
                // buildInviteCardTaskPo reads it back from the same column.
                ps.setBoolean(11, inviteCardTaskPo.getForcePush());
                return ps;
            }
        }, keyHolder);
        return keyHolder.getKey().intValue();
    }

    /**
     * Overwrites every editable column of the row with the task's id and returns the number of
     * rows changed, so an id with no row gives 0 rather than an error.
     */
    private Integer update(final GongzhonghaoInviteCardTaskPo inviteCardTaskPo) {
        String sql = "update um.am_gongzhonghao_invite_card_task set topic=?, app_id=?, keywords=?, limits=?, background=?, styles=?, "+
        "card_url=?, wechat_url=?, finish_content=?, owner_open_id=?,   focus_push=? where id=?";
        log.info("sql: {}, params: {}", sql, gson.toJson(inviteCardTaskPo));
        KeyHolder keyHolder = new GeneratedKeyHolder();
        return getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                String sql = "update um.am_gongzhonghao_invite_card_task set topic=?, app_id=?, keywords=?, limits=?, background=?, styles=?, " +
                        "card_url=?, wechat_url=?, finish_content=?, owner_open_id=?,   focus_push=? where id=?";
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, inviteCardTaskPo.getTopic());
                ps.setString(2, inviteCardTaskPo.getAppId());
                ps.setString(3, inviteCardTaskPo.getKeywords());
                ps.setInt(4, inviteCardTaskPo.getLimits());
                ps.setString(5, inviteCardTaskPo.getBackground());
                ps.setString(6, inviteCardTaskPo.getStyles());
                ps.setString(7, inviteCardTaskPo.getCardUrl());
                ps.setString(8, inviteCardTaskPo.getWechatUrl());
                ps.setString(9, gson.toJson(inviteCardTaskPo.getFinishContent()));
                ps.setString(10, inviteCardTaskPo.getOwnerOpenId());
                ps.setBoolean(11, inviteCardTaskPo.getForcePush());
                // The id is the twelfth placeholder because it belongs to the where clause after
                // the eleven set columns.
                ps.setInt(12, inviteCardTaskPo.getId());
                return ps;
            }
        }, keyHolder);
    }

    /**
     * Returns one page of tasks for the given app ids, filtered by status as getListQuery decides.
     */
    @Override
    public List<GongzhonghaoInviteCardTaskPo> getTaskList(List<String> appIds, Integer type, PageDto pageDto) {
        StringBuilder sql = new StringBuilder("select * from um.am_gongzhonghao_invite_card_task where ");
        JdbcQuerySqlParamsBo sqlParamsBo = getListQuery(appIds, type);
        sql.append(sqlParamsBo.getSql());
        sql.append(" limit ?, ?");
        List<Object> params = sqlParamsBo.getParams();
        // Converts the 1-based page number into a row offset, e.g. pageNum 3 with pageSize 10
        // gives offset 20 and limit 10, so rows 21 to 30.
        params.add((pageDto.getPageNum() - 1) * pageDto.getPageSize());
        params.add(pageDto.getPageSize());

        // An empty page comes back as null, not an empty list, because getList turns empty results
        // into null.
        return getList(sql.toString(), params);
    }

    /**
     * Counts with the same where clause as getTaskList but without the limit, so it gives the
     * total across all pages.
     */
    @Override
    public Integer getTaskCount(List<String> appIds, Integer type) {
        String sql = "select count(*) from um.am_gongzhonghao_invite_card_task where ";
        JdbcQuerySqlParamsBo sqlParamsBo = getListQuery(appIds, type);
        sql += sqlParamsBo.getSql();
        log.info("sql: {}", sql);
        return getJdbcTemplate().queryForObject(sql, sqlParamsBo.getParams().toArray(), Integer.class);
    }

    /**
     * The two branches return different things: the new generated id after an insert, but the
     * count of changed rows after an update.
     */
    @Override
    public Integer saveOrUpdate(GongzhonghaoInviteCardTaskPo inviteCardTaskPo) {
        //通过是否有id判断是保存还是更新操作
        if (inviteCardTaskPo.getId() != null) {
            return update(inviteCardTaskPo);
        } else {
            return save(inviteCardTaskPo);
        }
    }

    /**
     * Returns null when no row has this id.
     */
    @Override
    public GongzhonghaoInviteCardTaskPo getInfoById(Integer id) {
        String sql = "select * from um.am_gongzhonghao_invite_card_task where id= ?";
        List<Object> params = new ArrayList<>();
        params.add(id);
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoInviteCardTaskPo>() {
                @Override
                public GongzhonghaoInviteCardTaskPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildInviteCardTaskPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    /**
     * A null type returns tasks in both states, true only type=1 and false only type=0; results
     * are newest update first, and none gives null.
     */
    @Override
    public List<GongzhonghaoInviteCardTaskPo> getInfoByAppId(String appId, Boolean type) {
        StringBuilder sql = new StringBuilder("select * from um.am_gongzhonghao_invite_card_task where app_id= ?");
        List<Object> params = new ArrayList<>();
        params.add(appId);
        if(type != null){
            if(type){
                sql.append(" and type=1");
            }else{
                sql.append(" and type=0");
            }
        }

        sql.append(" order by update_time desc");
        log.info("sql: {}, appId: {}", sql.toString(), type);
        return getList(sql.toString(), params);
    }

    /**
     * Loads every active task of the app and matches the keyword in Java instead of in SQL.
     */
    @Override
    public List<GongzhonghaoInviteCardTaskPo> getInfoByKeyword(String keyword, String appId) {
        String sql = "select * from um.am_gongzhonghao_invite_card_task where app_id= ? and type=1 order by update_time desc";
        List<Object> params = new ArrayList<>();
        params.add(appId);
        List<GongzhonghaoInviteCardTaskPo> inviteCardTasks = getList(sql, params);
        // No active task for the app gives null, while active tasks with no matching word give an
        // empty list.
        if (inviteCardTasks == null || inviteCardTasks.size() == 0) {
            return null;
        }
        List<GongzhonghaoInviteCardTaskPo> resultList = new ArrayList<>();
        for (GongzhonghaoInviteCardTaskPo inviteCardTask : inviteCardTasks) {
            String keywords = inviteCardTask.getKeywords();
            //正则匹配关键字，符合就跳出
            for (String word : keywords.split(" +")) {
                if (word.equals(keyword)) {
                    // The break stops after the first matching word, so a task is added once even
                    // if the keyword appears twice in it.
                    resultList.add(inviteCardTask);
                    break;
                }
            }
        }
        return resultList;
    }

    /**
     * true is stored as type=1 and false as type=0; the values are formatted straight into the SQL
     * text, and the result is the number of rows updated.
     */
    @Override
    public Integer updateTaskStatus(Integer id, Boolean status) {
        Integer type = status ? 1 : 0;
        String sql = String.format("update um.am_gongzhonghao_invite_card_task set type=%d where id=%d", type, id);
        log.info("sql: {}", sql);
        return getJdbcTemplate().update(sql);
    }

    /**
     * Returns the number of rows deleted, 0 when the id does not exist.
     */
    @Override
    public Integer deleteTask(Integer id) {
        String sql = String.format("delete from um.am_gongzhonghao_invite_card_task where id=%d", id);
        return getJdbcTemplate().update(sql);
    }

    /**
     * Runs the same query as getInfoById and also returns null on no row, but logs the empty case.
     */
    @Override
    public GongzhonghaoInviteCardTaskPo getTask(Integer taskId) {
        StringBuilder sql = new StringBuilder("select * from um.am_gongzhonghao_invite_card_task where id=?");
        List<Object> params = new ArrayList<>();
        params.add(taskId);
        log.info("sql: {}, params: {}", sql, taskId);
        try {
            return getJdbcTemplate().queryForObject(sql.toString(), params.toArray(), new RowMapper<GongzhonghaoInviteCardTaskPo>() {
                @Override
                public GongzhonghaoInviteCardTaskPo mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return buildInviteCardTaskPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException ex) {
            log.info("no result: {}", ex);
            return null;
        }
    }

    /**
     * Stores the QR code position and size on the task; buildInviteCardTaskPo does not read these
     * columns back.
     */
    @Override
    public void updateQrcodeInfo(Integer id, Integer posx, Integer posy, Integer width, Integer height) {
        String sql = String.format("update um.am_gongzhonghao_invite_card_task set qrcode_posx=%d, qrcode_posy=%d, " +
                "qrcode_width=%d, qrcode_height=%d where id=%d", posx, posy, width, height, id);
        log.info("sql: {}", sql);
        getJdbcTemplate().update(sql);
    }


    /**
     * Shared list reader for the query methods above; both an empty result and
     * EmptyResultDataAccessException end as null.
     */
    private List<GongzhonghaoInviteCardTaskPo> getList(String sql, List<Object> params) {
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            List<GongzhonghaoInviteCardTaskPo> inviteCardTasks = getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoInviteCardTaskPo>() {
                @Override
                public GongzhonghaoInviteCardTaskPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildInviteCardTaskPo(rs);
                }
            });
            log.info("result: {}", gson.toJson(inviteCardTasks));
            if (inviteCardTasks == null || inviteCardTasks.size() == 0) {
                return null;
            }
            return inviteCardTasks;
        } catch (EmptyResultDataAccessException ex) {
            return null;
        }
    }

    /**
     * Maps one result row to a task object, adding the account nickname and parsed finish content.
     */
    private GongzhonghaoInviteCardTaskPo buildInviteCardTaskPo(ResultSet rs) throws SQLException {
        GongzhonghaoInviteCardTaskPo inviteCardTaskPo = new GongzhonghaoInviteCardTaskPo();
        inviteCardTaskPo.setId(rs.getInt("id"));
        inviteCardTaskPo.setTopic(rs.getString("topic"));
        inviteCardTaskPo.setAppId(rs.getString("app_id"));
        // One lookup per row, so a list of N tasks issues N extra queries through the authorized
        // account DAO.
        AuthorizedGongzhonghaoPo authorizedGongzhonghaoPo = authorizedGongzhonghaoDao.getInfoByAppid(rs.getString("app_id"));
        inviteCardTaskPo.setGongzhonghaoName(authorizedGongzhonghaoPo.getNickName());
        inviteCardTaskPo.setKeywords(rs.getString("keywords"));
        inviteCardTaskPo.setLimits(rs.getInt("limits"));
        inviteCardTaskPo.setBackground(rs.getString("background"));
        inviteCardTaskPo.setStyles(rs.getString("styles"));
        inviteCardTaskPo.setCardUrl(rs.getString("card_url"));
        inviteCardTaskPo.setWechatUrl(rs.getString("wechat_url"));
        // Turns the stored JSON text back into reply objects; JSON null gives a null list.
        inviteCardTaskPo.setFinishContent(buildContents(rs.getString("finish_content")));
        // The integer type column is read as a boolean status, 1 meaning active as written by
        // updateTaskStatus.
        inviteCardTaskPo.setType(rs.getBoolean("type"));
        inviteCardTaskPo.setCreateTime(rs.getTimestamp("create_time"));
        inviteCardTaskPo.setUpdateTime(rs.getTimestamp("update_time"));
        inviteCardTaskPo.setOwnerOpenId(rs.getString("owner_open_id"));
        inviteCardTaskPo.setForcePush(rs.getBoolean("focus_push"));
        // qrcodeUrl is filled from the wechat_url column, the same value set as wechatUrl above.
        inviteCardTaskPo.setQrcodeUrl(rs.getString("wechat_url"));
        return inviteCardTaskPo;
    }

    /**
     * Builds the where clause shared by getTaskList and getTaskCount, e.g. three app ids give
     * "app_id in ( ?,  ?,  ?) " with the ids as parameters in the same order.
     */
    private JdbcQuerySqlParamsBo getListQuery(List<String> appIds, Integer type) {
        StringBuilder sql = new StringBuilder("app_id in (");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < appIds.size(); i++) {
            if (i < appIds.size() - 1) {
                sql.append(" ?, ");
            } else {
                sql.append(" ?) ");
            }
            params.add(appIds.get(i));
        }
        // type 1 keeps active tasks, type 2 keeps inactive ones, and any other value adds no
        // status filter.
        if (type == 1) {
            sql.append(" and type=1 ");
        } else if (type == 2) {
            sql.append(" and type=0 ");
        }

        JdbcQuerySqlParamsBo paramsBo = new JdbcQuerySqlParamsBo();
        paramsBo.setSql(sql.toString());
        paramsBo.setParams(params);

        log.info("getListQuery: sql: {}, params: {}", sql.toString(), gson.toJson(params));
        return paramsBo;
    }

    /**
     * finish_content holds a JSON array. Each element is parsed by fastjson and then converted
     * to a reply content object with Gson. An empty array gives an empty list, and a task saved
     * without finish content (JSON null) gives null.
     */
    private List<GongzhonghaoReplyContentPo> buildContents(String content){
        List<GongzhonghaoReplyContentPo> list = new ArrayList<>();
        JSONArray jsonArray = JSONObject.parseArray(content);
        if (jsonArray == null) {
            return null;
        }
        for(int i =0; i<jsonArray.size(); i++){
            list.add(gson.fromJson(jsonArray.get(i).toString(), GongzhonghaoReplyContentPo.class));
        }
        return list;
    }
}
