/*
 * Reads and writes rows of the um.am_admin table through the JdbcTemplate obtained from
 * AdDaoSupport, turning each full row into an AdminPo via buildAdminPo. Single-row lookups return
 * null when nothing matches, either by catching EmptyResultDataAccessException or by taking the
 * first element of a list query. saveOrUpdate chains these lookups: an explicit id means update;
 * otherwise it searches by account and wechat id, then by account and open id, and inserts only
 * when neither search finds a row. The two id-map methods share one helper that adds a placeholder
 * per argument to an IN clause and folds the distinct (open_id, wechat_id) pairs into a HashMap.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.AdminDao;
import com.ixtavan.umgzh.dal.enums.AdminStatusEnum;
import com.ixtavan.umgzh.dal.po.AdminPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Service;

/**
 * Exposed as the Spring bean "adminDao"; every query goes through the JdbcTemplate from
 * AdDaoSupport.
 */
@Slf4j
@Service("adminDao")
public class AdminDaoImpl extends AdDaoSupport implements AdminDao {
    /**
     * Inserts one row and returns the database-generated key, not a row count; the id on the
     * passed AdminPo is left unchanged.
     */
    @Override
    public int save(final AdminPo adminPo) {
        final String sql = "INSERT INTO um.am_admin(account_id, open_id, wechat_id, admin_type, status) " +
                " VALUES(?, ?, ?, ?, ?) ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, adminPo:{}", sql, adminPo);
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // RETURN_GENERATED_KEYS is what lets the update call fill keyHolder, which the
                // return value reads.
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, adminPo.getAccountId());
                ps.setString(2, adminPo.getOpenId());
                ps.setString(3, adminPo.getWechatId());
                ps.setInt(4, adminPo.getAdminType());
                ps.setInt(5, adminPo.getStatus());
                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    /**
     * Overwrites all five mapped columns of the row whose id equals adminPo.getId() and returns
     * the affected-row count, which is 0 when no row has that id; keyHolder is passed but never
     * read.
     */
    @Override
    public int update(final AdminPo adminPo) {
        final String sql = "UPDATE um.am_admin SET account_id = ?, open_id = ?, wechat_id = ?, admin_type = ?, "
                + "status = ? "
                + " WHERE id = ?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, adminPo:{}", sql, adminPo);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, adminPo.getAccountId());
                ps.setString(2, adminPo.getOpenId());
                ps.setString(3, adminPo.getWechatId());
                ps.setInt(4, adminPo.getAdminType());
                ps.setInt(5, adminPo.getStatus());
                ps.setInt(6, adminPo.getId());
                return ps;
            }
        }, keyHolder);
        log.info("ret: " + ret);
        return ret;
    }

    /**
     * The meaning of the return value depends on the path: after an insert it is the new id (a new
     * row with id 57 returns 57), and after an update it is the affected-row count (normally 1).
     */
    @Override
    public int saveOrUpdate(AdminPo adminPo) {
        if (adminPo.getId() != null) {
            return update(adminPo);
        }
        // In SQL, wechat_id = NULL is never true, so a null wechat id finds nothing here and falls
        // through to the open-id checks.
        AdminPo existingAdminPo = getAdminPoByAccountIdAndWechatId(adminPo.getAccountId(), adminPo.getWechatId());
        if (existingAdminPo == null) {
            // 无open id
            if (StringUtils.isBlank(adminPo.getOpenId())) {
                // With a blank open id there is nothing else to match on, so a new row is inserted
                // straight away.
                return save(adminPo);
            }
            existingAdminPo = getAdminPoByAccountIdAndOpenId(adminPo.getAccountId(), adminPo.getOpenId());
            if (existingAdminPo == null) {
                return save(adminPo);
            }
        }
        // Copying the found id both mutates the caller's object and points update at the existing
        // row instead of creating a duplicate.
        adminPo.setId(existingAdminPo.getId());
        return update(adminPo);
    }

    /**
     * queryForObject maps zero rows to the null returned by the catch, but two or more rows for
     * the pair raise IncorrectResultSizeDataAccessException, which is not caught.
     */
    @Override
    public AdminPo getAdminPoByAccountIdAndWechatId(Integer accountId, String wechatId) {
        String sql = "SELECT * FROM um.am_admin WHERE account_id = ? AND wechat_id = ?";
        List<Object> params = new ArrayList<>();
        params.add(accountId);
        params.add(wechatId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<AdminPo>() {
                @Override
                public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildAdminPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Same contract as the wechat-id lookup: null for no row, an exception for more than one.
     */
    @Override
    public AdminPo getAdminPoByAccountIdAndOpenId(Integer accountId, String openId) {
        String sql = "SELECT * FROM um.am_admin WHERE account_id = ? AND open_id = ?";
        List<Object> params = new ArrayList<>();
        params.add(accountId);
        params.add(openId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<AdminPo>() {
                @Override
                public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildAdminPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Returns every row for the account, whatever its status, or an empty list.
     */
    @Override
    public List<AdminPo> getAdminPosByAccountId(Integer accountId) {
        String sql = "SELECT * FROM um.am_admin WHERE account_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(accountId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
    }

    @Override
    public List<AdminPo> findAdminPosByOpenId(String openId) {
        String sql = " SELECT * FROM um.am_admin WHERE open_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(openId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
    }

    /**
     * Filters on union_id, a column buildAdminPo does not read, so the returned objects carry no
     * union id.
     */
    @Override
    public List<AdminPo> findAdminPosByUnionId(String unionId) {
        String sql = " SELECT * FROM um.am_admin WHERE union_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(unionId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
    }

    /**
     * Unlike getAdminPosByAccountId, this keeps only rows whose status column equals the literal
     * 1.
     */
    @Override
    public List<AdminPo> getLegalAdminPosByAccountId(Integer accountId) {
        String sql = "SELECT * FROM um.am_admin WHERE account_id = ? and status=1";
        List<Object> params = new ArrayList<>();
        params.add(accountId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
    }

    /**
     * Builds one placeholder per wechat id and lets the last one close the parenthesis: ids [a, b]
     * give "wechat_id in (  ? ,  ? ) " with params [accountId, a, b], keeping params in the same
     * order as the placeholders.
     */
    @Override
    public List<AdminPo> findAdminPosByAccountIdAndWechatIds(int accountId, List<String> wechatIds) {
        StringBuilder sql = new StringBuilder(" SELECT * FROM um.am_admin WHERE account_id = ? AND wechat_id in ( ");
        List<Object> params = new ArrayList<>();
        params.add(accountId);
        for (int i = 0; i < wechatIds.size(); i++) {
            if (i == wechatIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ? , ");
            }
            params.add(wechatIds.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
    }

    /**
     * Shared row mapper for every AdminPo query; JDBC getInt returns 0 for SQL NULL, so a null
     * account_id, admin_type or status shows up as 0.
     */
    private AdminPo buildAdminPo(ResultSet rs) throws SQLException {
        AdminPo adminPo = new AdminPo();
        adminPo.setId(rs.getInt("id"));
        adminPo.setWechatId(rs.getString("wechat_id"));
        adminPo.setOpenId(rs.getString("open_id"));
        adminPo.setAccountId(rs.getInt("account_id"));
        adminPo.setAdminType(rs.getInt("admin_type"));
        adminPo.setStatus(rs.getInt("status"));
        return adminPo;
    }

    /**
     * Leaves out rows whose status equals AdminStatusEnum.CANCEL's code and pages only when
     * pageDto is non-null.
     */
    @Override
    public List<AdminPo> findAdminPosByAccountId(Integer accountId, PageDto pageDto) {
        StringBuilder sbSql = new StringBuilder(" SELECT * FROM um.am_admin WHERE account_id = ? and status != ? ");
        List<Object> params = new ArrayList<>();
        params.add(accountId);
        params.add(AdminStatusEnum.CANCEL.getCode());
        if (pageDto != null) {
            // The offset is (pageNum - 1) * pageSize: pageNum 3 with pageSize 20 gives "limit 40,
            // 20", meaning rows 41 to 60; pageNum 1 starts at offset 0.
            int start = (pageDto.getPageNum() - 1) * pageDto.getPageSize();
            int size = pageDto.getPageSize();
            // The base SQL ends with a space, so the clause joins as "status != ? limit ?, ?".
            sbSql.append("limit ?, ?");
            params.add(start);
            params.add(size);
        }
        log.info("sql: " + sbSql.toString());
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sbSql.toString(), params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
    }

    /**
     * Returns every row with this wechat id across all accounts.
     */
    @Override
    public List<AdminPo> findAdminPosByWechatId(String wechatId) {
        String sql = " SELECT * FROM um.am_admin WHERE wechat_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(wechatId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
    }

    /**
     * Sets open_id on every row with this wechat id, in any account, and returns how many rows
     * changed.
     */
    @Override
    public int updateByWechatId(String wechatId, String openId) {
        String sql = " UPDATE um.am_admin SET open_id = ? WHERE wechat_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(openId);
        params.add(wechatId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        int count = getJdbcTemplate().update(sql, params.toArray());
        log.info("count: " + count);
        return count;
    }

    /**
     * Matches only rows whose account id is 0; a second such row for the same open id raises an
     * exception instead of returning null.
     */
    @Override
    public AdminPo getUnRegisteredAdminPoByOpenId(String openId) {
        String sql = " SELECT * FROM um.am_admin WHERE open_id = ? AND account_id = ?";
        List<Object> params = new ArrayList<>();
        params.add(openId);
        // 未完成注册 account id = 0
        params.add(0);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<AdminPo>() {
                @Override
                public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildAdminPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }

    }

    /**
     * Returns the first of possibly several rows, in whatever order the database returns them, or
     * null when the list is empty.
     */
    @Override
    public AdminPo getOneAdminPoByOpenId(String openId) {
        String sql = " SELECT * FROM um.am_admin WHERE open_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(openId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        List<AdminPo> list = getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Same first-row-or-null rule as getOneAdminPoByOpenId, keyed on wechat id.
     */
    @Override
    public AdminPo getOneAdminPoByWechatId(String wechatId) {
        String sql = " SELECT * FROM um.am_admin WHERE wechat_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(wechatId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        List<AdminPo> list = getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<AdminPo>() {
            @Override
            public AdminPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAdminPo(rs);
            }
        });
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Starts the IN query with a fresh builder on every call, because the shared helper appends to
     * the builder it is given.
     */
    List<OpenId2WechatIdPo> getOpenId2WechatIdsByOpenIds(List<String> openIds) {
        StringBuilder sql = new StringBuilder(" SELECT DISTINCT open_id, wechat_id FROM um.am_admin " +
                "WHERE open_id in ( ");

        return getOpenIds2WechatIds(sql, openIds);
    }

    /**
     * Mirror of the open-id variant, filtering on wechat_id instead.
     */
    List<OpenId2WechatIdPo> getOpenIds2WechatIdsByWechatIds(List<String> wechatIds) {
        StringBuilder sql = new StringBuilder(" SELECT DISTINCT open_id, wechat_id FROM um.am_admin " +
                "WHERE wechat_id in ( ");

        return getOpenIds2WechatIds(sql, wechatIds);
    }

    /**
     * Completes the caller's "in ( " prefix with one placeholder per argument: args [x, y, z] add
     * " ?,  ?,  ? ) " and params [x, y, z].
     */
    private List<OpenId2WechatIdPo> getOpenIds2WechatIds(StringBuilder sql, List<String> args) {
        log.info("getOpenIds2WechatIds - wechatIds => {}", args);
        // CollectionUtils.isEmpty treats null like an empty list; the null returned here is turned
        // into an empty map by both public callers.
        if (CollectionUtils.isEmpty(args)) {
            return null;
        }
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < args.size(); i++) {
            if (i == args.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(args.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<OpenId2WechatIdPo>() {
            @Override
            public OpenId2WechatIdPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildOpenId2WechatId(rs);
            }
        });
    }

    /**
     * When one open id appears with several wechat ids, each put overwrites the last, so only the
     * last pair returned survives.
     */
    @Override
    public Map<String, String> getOpenId2WechatIdMap(List<String> openIds) {
        List<OpenId2WechatIdPo> openId2WechatIdPos = getOpenId2WechatIdsByOpenIds(openIds);
        if (CollectionUtils.isEmpty(openId2WechatIdPos)) {
            // MapUtils.EMPTY_MAP is a shared unmodifiable map, so callers must not add to the
            // result in this case.
            return MapUtils.EMPTY_MAP;
        }
        Map<String, String> openId2WechatIdMap = new HashMap<>();
        for (OpenId2WechatIdPo openId2WechatIdPo : openId2WechatIdPos) {
            openId2WechatIdMap.put(openId2WechatIdPo.getOpenId(), openId2WechatIdPo.getWechatId());
        }
        return openId2WechatIdMap;
    }

    /**
     * Inverse of getOpenId2WechatIdMap; if one wechat id is paired with several open ids, the last
     * pair returned wins.
     */
    @Override
    public Map<String, String> getWechatId2OpenIdMap(List<String> wechatIds) {
        List<OpenId2WechatIdPo> openId2WechatIdPos = getOpenIds2WechatIdsByWechatIds(wechatIds);
        if (CollectionUtils.isEmpty(openId2WechatIdPos)) {
            return MapUtils.EMPTY_MAP;
        }
        Map<String, String> wechatId2OpenIdMap = new HashMap<>();
        for (OpenId2WechatIdPo openId2WechatIdPo : openId2WechatIdPos) {
            wechatId2OpenIdMap.put(openId2WechatIdPo.getWechatId(), openId2WechatIdPo.getOpenId());
        }
        return wechatId2OpenIdMap;
    }

    @Data
    class OpenId2WechatIdPo {
        private String openId;
        private String wechatId;
    }

    /**
     * Reads only the two columns selected by the DISTINCT query, so it cannot be used on full-row
     * results the way buildAdminPo is.
     */
    private OpenId2WechatIdPo buildOpenId2WechatId(ResultSet rs) throws SQLException {
        OpenId2WechatIdPo openId2WechatIdPo = new OpenId2WechatIdPo();
        openId2WechatIdPo.setOpenId(rs.getString("open_id"));
        openId2WechatIdPo.setWechatId(rs.getString("wechat_id"));
        return openId2WechatIdPo;
    }

    // for test
    public static void main(String[] args) {
        System.out.println(AdminStatusEnum.NONE.getCode());
    }
}
