/*
 * Stores and loads invite-card media records in um.am_gongzhonghao_invite_card_media, one per app
 * id, open id and task id. saveOrUpdate is the public write path: an object without an id is
 * inserted and the generated key comes back, and an object with an id overwrites that row. Both
 * lookups build objects through buileInviteMediaPo, and they turn the no-row case of
 * queryForObject into null. deleteById removes a row by its id, and parameters and results are
 * logged through a shared Gson instance.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteCardMediaDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardMediaPo;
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
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component
public class GongzhonghaoInviteCardMediaDaoImpl extends AdDaoSupport implements GongzhonghaoInviteCardMediaDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoInviteCardMediaDaoImpl.class);

    private static Gson gson = new Gson();

    /**
     * Inserts six columns and leaves id to the database. The new id is read from the key holder,
     * so the driver must return exactly one generated key for this call to yield a value.
     */
    private Integer save(GongzhonghaoInviteCardMediaPo inviteCardMediaPo) {
        String sql = "INSERT INTO um.am_gongzhonghao_invite_card_media(app_id, open_id, media_id, filepath, url, task_id) VALUES(?, ?, ?, ?, ?, ?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(inviteCardMediaPo));
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(java.sql.Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, inviteCardMediaPo.getAppId());
                ps.setString(2, inviteCardMediaPo.getOpenid());
                ps.setString(3, inviteCardMediaPo.getMediaId());
                ps.setString(4, inviteCardMediaPo.getFilePath());
                ps.setString(5, inviteCardMediaPo.getUrl());
                // taskId is unboxed, so a record without a task id fails here with
                // NullPointerException.
                ps.setInt(6, inviteCardMediaPo.getTaskId());

                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    /**
     * Overwrites all six data columns of the row with the object's id using whatever the object
     * holds. It returns the update count, which is 0 when no row has that id.
     */
    private Integer update(GongzhonghaoInviteCardMediaPo inviteCardMediaPo) {
        String sql = "update um.am_gongzhonghao_invite_card_media set app_id=?, open_id=?, media_id=?, filepath=?, url=?, task_id=? where id=?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(inviteCardMediaPo));
        return getJdbcTemplate().update(new PreparedStatementCreator() {
             @Override
             public PreparedStatement createPreparedStatement(java.sql.Connection connection) throws SQLException {
                 PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                 ps.setString(1, inviteCardMediaPo.getAppId());
                 ps.setString(2, inviteCardMediaPo.getOpenid());
                 ps.setString(3, inviteCardMediaPo.getMediaId());
                 ps.setString(4, inviteCardMediaPo.getFilePath());
                 ps.setString(5, inviteCardMediaPo.getUrl());
                 ps.setInt(6, inviteCardMediaPo.getTaskId());
                 // The id is bound last because the WHERE placeholder follows the six SET
                 // placeholders.
                 ps.setInt(7, inviteCardMediaPo.getId());

                 return ps;
             }
        }, keyHolder);
    }

    /**
     * The return value depends on the branch taken: an insert returns the new id, while an update
     * returns a row count. For example, updating existing row 42 returns 1, not 42.
     */
    @Override
    public Integer saveOrUpdate(GongzhonghaoInviteCardMediaPo inviteCardMediaPo) {
        if (inviteCardMediaPo.getId() != null) {
            return update(inviteCardMediaPo);
        } else {
            return save(inviteCardMediaPo);
        }
    }

    /**
     * queryForObject expects exactly one row. With zero rows the empty-result exception is caught
     * and null is returned. With two or more rows, the broader
     * IncorrectResultSizeDataAccessException is not caught by this block and reaches the caller.
     */
    @Override
    public GongzhonghaoInviteCardMediaPo getInfo(String appId, String openId, Integer taskId) {
        String sql = "select * from um.am_gongzhonghao_invite_card_media where app_id = ? and open_id=? and task_id=?";
        List<Object> params = new ArrayList<Object>();
        params.add(appId);
        params.add(openId);
        params.add(taskId);
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoInviteCardMediaPo>() {
                @Override
                public GongzhonghaoInviteCardMediaPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buileInviteMediaPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Works like getInfo, but by primary key, and logs both the query and the mapped result.
     */
    @Override
    public GongzhonghaoInviteCardMediaPo getInfoById(Integer id) {
        String sql = "select * from um.am_gongzhonghao_invite_card_media where id=?";
        List<Object> params = new ArrayList<Object>();
        params.add(id);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            GongzhonghaoInviteCardMediaPo inviteCardMediaPo = getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoInviteCardMediaPo>() {
                @Override
                public GongzhonghaoInviteCardMediaPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buileInviteMediaPo(rs);
                }
            });
            log.info("result: {}", gson.toJson(inviteCardMediaPo));
            return inviteCardMediaPo;
        } catch (EmptyResultDataAccessException e) {
            log.info("exception: {}", e);
            return null;
        }
    }

    /**
     * The id is formatted into the SQL text with %d instead of being bound. A null id formats as
     * "null", giving "id=null", which matches no row. Nothing is returned, so callers cannot tell
     * whether a row was deleted.
     */
    @Override
    public void deleteById(Integer id) {
        String sql = String.format("delete from um.am_gongzhonghao_invite_card_media where id=%d", id);
        log.info("sql: {}", sql);
        getJdbcTemplate().update(sql);
    }

    /**
     * Maps one row into a new object. JDBC getInt returns 0 for a SQL NULL id or task_id.
     * create_time and update_time are read here but are never written by save or update.
     */
    private GongzhonghaoInviteCardMediaPo buileInviteMediaPo(ResultSet rs) throws SQLException {
        GongzhonghaoInviteCardMediaPo inviteCardMediaPo = new GongzhonghaoInviteCardMediaPo();
        inviteCardMediaPo.setId(rs.getInt("id"));
        inviteCardMediaPo.setAppId(rs.getString("app_id"));
        inviteCardMediaPo.setOpenid(rs.getString("open_id"));
        inviteCardMediaPo.setMediaId(rs.getString("media_id"));
        inviteCardMediaPo.setFilePath(rs.getString("filepath"));
        inviteCardMediaPo.setTaskId(rs.getInt("task_id"));
        inviteCardMediaPo.setUrl(rs.getString("url"));
        inviteCardMediaPo.setCreateTime(rs.getTimestamp("create_time"));
        inviteCardMediaPo.setUpdateTime(rs.getTimestamp("update_time"));
        return inviteCardMediaPo;
    }
}
