/*
 * Reads and writes rows of the um.am_gongzhonghao_fans_task table through Spring's JdbcTemplate,
 * and every query that returns task objects maps rows through buildFansTaskPo. save returns the
 * generated id, while update and updateStatus return the affected-row count. The list queries
 * return null rather than an empty list when nothing matches, so callers must null-check. The
 * paged listings pair with the count methods, which use the same app id or account id filter and
 * the same status mapping (1 to is_stop=0, 2 to is_stop=1, any other value adds no filter), so a
 * page and its total describe the same rows.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoFansTaskDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoFansTaskPo;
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
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component("gongzhonghaoFansTaskDao")
public class GongzhonghaoFansTaskDaoImpl extends AdDaoSupport implements GongzhonghaoFansTaskDao {
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoFansTaskDaoImpl.class);
    /**
     * Shared Gson used only to render parameters and results into log lines.
     */
    private static Gson gson = new Gson();

    /**
     * Column order here must match the parameter indexes 1 to 13 set in save; id is not listed and
     * comes back from the database as a generated key.
     */
    private static final String INSERT_FANS_TASK_SQL =
            "insert into um.am_gongzhonghao_fans_task(topic, app_id, check_type, image_url, group_strategy_id, check_category_id, " +
                    "checked_category_id, is_stop, gongzhonghao_strategy_id, account_id, image_name, media_id, open_id) " +
                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Override
    public Integer save(final GongzhonghaoFansTaskPo fansTaskPo) {
        log.info("sql: {}, params: {}", INSERT_FANS_TASK_SQL, gson.toJson(fansTaskPo));
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                // RETURN_GENERATED_KEYS is what lets the KeyHolder receive the new id; without it
                // the key read after the update has nothing to return.
                PreparedStatement ps = con.prepareStatement(INSERT_FANS_TASK_SQL, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, fansTaskPo.getTopic());
                ps.setString(2, fansTaskPo.getAppId());
                ps.setInt(3, fansTaskPo.getCheckType());
                ps.setString(4, fansTaskPo.getImageUrl());
                ps.setInt(5, fansTaskPo.getGroupStrategyId());
                ps.setInt(6, fansTaskPo.getCheckCategoryId());
                ps.setInt(7, fansTaskPo.getCheckedCategoryId());
                ps.setInt(8, fansTaskPo.getIsStop());
                ps.setInt(9, fansTaskPo.getGongzhonghaoStrategyId());
                ps.setInt(10, fansTaskPo.getAccountId());
                ps.setString(11, fansTaskPo.getImageName());
                ps.setString(12, fansTaskPo.getMedisId());
                ps.setString(13, fansTaskPo.getOpenId());
                return ps;
            }
        }, keyHolder);
        // getKey returns the single generated key as a Number, and intValue narrows it to the int
        // id handed back to the caller.
        return keyHolder.getKey().intValue();
    }

    /**
     * Same 13 columns in the same order as the insert, plus id as the 14th parameter in the WHERE
     * clause, so every column of the row is overwritten from the Po and a partly filled Po would
     * erase data.
     */
    private String UPDATE_FANS_TASK_SQL ="update um.am_gongzhonghao_fans_task set topic=?, app_id=?, check_type=?, image_url=?, group_strategy_id=?, " +
            "check_category_id=?, checked_category_id=?, is_stop=?, gongzhonghao_strategy_id=?, account_id=?, image_name= ?, media_id=?, open_id = ? where id=?";
    @Override
    public Integer update(final GongzhonghaoFansTaskPo fansTaskPo) {
        log.info("sql: {}, params: {}", UPDATE_FANS_TASK_SQL, gson.toJson(fansTaskPo));
        KeyHolder keyHolder = new GeneratedKeyHolder();
        return getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(UPDATE_FANS_TASK_SQL, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, fansTaskPo.getTopic());
                ps.setString(2, fansTaskPo.getAppId());
                ps.setInt(3, fansTaskPo.getCheckType());
                ps.setString(4, fansTaskPo.getImageUrl());
                ps.setInt(5, fansTaskPo.getGroupStrategyId());
                ps.setInt(6, fansTaskPo.getCheckCategoryId());
                ps.setInt(7, fansTaskPo.getCheckedCategoryId());
                ps.setInt(8, fansTaskPo.getIsStop());
                ps.setInt(9, fansTaskPo.getGongzhonghaoStrategyId());
                ps.setInt(10, fansTaskPo.getAccountId());
                ps.setString(11, fansTaskPo.getImageName());
                ps.setString(12, fansTaskPo.getMedisId());
                ps.setString(13, fansTaskPo.getOpenId());
                ps.setInt(14, fansTaskPo.getId());
                return ps;
            }
        }, keyHolder);
    }

    @Override
    public Integer saveOrUpdate(GongzhonghaoFansTaskPo fansTaskPo) {
        return null;
    }

    @Override
    public Integer updateStatus(final Integer id, final Integer isStop) {
        final String sql = "update um.am_gongzhonghao_fans_task set is_stop=? where id = ?";
        log.info("sql: {}, id: {}, is_stop: {}", sql, id, isStop);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, isStop);
                ps.setInt(2, id);
                return ps;
            }
        }, keyHolder);
        log.info("result: {}", ret);
        return ret;
    }

    @Override
    public List<GongzhonghaoFansTaskPo> getFansTaskByAppId(String appId) {
        String sql = "select * from um.am_gongzhonghao_fans_task where app_id = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(appId);
        List<GongzhonghaoFansTaskPo> list = getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoFansTaskPo>() {
            @Override
            public GongzhonghaoFansTaskPo mapRow(ResultSet resultSet, int i) throws SQLException {
                return buildFansTaskPo(resultSet);
            }
        });
        if (null != list && list.size() != 0) {
            return list;
        }
        return null;
    }

    @Override
    public List<GongzhonghaoFansTaskPo> getFansTaskByAppIds(List<String> appIds, Integer status, PageDto pageDto) {
        // An empty list returns null without querying, because the loop below would leave "in ( "
        // unclosed and produce invalid SQL; appIds itself must not be null.
        if (appIds.isEmpty()) {
            return null;
        }
        // Columns are listed explicitly so create_time arrives as unix_timestamp seconds, a
        // Number, which buildFansTaskPo takes as is.
        StringBuilder sql = new StringBuilder("select id, topic, app_id, check_type, image_url, image_name, media_id," +
                "group_strategy_id, gongzhonghao_strategy_id, check_category_id, checked_category_id, is_stop, account_id, unix_timestamp(create_time) as create_time, open_id" +
                " from um.am_gongzhonghao_fans_task where app_id in ( ");
        List<Object> params = new ArrayList<Object>();
        // One placeholder per id, with the closing parenthesis after the last: three ids give "in
        // (  ?,  ?,  ? ) ", and params gets the ids in the same order.
        for (int i = 0; i < appIds.size(); i++) {
            if (i == appIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(appIds.get(i));
        }
        // status is unboxed in this comparison, so it must not be null here, unlike in
        // getFansTaskByAccountId.
        if (status == 1) { //进行中
            sql.append(" and is_stop=0");
        } else if (status == 2) { //暂停
            sql.append(" and is_stop=1");
        }
        // Newest first; the two limit placeholders are bound after all app ids, matching their
        // position in the SQL.
        sql.append(" order by create_time desc limit ?, ?");
        // pageNum is 1-based: pageNum 3 with pageSize 20 gives offset 40, so rows 41 to 60 are
        // returned.
        params.add((pageDto.getPageNum() - 1) * pageDto.getPageSize());
        params.add(pageDto.getPageSize());
        List<GongzhonghaoFansTaskPo> list = getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<GongzhonghaoFansTaskPo>() {
            @Override
            public GongzhonghaoFansTaskPo mapRow(ResultSet resultSet, int i) throws SQLException {
                return buildFansTaskPo(resultSet);
            }
        });
        log.info("result: {}", gson.toJson(list));
        if (null != list && list.size() != 0) {
            return list;
        }
        return null;
    }

    @Override
    public List<GongzhonghaoFansTaskPo> getFansTaskByAccountId(Integer accountId, Integer status, PageDto pageDto) {
        StringBuilder sql = new StringBuilder("select id, topic, app_id, check_type, image_url, image_name, media_id," +
                "group_strategy_id, gongzhonghao_strategy_id, check_category_id, checked_category_id, is_stop, account_id, unix_timestamp(create_time) as create_time, open_id" +
                " from um.am_gongzhonghao_fans_task where account_id =? ");
        List<Object> params = new ArrayList<Object>();
        params.add(accountId);
        if (status != null) {
            if (status == 1) { //进行中
                sql.append(" and is_stop=0");
            } else if (status == 2) { //暂停
                sql.append(" and is_stop=1");
            }
        }
        sql.append(" order by create_time desc");

        // The limit clause and its two parameters are added together, so the placeholder count
        // always matches params.
        if (pageDto != null) {
            sql.append(" limit ?, ?");
            params.add((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            params.add(pageDto.getPageSize());
        }

        List<GongzhonghaoFansTaskPo> list = getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<GongzhonghaoFansTaskPo>() {
            @Override
            public GongzhonghaoFansTaskPo mapRow(ResultSet resultSet, int i) throws SQLException {
                return buildFansTaskPo(resultSet);
            }
        });
        log.info("result: {}", gson.toJson(list));
        if (null != list && list.size() != 0) {
            return list;
        }
        return null;
    }

    @Override
    public Integer getFansCountByAppIds(List<String> appIds, Integer status) {
        if (appIds.isEmpty()) {
            return 0;
        }
        StringBuilder sql = new StringBuilder("select count(1) from um.am_gongzhonghao_fans_task where app_id in ( ");
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; i < appIds.size(); i++) {
            if (i == appIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(appIds.get(i));
        }
        if (status == 1) { //进行中
            sql.append(" and is_stop=0");
        } else if (status == 2) { //暂停
            sql.append(" and is_stop=1");
        }
        // A count query always yields exactly one row, so queryForObject returns a value and never
        // throws for no result.
        return getJdbcTemplate().queryForObject(sql.toString(), params.toArray(), Integer.class);
    }

    @Override
    public Integer getFansCountByAccountId(Integer accountId, Integer status) {
        StringBuilder sql = new StringBuilder("select count(1) from um.am_gongzhonghao_fans_task where account_id = ?");
        List<Object> params = new ArrayList<Object>();
        params.add(accountId);
        if (status != null) {
            if (status == 1) { //进行中
                sql.append(" and is_stop=0");
            } else if (status == 2) { //暂停
                sql.append(" and is_stop=1");
            }
        }
        return getJdbcTemplate().queryForObject(sql.toString(), params.toArray(), Integer.class);
    }

    @Override
    public List<GongzhonghaoFansTaskPo> getShenheFansTasks(String appId, int checkCategoryId) {
        String sql = "select * from um.am_gongzhonghao_fans_task where app_id=? and check_category_id=? and is_stop=0";
        List<Object> params = new ArrayList<Object>();
        params.add(appId);
        params.add(checkCategoryId);
        List<GongzhonghaoFansTaskPo> list = getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoFansTaskPo>() {
            @Override
            public GongzhonghaoFansTaskPo mapRow(ResultSet resultSet, int i) throws SQLException {
                return buildFansTaskPo(resultSet);
            }
        });
        if (null != list && list.size() != 0) {
            return list;
        }
        return null;
    }

    @Override
    public GongzhonghaoFansTaskPo getFansTaskById(Integer id) {
        String sql = "select * from um.am_gongzhonghao_fans_task where id = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(id);
        List<GongzhonghaoFansTaskPo> list = getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoFansTaskPo>() {
            @Override
            public GongzhonghaoFansTaskPo mapRow(ResultSet resultSet, int i) throws SQLException {
                return buildFansTaskPo(resultSet);
            }
        });
        if (null != list && list.size() != 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public List<Integer> getShenheCategoryIds() {
        String sql = "select check_category_id from um.am_gongzhonghao_fans_task where is_stop=0";
        // The empty argument array matches the SQL, which has no placeholders.
        List<Integer> list = getJdbcTemplate().query(sql, new ArrayList<Object>().toArray(), new RowMapper<Integer>() {
            @Override
            public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getInt("check_category_id");
            }
        });
        if (list != null && list.size() != 0) {
            return list;
        }
        return null;
    }

    @Override
    public List<GongzhonghaoFansTaskPo> getShenheFansTasks(int checkCategoryId) {
        String sql = "select * from um.am_gongzhonghao_fans_task where check_category_id=? and is_stop=0";
        List<Object> params = new ArrayList<Object>();
        params.add(checkCategoryId);
        log.info("sql: {}, params:{}", sql, gson.toJson(params));
        List<GongzhonghaoFansTaskPo> list = getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoFansTaskPo>() {
            @Override
            public GongzhonghaoFansTaskPo mapRow(ResultSet resultSet, int i) throws SQLException {
                return buildFansTaskPo(resultSet);
            }
        });
        if (null != list && list.size() != 0) {
            return list;
        }
        return null;
    }

    @Override
    public List<GongzhonghaoFansTaskPo> getCheckedFansTasks(int checkedCategoryId) {
        String sql = "select * from um.am_gongzhonghao_fans_task where checked_category_id=? and is_stop=0";
        List<Object> params = new ArrayList<Object>();
        params.add(checkedCategoryId);
        List<GongzhonghaoFansTaskPo> list = getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoFansTaskPo>() {
            @Override
            public GongzhonghaoFansTaskPo mapRow(ResultSet resultSet, int i) throws SQLException {
                return buildFansTaskPo(resultSet);
            }
        });
        if (null != list && list.size() != 0) {
            return list;
        }
        return null;
    }

    /**
     * Shared row mapper. The paged queries supply create_time as epoch seconds, while the select *
     * queries supply the raw DATETIME column, turned into epoch seconds here. SQL NULL in an int
     * column arrives as 0.
     */
    GongzhonghaoFansTaskPo buildFansTaskPo(ResultSet rs) throws SQLException {
        GongzhonghaoFansTaskPo taskPo = new GongzhonghaoFansTaskPo();
        taskPo.setId(rs.getInt("id"));
        taskPo.setTopic(rs.getString("topic"));
        taskPo.setAppId(rs.getString("app_id"));
        taskPo.setCheckType(rs.getInt("check_type"));
        taskPo.setImageUrl(rs.getString("image_url"));
        taskPo.setImageName(rs.getString("image_name"));
        taskPo.setMedisId(rs.getString("media_id"));
        taskPo.setGroupStrategyId(rs.getInt("group_strategy_id"));
        taskPo.setGongzhonghaoStrategyId(rs.getInt("gongzhonghao_strategy_id"));
        taskPo.setCheckedCategoryId(rs.getInt("checked_category_id"));
        taskPo.setCheckCategoryId(rs.getInt("check_category_id"));
        taskPo.setIsStop(rs.getInt("is_stop"));
        taskPo.setAccountId(rs.getInt("account_id"));
        // getTime is in milliseconds, and integer division by 1000 drops the fraction, so 5999 ms
        // becomes 5 seconds.
        taskPo.setCreateTime(rs.getObject("create_time") instanceof Number ? rs.getInt("create_time")
                : (int) (rs.getTimestamp("create_time").getTime() / 1000));
        taskPo.setOpenId(rs.getString("open_id"));
        return taskPo;
    }



}
