/*
 * Reads and writes authorized gongzhonghao rows in um.am_authorized_gongzhonghao_info through
 * Spring's JdbcTemplate, keyed mainly by app id and by account id. Deletion is soft: is_del is set
 * to 1, while both save and update write is_del as 0. Because the existence check in saveOrUpdate
 * ignores is_del, saving a deleted app id again revives its row instead of inserting a second one.
 * Reads differ in whether they skip deleted or unverified rows. Single-row reads turn an empty
 * result into null, and every read that returns row objects builds them with
 * buildAuthorizedGongzhonghaoPo.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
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

/**
 * Registered as a Spring bean under an explicit name. All SQL runs through the JdbcTemplate
 * returned by getJdbcTemplate from the AdDaoSupport parent.
 */
@Component("authorizedGongzhonghaoDao")
public class AuthorizedGongzhonghaoDaoImpl extends AdDaoSupport implements AuthorizedGongzhonghaoDao {
    private static final Logger log = LoggerFactory.getLogger(AuthorizedGongzhonghaoDaoImpl.class);
    /**
     * Used only to turn query parameters into JSON for the log lines.
     */
    private static Gson gson = new Gson();

    @Override
    public Integer save(final AuthorizedGongzhonghaoPo gongzhonghaoPo) {
        final String sql = " INSERT INTO um.am_authorized_gongzhonghao_info" +
                "(account_id, app_id, refresh_token, func_info, " +
                "nick_name, head_img, service_type, verify_type, " +
                "gongzhonghao_id, alias, qrcode_url, is_del) " +
                " VALUES" +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("保存新绑定公众号: sql: {}, params: {}", sql, gongzhonghaoPo.getAppId());
        try {
            getJdbcTemplate().update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    // RETURN_GENERATED_KEYS is what lets the keyHolder receive the new row's key;
                    // without it getKey() would have nothing to return.
                    PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    ps.setInt(1, gongzhonghaoPo.getAccountId());
                    ps.setString(2, gongzhonghaoPo.getAppId());
                    ps.setString(3, gongzhonghaoPo.getRefreshToken());
                    ps.setString(4, gongzhonghaoPo.getFuncInfo());

                    ps.setString(5, gongzhonghaoPo.getNickName());
                    ps.setString(6, gongzhonghaoPo.getHeadImg());
                    ps.setInt(7, gongzhonghaoPo.getServiceType());
                    ps.setInt(8, gongzhonghaoPo.getVerifyType());

                    ps.setString(9, gongzhonghaoPo.getGongzhonghaoId());
                    ps.setString(10, gongzhonghaoPo.getAlias());
                    ps.setString(11, gongzhonghaoPo.getQrcodeUrl());
                    // New bindings always start as not deleted, whatever isDel the passed object
                    // holds.
                    ps.setInt(12, 0);

                    return ps;
                }
            }, keyHolder);
            // If the driver reports no generated key, getKey() is null and the NPE here falls into
            // the catch below, so the method returns null.
            log.info("keyHolder.getKey().intValue(): {}", keyHolder.getKey().intValue());
            return keyHolder.getKey().intValue();
        } catch (Exception ex) {
            log.info("保存新绑定公众号错误: {}", ex);
            return null;
        }
    }

    @Override
    public Integer update(final AuthorizedGongzhonghaoPo gongzhonghaoPo) {
        final String sql = "update um.am_authorized_gongzhonghao_info " +
                "set account_id= ?, refresh_token=?, func_info=?, " +
                "nick_name=?, head_img=?, service_type=?, " +
                "verify_type=?, gongzhonghao_id=?, alias=?, " +
                "qrcode_url=?, is_del=? where app_id = ?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("保存新绑定公众号: sql: {}, params: {}", sql, gongzhonghaoPo.getAppId());
        try {
            int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    ps.setInt(1, gongzhonghaoPo.getAccountId());
                    ps.setString(2, gongzhonghaoPo.getRefreshToken());
                    ps.setString(3, gongzhonghaoPo.getFuncInfo());

                    ps.setString(4, gongzhonghaoPo.getNickName());
                    ps.setString(5, gongzhonghaoPo.getHeadImg());
                    ps.setInt(6, gongzhonghaoPo.getServiceType());
                    ps.setInt(7, gongzhonghaoPo.getVerifyType());

                    ps.setString(8, gongzhonghaoPo.getGongzhonghaoId());
                    ps.setString(9, gongzhonghaoPo.getAlias());
                    ps.setString(10, gongzhonghaoPo.getQrcodeUrl());
                    // is_del is forced back to 0, so updating a soft-deleted row makes it active
                    // again.
                    ps.setInt(11, 0);
                    // app_id is only the WHERE key, bound last as parameter 12 after the eleven
                    // SET values; the app id itself is never changed.
                    ps.setString(12, gongzhonghaoPo.getAppId());

                    return ps;
                }
            }, keyHolder);
            log.info("ret: {}", ret);
            return ret;
        } catch (Exception ex) {
            log.error("保存新绑定公众号错误: {}", ex);
            return null;
        }

    }

    @Override
    public Integer saveOrUpdate(AuthorizedGongzhonghaoPo gongzhonghaoPo){
        if(getAuthorizedGongzhonghaoByAppid(gongzhonghaoPo.getAppId()) == null){
            return save(gongzhonghaoPo);
        }
        return update(gongzhonghaoPo);
    }

    @Override
    public AuthorizedGongzhonghaoPo getAuthorizedGongzhonghaoByAppid(String appid) {
        // No is_del filter, so soft-deleted rows are found too; saveOrUpdate relies on this.
        // queryForObject throws on zero rows, which the catch turns into null; more than one row
        // with the same app id is not caught and propagates.
        String sql = " SELECT * FROM um.am_authorized_gongzhonghao_info WHERE app_id = ? ";
        List<Object> params = new ArrayList<Object>();

        params.add(appid);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql,
                    params.toArray(),
                    new RowMapper<AuthorizedGongzhonghaoPo>() {
                        public AuthorizedGongzhonghaoPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildAuthorizedGongzhonghaoPo(rs);
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public Integer deleteAuthorizedGongzhonghaoByAppid(final String appid){
        final String sql = " UPDATE um.am_authorized_gongzhonghao_info SET is_del= ? WHERE app_id = ? ";
        KeyHolder keyHolder = new GeneratedKeyHolder();

        log.info("updateStatus - sql:{}, appid: {}", sql, appid);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

                // 1 is the deleted marker; every insert and update in this class writes 0.
                ps.setInt(1, 1);
                ps.setString(2, appid);
                return ps;
            }
        }, keyHolder);

        log.info("ret: {}", ret);
        return ret;
    }


    @Override
    public List<AuthorizedGongzhonghaoPo> getGongzhonghaoAccountList(Integer accountId) {
        // Only active rows are listed, and verify_type -1 rows are left out; those are the ones
        // getLatestNotVerifyGongzhonghao picks up. No match gives an empty list rather than null.
        String sql = "select * from um.am_authorized_gongzhonghao_info where account_id = ? and is_del=0 and verify_type<>-1";
        List<Object> params = new ArrayList<Object>();

        params.add(accountId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            List<AuthorizedGongzhonghaoPo> accountPoList = getJdbcTemplate().query(sql,
                    params.toArray(),
                    new RowMapper<AuthorizedGongzhonghaoPo>() {
                        public AuthorizedGongzhonghaoPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildAuthorizedGongzhonghaoPo(rs);
                        }
                    });
            log.info("result: {}", accountPoList == null ? 0 : accountPoList.size());
            return accountPoList;
        } catch (EmptyResultDataAccessException e) {
            log.info("exception: {}", e);
            return null;
        }
    }

    @Override
    public AuthorizedGongzhonghaoPo getLatestNotVerifyGongzhonghao(Integer accountId) {
        // TIMESTAMPDIFF(HOUR, …) counts whole hours and truncates, so "< 1" means updated less
        // than 60 minutes ago: 59 minutes gives 0 and is kept, 61 minutes gives 1 and is dropped.
        // The newest such row wins, and null comes back if none qualifies.
        String sql = "select * from um.am_authorized_gongzhonghao_info where account_id = ?" +
                " and is_del=0 and verify_type=-1" +
                " and TIMESTAMPDIFF(HOUR, update_time, now()) < 1" +
                " order by update_time desc limit 1";
        List<Object> params = new ArrayList<Object>();

        params.add(accountId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            AuthorizedGongzhonghaoPo gongzhonghaoPo = getJdbcTemplate().queryForObject(sql,
                    params.toArray(),
                    new RowMapper<AuthorizedGongzhonghaoPo>() {
                        public AuthorizedGongzhonghaoPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildAuthorizedGongzhonghaoPo(rs);
                        }
                    });
            log.info("result: {}", gongzhonghaoPo == null ? null : gongzhonghaoPo.getAppId());
            return gongzhonghaoPo;
        } catch (EmptyResultDataAccessException e) {
            log.info("exception: {}", e);
            return null;
        }
    }

    @Override
    public String getOneAppIdByAccountId(Integer accountId) {
        // Takes the row with the lowest id for the account, including deleted and unverified rows,
        // so the result can be an app id that is no longer active.
        String sql = "select app_id from um.am_authorized_gongzhonghao_info where account_id = ? order by id limit 1";
        List<Object> params = new ArrayList<Object>();

        params.add(accountId);
        log.info("sql: {}, params: {}", sql, params);
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), String.class);
        } catch (EmptyResultDataAccessException e) {
            log.info("exception: {}", e);
            return null;
        }
    }

    @Override
    public AuthorizedGongzhonghaoPo getInfoByAppid(String appId) {
        // Unlike getAuthorizedGongzhonghaoByAppid, this one skips deleted rows. The limit 1 keeps
        // queryForObject from failing if duplicates exist.
        String sql = "select * from um.am_authorized_gongzhonghao_info where app_id=? and is_del=0 limit 1";
        List<Object> params = new ArrayList<Object>();

        params.add(appId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql,
                    params.toArray(),
                    new RowMapper<AuthorizedGongzhonghaoPo>() {
                        public AuthorizedGongzhonghaoPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildAuthorizedGongzhonghaoPo(rs);
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            log.info("exception: {}", e);
            return null;
        }
    }

    @Override
    public AuthorizedGongzhonghaoPo getInfoByGongzhonghaoId(String gongzhonghaoId) {
        // There is no is_del filter and no limit, so a deleted row can be returned. Two rows
        // sharing a gongzhonghao id make queryForObject throw an exception that is not caught
        // here.
        String sql = "select * from um.am_authorized_gongzhonghao_info where gongzhonghao_id=?";
        List<Object> params = new ArrayList<Object>();

        params.add(gongzhonghaoId);

        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql,
                    params.toArray(),
                    new RowMapper<AuthorizedGongzhonghaoPo>() {
                        public AuthorizedGongzhonghaoPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildAuthorizedGongzhonghaoPo(rs);
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            log.info("exception: {}", e);
            return null;
        }
    }

    /**
     * Copies the bound columns into a new object. The row id and update_time are not read, so
     * objects from these queries carry neither.
     */
    private AuthorizedGongzhonghaoPo buildAuthorizedGongzhonghaoPo(ResultSet rs) throws SQLException {
        AuthorizedGongzhonghaoPo gongzhonghaoPo = new AuthorizedGongzhonghaoPo();
        gongzhonghaoPo.setAccountId(rs.getInt("account_id"));
        gongzhonghaoPo.setAppId(rs.getString("app_id"));
        gongzhonghaoPo.setRefreshToken(rs.getString("refresh_token"));
        gongzhonghaoPo.setFuncInfo(rs.getString("func_info"));
        gongzhonghaoPo.setNickName(rs.getString("nick_name"));
        gongzhonghaoPo.setHeadImg(rs.getString("head_img"));
        // getInt yields 0 when the column is SQL NULL, so a null service_type, verify_type or
        // account_id arrives as 0 rather than null.
        gongzhonghaoPo.setServiceType(rs.getInt("service_type"));
        gongzhonghaoPo.setVerifyType(rs.getInt("verify_type"));
        gongzhonghaoPo.setGongzhonghaoId(rs.getString("gongzhonghao_id"));
        gongzhonghaoPo.setAlias(rs.getString("alias"));
        gongzhonghaoPo.setQrcodeUrl(rs.getString("qrcode_url"));
        gongzhonghaoPo.setIsDel(rs.getInt("is_del"));
        return gongzhonghaoPo;
    }
}
