/*
 * Stores and reads rows of um.am_gongzhonghao_user_union_id_conn, each linking an app id and open
 * id to a union id. Rows are inserted with their generated id returned, rewritten by id, and
 * looked up by the app id and open id pair. None of these methods catch database exceptions except
 * the lookup's empty-result case, which becomes null.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUserUnionIdConnDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUserUnionIdConnPo;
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
import org.springframework.stereotype.Repository;

@Repository
public class GongzhonghaoUserUnionIdConnDaoImpl extends AdDaoSupport implements GongzhonghaoUserUnionIdConnDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoUserUnionIdConnDaoImpl.class);


    /**
     * Copies the three link fields out of the object. Any id already set on it is ignored, and the
     * object is not given the new key.
     */
    @Override
    public int save(GongzhonghaoUserUnionIdConnPo gongzhonghaoUserUnionIdConnPo) {
        return save(gongzhonghaoUserUnionIdConnPo.getAppId(), gongzhonghaoUserUnionIdConnPo.getOpenId(), gongzhonghaoUserUnionIdConnPo.getUnionId());
    }

    /**
     * Inserts one row and returns its database-generated id. Spring exceptions from the insert,
     * and a NullPointerException if no key comes back, propagate to the caller.
     */
    @Override
    public int save(final String appId, final String openId, final String unionId) {
        final String sql = " INSERT INTO um.am_gongzhonghao_user_union_id_conn(app_id, open_id, union_id) " +
                " VALUES(?, ?, ?) ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, app_id:{}, open_id: {}, union_id: {}", sql, appId, openId, unionId);

        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setString(1, appId);
                ps.setString(2, openId);
                ps.setString(3, unionId);
                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): {}", keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    /**
     * Overwrites all three link columns of the row with the object's id. Returns the count of rows
     * changed, which is 0 when that id does not exist.
     */
    @Override
    public int update(final GongzhonghaoUserUnionIdConnPo gongzhonghaoUserUnionIdConnPo) {
        final String sql = " UPDATE um.am_gongzhonghao_user_union_id_conn "
                + " SET app_id = ?, open_id = ?, union_id = ? "
                + " WHERE id = ? ";

        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, gongzhonghaoUserUnionIdConnPo:{}", sql, gongzhonghaoUserUnionIdConnPo);

        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setString(1, gongzhonghaoUserUnionIdConnPo.getAppId());
                ps.setString(2, gongzhonghaoUserUnionIdConnPo.getOpenId());
                ps.setString(3, gongzhonghaoUserUnionIdConnPo.getUnionId());
                // The id fills the WHERE clause, so it must be set on the object before calling.
                ps.setInt(4, gongzhonghaoUserUnionIdConnPo.getId());
                return ps;
            }
        }, keyHolder);

        log.info("ret: {}", ret);
        return ret;
    }

    /**
     * Expects at most one row for each app id and open id pair.
     */
    @Override
    public GongzhonghaoUserUnionIdConnPo getGongzhonghaoUserUnionIdConnPoByAppIdAndOpenId(String appId, String openId) {
        String sql = " SELECT * FROM um.am_gongzhonghao_user_union_id_conn WHERE app_id = ? AND open_id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(appId);
        params.add(openId);
        log.info("sql: {}, params: {}", sql, new Gson().toJson(params));


        // queryForObject throws EmptyResultDataAccessException for zero rows, and that is mapped
        // to null here. More than one row raises IncorrectResultSizeDataAccessException, which is
        // not caught and reaches the caller.
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoUserUnionIdConnPo>() {
                        @Override
                        public GongzhonghaoUserUnionIdConnPo mapRow(ResultSet rs, int rowNum) throws SQLException {
                            return buildGongzhonghaoUserUnionIdConnPo(rs);
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Maps the four columns of the current row; the caller positions the cursor.
     */
    private GongzhonghaoUserUnionIdConnPo buildGongzhonghaoUserUnionIdConnPo(ResultSet rs) throws SQLException {
        GongzhonghaoUserUnionIdConnPo gongzhonghaoUserUnionIdConnPo = new GongzhonghaoUserUnionIdConnPo();
        gongzhonghaoUserUnionIdConnPo.setId(rs.getInt("id"));
        gongzhonghaoUserUnionIdConnPo.setAppId(rs.getString("app_id"));
        gongzhonghaoUserUnionIdConnPo.setOpenId(rs.getString("open_id"));
        gongzhonghaoUserUnionIdConnPo.setUnionId(rs.getString("union_id"));
        return gongzhonghaoUserUnionIdConnPo;
    }
}
