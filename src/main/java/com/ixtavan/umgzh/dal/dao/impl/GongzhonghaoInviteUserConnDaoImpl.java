/*
 * Spring JDBC data access for um.am_gongzhonghao_invite_user_conn, where the queries match rows by
 * app id plus an inviting and an invited open id. saveOrUpdate first looks up that triple through
 * getInfo. If a row exists it rewrites only the nick name through update; otherwise save inserts a
 * full row. Single-row and list reads both map rows through buildInviteUserConnPo, and list reads
 * go through getResult, which returns null rather than an empty list. List queries keep only
 * status 0 rows, while the count query counts only status 1 rows. Each method logs its SQL, and
 * most also log their parameters.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteUserConnDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteUserConnPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
public class GongzhonghaoInviteUserConnDaoImpl extends AdDaoSupport implements GongzhonghaoInviteUserConnDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoInviteUserConnDaoImpl.class);

    /**
     * Shared across all calls and used only to render parameters and results as JSON inside log
     * lines.
     */
    private static Gson gson = new Gson();

    /**
     * Inserts one row and returns the key the database generated for it. Status and task id are
     * unboxed by setInt, so a null in either throws NullPointerException before any SQL runs.
     */
    @Override
    public Integer save(GongzhonghaoInviteUserConnPo userConnPo) {
        final String sql = "INSERT INTO um.am_gongzhonghao_invite_user_conn(app_id, open_id, " +
                "invited_open_id, status, nick_name, task_id) VALUES(?, ?, ?, ?, ?, ?)";

        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(userConnPo));

        // The statement is prepared with RETURN_GENERATED_KEYS, which lets JdbcTemplate copy the
        // new key into keyHolder for the lines below.
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setString(1, userConnPo.getAppId());
                ps.setString(2, userConnPo.getOpenId());
                ps.setString(3, userConnPo.getInvitedOpenId());
                ps.setInt(4, userConnPo.getStatus());
                ps.setString(5, userConnPo.getNickName());
                ps.setInt(6, userConnPo.getTaskId());
                return ps;
            }
        }, keyHolder);

        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    /**
     * Changes only nick_name on rows matching the app id, open id and invited open id triple;
     * status and task_id are left as they are. The result is JdbcTemplate's affected-row count, so
     * it is 0 when nothing matches, and no generated key is read from keyHolder.
     */
    @Override
    public Integer update(GongzhonghaoInviteUserConnPo userConnPo) {
        final String sql = "update um.am_gongzhonghao_invite_user_conn set " +
                "nick_name= ? where app_id=? and open_id=? and invited_open_id=?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(userConnPo));

        return getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setString(1, userConnPo.getNickName());
                ps.setString(2, userConnPo.getAppId());
                ps.setString(3, userConnPo.getOpenId());
                ps.setString(4, userConnPo.getInvitedOpenId());
                return ps;
            }
        }, keyHolder);
    }

    /**
     * The two branches return different things. When getInfo finds a row, update returns an
     * affected-row count such as 1. Otherwise save returns the new row's generated key, such as
     * 57. getInfo's exception for more than one matching row propagates from here.
     */
    @Override
    public Integer saveOrUpdate(GongzhonghaoInviteUserConnPo userConnPo) {
        if (getInfo(userConnPo.getAppId(), userConnPo.getOpenId(), userConnPo.getInvitedOpenId()) != null) {
            return update(userConnPo);
        } else {
            return save(userConnPo);
        }
    }

    /**
     * Returns the single row for the triple, or null when none exists. Only the empty case is
     * caught. If two or more rows match, queryForObject throws
     * IncorrectResultSizeDataAccessException to the caller.
     */
    @Override
    public GongzhonghaoInviteUserConnPo getInfo(String appId, String openId, String invitedOpenId) {
        String sql = "select * from um.am_gongzhonghao_invite_user_conn where app_id = ? and " +
                "open_id=? and invited_open_id=?";
        List<Object> params = new ArrayList<>();
        params.add(appId);
        params.add(openId);
        params.add(invitedOpenId);

        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            GongzhonghaoInviteUserConnPo userConnPo = getJdbcTemplate().queryForObject(sql, params.toArray(),
                    new RowMapper<GongzhonghaoInviteUserConnPo>() {
                        @Override
                        public GongzhonghaoInviteUserConnPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildInviteUserConnPo(rs);
                        }
                    });
            log.info("result: {}", gson.toJson(userConnPo));
            return userConnPo;
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * The parameters arrive as app id then open id, but the SQL matches open_id first, so the bind
     * indexes follow the SQL: open id goes to 2 and app id to 3. The method returns true whether
     * or not any row matched; database failures surface only as exceptions. A null status fails
     * when it is unboxed by setInt.
     */
    @Override
    public Boolean updateStatus(String appId, final String openId, final String invitedOpenId, final Integer status) {
        final String sql = "update um.am_gongzhonghao_invite_user_conn set status = ? where " +
                "open_id=? and app_id=? and invited_open_id=?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, appId:{}, openId: {}, invited_open_id: {}", sql, appId, openId, invitedOpenId);

        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, status);
                ps.setString(2, openId);
                ps.setString(3, appId);
                ps.setString(4, invitedOpenId);
                return ps;
            }
        }, keyHolder);
        return true;
    }

    /**
     * Matches on nick_name, keeps only status 0 rows in the app, and orders them oldest first by
     * create_time. Returns null when nothing matches.
     */
    @Override
    public List<GongzhonghaoInviteUserConnPo> getUserListByNickname(String nickname, String appId) {
        String sql = "select * from um.am_gongzhonghao_invite_user_conn where nick_name=? and status=0 and app_id= ? order by create_time";
        List<Object> params = new ArrayList<>();
        params.add(nickname);
        params.add(appId);
        return getResult(sql, params);
    }

    /**
     * The openId argument is compared against invited_open_id, not open_id, and results come
     * newest first. Returns null when nothing matches.
     */
    @Override
    public List<GongzhonghaoInviteUserConnPo> getUserListByOpenId(String openId, String appId) {
        String sql = "select * from um.am_gongzhonghao_invite_user_conn where invited_open_id=? " +
                "and status=0 and app_id= ? order by create_time desc";
        List<Object> params = new ArrayList<>();
        params.add(openId);
        params.add(appId);
        return getResult(sql, params);
    }

    /**
     * count(*) always yields exactly one row, so queryForObject returns 0 when nothing matches
     * instead of throwing.
     */
    @Override
    public Integer getInviteCount(String appId, String openId, Integer taskId) {
        String sql = "select count(*) from um.am_gongzhonghao_invite_user_conn where app_Id=? " +
                "and open_id=? and task_id=? and status=1";
        List<Object> params = new ArrayList<>();
        params.add(appId);
        params.add(openId);
        params.add(taskId);

        return getJdbcTemplate().queryForObject(sql, params.toArray(), Integer.class);
    }

    /**
     * JdbcTemplate.query returns an empty list when no rows match, and this helper turns that into
     * null. Callers must therefore null-check the result rather than test it for emptiness.
     * Results are logged only when at least one row came back.
     */
    private List<GongzhonghaoInviteUserConnPo> getResult(String sql, List<Object> params) {
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            List<GongzhonghaoInviteUserConnPo> userConnPos = getJdbcTemplate().query(sql, params.toArray(),
                    new RowMapper<GongzhonghaoInviteUserConnPo>() {
                        @Override
                        public GongzhonghaoInviteUserConnPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildInviteUserConnPo(rs);
                        }
                    });
            if (null == userConnPos || userConnPos.size() == 0) {
                return null;
            } else {
                log.info("result: {}", gson.toJson(userConnPos));
                return userConnPos;
            }
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * The id column is not copied. ResultSet.getInt returns 0 for SQL NULL, so a NULL status or
     * task_id reads as 0.
     */
    private GongzhonghaoInviteUserConnPo buildInviteUserConnPo(ResultSet rs) throws SQLException {
        GongzhonghaoInviteUserConnPo userConnPo = new GongzhonghaoInviteUserConnPo();
        userConnPo.setAppId(rs.getString("app_id"));
        userConnPo.setOpenId(rs.getString("open_id"));
        userConnPo.setInvitedOpenId(rs.getString("invited_open_id"));
        userConnPo.setStatus(rs.getInt("status"));
        userConnPo.setTaskId(rs.getInt("task_id"));
        userConnPo.setNickName(rs.getString("nick_name"));
        userConnPo.setCreateTime(rs.getTimestamp("create_time"));
        userConnPo.setUpdateTime(rs.getTimestamp("update_time"));
        return userConnPo;
    }
}
