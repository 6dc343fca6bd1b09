/*
 * Reads wechat_id values from the um.am_admin table for one account through the inherited
 * JdbcTemplate. Each method binds its parameters by position and logs the SQL and the parameters
 * as JSON before running the query. The two single-value lookups turn a missing row into null. The
 * two list lookups return the wechat_id of each matching row.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoAccountDao;
import com.google.gson.Gson;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GongzhonghaoAccountDaoImpl extends AdDaoSupport implements GongzhonghaoAccountDao {

    @Override
    public String getUAccount(Integer accountId) {
        // At most one row should match admin_type 2 with status 1 for an account. Spring's
        // queryForObject throws IncorrectResultSizeDataAccessException when several rows match,
        // and that exception is not caught here.
        String sql = "SELECT wechat_id FROM " + "um.am_admin WHERE account_id = ? and admin_type=2 and status=1";
        List<Object> params = new ArrayList<Object>();
        params.add(accountId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), String.class);
        } catch (EmptyResultDataAccessException e) {
            // A missing row becomes null instead of an exception, so callers must check for null.
            return null;
        }
    }

    @Override
    public String getWechatId(Integer accountId, String openid) {
        // Unlike the other lookups, this one has no status or admin_type filter, so it also
        // matches rows that are not active.
        String sql = "SELECT wechat_id FROM " + "um.am_admin WHERE account_id = ? and open_id = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(accountId);
        params.add(openid);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }

    }

    @Override
    public List<String> getUHelper(Integer accountId) {
        // Selects admin_type 1 rows with status 1. An account can have several, so every matching
        // wechat_id is returned in the list.
        String sql = "SELECT wechat_id FROM " + "um.am_admin WHERE account_id = ? and admin_type=1 and status=1";
        List<Object> params = new ArrayList<Object>();
        params.add(accountId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try {
            return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<String>() {

                @Override
                public String mapRow(ResultSet rs, int i) throws SQLException {
                    return rs.getString("wechat_id");
                }

            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }


    @Override
    public List<String> getAllWechats(Integer accountId) {
        // This has no admin_type filter, so it returns active rows of type 1 and type 2 alike. It
        // is the union of what getUAccount and getUHelper return.
        String sql = "SELECT wechat_id FROM " + "um.am_admin WHERE account_id = ? and status=1";
        List<Object> params = new ArrayList<Object>();
        params.add(accountId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try {
            return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<String>() {

                @Override
                public String mapRow(ResultSet rs, int i) throws SQLException {
                    return rs.getString("wechat_id");
                }

            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }
}
