/*
 * Keeps a mapping between a user's open_id and wechat_id, per app_id, in
 * um.am_group_gongzhonghao_user_conn. save upserts a row and update rewrites the wechat_id for an
 * open_id. getWechatIdByOpenId and getOpenIdByWechatId translate one id into the other and return
 * null when no row matches. The static Gson instance only turns the PO into JSON for log lines.
 * Every write goes through the JdbcTemplate from AdDaoSupport, and this class holds no per-call
 * state.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GroupGongzhonghaoUserConnDao;
import com.ixtavan.umgzh.dal.po.GroupGongzhonghaoUserConnPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component("groupGongzhonghaoUserConnDao")
public class GroupGongzhonghaoUserConnDaoImpl extends AdDaoSupport implements GroupGongzhonghaoUserConnDao {

    private static final Logger log = LoggerFactory.getLogger(GroupGongzhonghaoUserConnDaoImpl.class);
    private static Gson gson = new Gson();

    @Override
    public Integer saveOrUpdate(GroupGongzhonghaoUserConnPo userConnPo){
        return null;
    }

    @Override
    public Integer save(final GroupGongzhonghaoUserConnPo userConnPo){
        // This is MySQL upsert syntax. If the new row collides with an existing unique key, that
        // row's app_id and wechat_id are overwritten with the incoming values. In that case no
        // second row is created.
        String sql = "insert into um.am_group_gongzhonghao_user_conn(app_id, open_id, wechat_id) values(?, ?, ?) on duplicate key update app_id=values(app_id), wechat_id=values(wechat_id)";
        log.info("sql: {}, params: {}", sql, gson.toJson(userConnPo));
        KeyHolder keyHolder = new GeneratedKeyHolder();

        // The result is the affected-row count from JdbcTemplate.update, not the generated id.
        // Under MySQL's rules an upsert reports 1 for a fresh insert, 2 for a changed existing row
        // and 0 when nothing changed.
        return getJdbcTemplate().update(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, userConnPo.getAppId());
                ps.setString(2, userConnPo.getOpenId());
                ps.setString(3, userConnPo.getWechatId());
                return ps;
            }
        }, keyHolder);
    }

    @Override
    public Integer update(final GroupGongzhonghaoUserConnPo userConnPo){
        // Rows are matched by open_id alone, whatever their app_id. The returned count is 0 when
        // the open_id is unknown, and no row is inserted then.
        String sql = "update um.am_group_gongzhonghao_user_conn set wechat_id=? where open_id=?";
        log.info("sql: {}, params: {}", sql, gson.toJson(userConnPo));
        KeyHolder keyHolder = new GeneratedKeyHolder();

        return getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, userConnPo.getWechatId());
                ps.setString(2, userConnPo.getOpenId());
                return ps;
            }
        }, keyHolder);
    }

    @Override
    public String getWechatIdByOpenId(String openId){
        String sql = "select wechat_id from um.am_group_gongzhonghao_user_conn where open_id= ?";
        List<Object> params = new ArrayList<>();
        params.add(openId);
        try{
            // queryForObject with String.class expects one row and one column. Zero rows land in
            // the catch and give null. A row whose wechat_id is NULL also gives null, so callers
            // cannot tell the two cases apart. More than one matching row throws
            // IncorrectResultSizeDataAccessException, which is not caught here.
            return getJdbcTemplate().queryForObject(sql, params.toArray(), String.class);
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }

    @Override
    public String getOpenIdByWechatId(String wechatId, String appId){

        String sql = "select open_id from um.am_group_gongzhonghao_user_conn where app_id= ? and wechat_id=?";
        List<Object> params = new ArrayList<>();
        // Parameters are bound by position, so appId has to be added before wechatId to match
        // app_id= ? and wechat_id=?.
        params.add(appId);
        params.add(wechatId);
        try{
            return getJdbcTemplate().queryForObject(sql, params.toArray(), String.class);
        } catch (EmptyResultDataAccessException e){
            return null;
        }
    }

    /**
     * Maps all four columns of a connection row by name, and getInt turns a NULL id into 0.
     */
    private GroupGongzhonghaoUserConnPo buildUserConnPo(ResultSet rs) throws SQLException {
        GroupGongzhonghaoUserConnPo connPo = new GroupGongzhonghaoUserConnPo();
        connPo.setId(rs.getInt("id"));
        connPo.setAppId(rs.getString("app_id"));
        connPo.setWechatId(rs.getString("wechat_id"));
        connPo.setOpenId(rs.getString("open_id"));
        return connPo;
    }
}
