/*
 * Reads and writes rows of um.am_group_strategy_category_conn, which pairs a strategy id with a
 * category id, through the JdbcTemplate that AdDaoSupport provides. Inserts return the key
 * generated by the database, and deletes return the number of rows they removed. Lookups by one or
 * many strategy or category ids turn each row into a po through buildGroupStrategyCategoryConnPo.
 * The paged strategy-id query and the count query build the same IN list and the same optional
 * keyword filter, so a change to one filter must be made in both to keep page contents and totals
 * consistent. Every statement and its parameters are logged at info level before they run.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GroupStrategyCategoryConnDao;
import com.ixtavan.umgzh.dal.def.GroupStrategyReplyType;
import com.ixtavan.umgzh.dal.po.GroupStrategyCategoryConnPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class GroupStrategyCategoryConnDaoImpl extends AdDaoSupport implements GroupStrategyCategoryConnDao {
    private static final Logger log = LoggerFactory.getLogger(GroupStrategyCategoryConnDaoImpl.class);

    @Override
    public int save(final GroupStrategyCategoryConnPo groupStrategyCategoryConnPo) {
        // Only strategy_id and category_id are supplied; id is left for the database to generate
        // and is read back through the key holder.
        final String sql = "INSERT INTO um.am_group_strategy_category_conn(strategy_id, category_id) "
                + " VALUES(?, ?) ";

        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, groupStrategyCategoryConnPo:{}", sql, groupStrategyCategoryConnPo);
        this.getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // RETURN_GENERATED_KEYS is what fills keyHolder; without it getKey() returns null
                // and the intValue() calls below throw a NullPointerException.
                PreparedStatement ps = connection
                        .prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, groupStrategyCategoryConnPo.getStrategyId());
                ps.setInt(2, groupStrategyCategoryConnPo.getCategoryId());
                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        // getKey() returns a Number, which is narrowed to int here as the new row's id.
        return keyHolder.getKey().intValue();
    }

    @Override
    public int deleteById(int id) {
        // Returns 1 when the row existed and 0 when no row has that id.
        String sql = " DELETE FROM um.am_group_strategy_category_conn WHERE id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(id);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        int ret = this.getJdbcTemplate().update(sql, params.toArray());
        log.info("ret: " + ret);
        return ret;
    }

    @Override
    public int deleteByStrategyId(int strategyId) {
        // Removes every link of the strategy at once, so the result may be 0, 1 or more.
        String sql = " DELETE FROM um.am_group_strategy_category_conn WHERE strategy_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(strategyId);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        int ret = this.getJdbcTemplate().update(sql, params.toArray());
        log.info("ret: " + ret);
        return ret;
    }

    @Override
    public int deleteByCategoryId(int categoryId) {
        // Removes every link of the category, so the result counts one row per strategy that was
        // linked to it.
        String sql = " DELETE FROM um.am_group_strategy_category_conn WHERE category_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(categoryId);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        int ret = this.getJdbcTemplate().update(sql, params.toArray());
        log.info("ret: " + ret);
        return ret;
    }

    @Override
    public int deleteByCategoryIds(List<Integer> categoryIds) {
        StringBuilder sql = new StringBuilder(" DELETE FROM um.am_group_strategy_category_conn " +
                "WHERE category_id IN ( ");
        List<Object> params = new ArrayList<>();
        // Builds one placeholder per id, closing the parenthesis on the last one; for [4, 7, 9]
        // the clause becomes "IN (  ?,  ?,  ? ) " with params [4, 7, 9]. The list must not be
        // empty, or the clause is left open and the statement is not valid SQL.
        for (int i = 0; i < categoryIds.size(); ++i) {
            if (i == categoryIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        int ret = this.getJdbcTemplate().update(sql.toString(), params.toArray());
        log.info("ret: " + ret);
        return ret;
    }

    @Override
    public List<GroupStrategyCategoryConnPo> getGroupStrategyCategoryConnPosByStrategyId(int strategyId) {
        // SELECT * must return at least the id, strategy_id and category_id columns, because the
        // row builder reads them by name.
        String sql = "SELECT * FROM um.am_group_strategy_category_conn WHERE strategy_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(strategyId);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        // Returns an empty list when the strategy has no links.
        return this.getJdbcTemplate().query(sql, params.toArray(),
                new RowMapper<GroupStrategyCategoryConnPo>() {
                    @Override
                    public GroupStrategyCategoryConnPo
                    mapRow(ResultSet rs, int i) throws SQLException {
                        return buildGroupStrategyCategoryConnPo(rs);
                    }
                });
    }

    @Override
    public List<GroupStrategyCategoryConnPo> getGroupStrategyCategoryConnPosByStrategyIds(List<Integer> strategyIds) {
        StringBuilder sql = new StringBuilder("SELECT * FROM um.am_group_strategy_category_conn " +
                "WHERE strategy_id IN ( ");
        List<Object> params = new ArrayList<>();
        // Same placeholder loop as the delete: one "?" per strategy id, in list order, and the
        // list must be non-empty.
        for (int i = 0; i < strategyIds.size(); ++i) {
            if (i == strategyIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(strategyIds.get(i));
        }


        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return this.getJdbcTemplate().query(sql.toString(), params.toArray(),
                new RowMapper<GroupStrategyCategoryConnPo>() {
                    @Override
                    public GroupStrategyCategoryConnPo
                    mapRow(ResultSet rs, int i) throws SQLException {
                        return buildGroupStrategyCategoryConnPo(rs);
                    }
                });
    }

    @Override
    public List<GroupStrategyCategoryConnPo> getGroupStrategyCategoryConnPosByCategoryId(int categoryId) {
        String sql = "SELECT * FROM um.am_group_strategy_category_conn WHERE category_id = ? ";
        List<Object> params = new ArrayList<>();
        params.add(categoryId);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return this.getJdbcTemplate().query(sql, params.toArray(),
                new RowMapper<GroupStrategyCategoryConnPo>() {
                    @Override
                    public GroupStrategyCategoryConnPo
                    mapRow(ResultSet rs, int i) throws SQLException {
                        return buildGroupStrategyCategoryConnPo(rs);
                    }
                });
    }

    @Override
    public List<GroupStrategyCategoryConnPo> getGroupStrategyCategoryConnPosByCategoryIds(List<Integer> categoryIds) {
        StringBuilder sql = new StringBuilder("SELECT * FROM um.am_group_strategy_category_conn " +
                "WHERE category_id in ( ");
        List<Object> params = new ArrayList<>();
        // Placeholders and params are appended in the same order, so the n-th "?" binds the n-th
        // category id.
        for (int i = 0; i < categoryIds.size(); ++i) {
            if (i == categoryIds.size() - 1) {
                sql.append(" ? )");
            } else {
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        return this.getJdbcTemplate().query(sql.toString(), params.toArray(),
                new RowMapper<GroupStrategyCategoryConnPo>() {
                    @Override
                    public GroupStrategyCategoryConnPo
                    mapRow(ResultSet rs, int i) throws SQLException {
                        return buildGroupStrategyCategoryConnPo(rs);
                    }
                });
    }

    /**
     * 关键词为空时
     */
    @Override
    public List<Integer> getStrategyIdsByCategoryIds(List<Integer> categoryIds, PageDto pageDto) {
        // DISTINCT yields each strategy once, even when it is linked to several of the given
        // categories.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT strategy_id FROM um.am_group_strategy_category_conn " +
                "WHERE category_id in ( ");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < categoryIds.size(); ++i) {
            if (i == categoryIds.size() - 1) {
                sql.append(" ? )");
            } else {
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }

        // Descending order fixes the row order, so consecutive pages neither overlap nor skip
        // strategies.
        sql.append(" ORDER BY strategy_id DESC ");

        sql.append(" LIMIT ?, ? ");
        // pageNum counts from 1; with pageNum 3 and pageSize 20, start is 40 and the query returns
        // the 41st to 60th strategy ids.
        int start = (pageDto.getPageNum() - 1) * pageDto.getPageSize();
        int size = pageDto.getPageSize();
        // The offset and size go after the category ids, matching the order of the placeholders in
        // the SQL.
        params.add(start);
        params.add(size);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        return this.getJdbcTemplate().query(sql.toString(), params.toArray(),
                new RowMapper<Integer>() {
                    @Override
                    public Integer
                    mapRow(ResultSet rs, int i) throws SQLException {
                        return rs.getInt("strategy_id");
                    }
                });
    }

    @Override
    public List<Integer> getStrategyIdsByCategoryIds(List<Integer> categoryIds, String keyword, PageDto pageDto) {
        StringBuilder sql = new StringBuilder("SELECT DISTINCT strategy_id FROM um.am_group_strategy_category_conn " +
                "WHERE category_id in ( ");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < categoryIds.size(); ++i) {
            if (i == categoryIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }

        // A null, empty or whitespace-only keyword skips the filter, so the result is the same as
        // the overload without a keyword.
        if (!StringUtils.isBlank(keyword)) {
            List<String> replyTypeNames = GroupStrategyReplyType.typeStringList;
            Map<String, Integer> replyTypeNameMap = GroupStrategyReplyType.replyTypeNameMap;
            // The keyword is wrapped in % wildcards for a substring match; any % or _ typed in the
            // keyword also acts as a wildcard.
            String likeKeyword = "%" + keyword + "%";    // 模糊查询
            sql.append(" AND ( keyword LIKE ? ");
            params.add(likeKeyword);

            // Every reply-type name that contains the keyword adds its numeric code as an
            // alternative match. If two names match, the clause becomes "AND ( keyword LIKE ? OR
            // reply_type = ? OR reply_type = ? )" with params [%kw%, code1, code2].
            for (String replyTypeName : replyTypeNames) {
                // The test is whether the name contains the keyword, not the reverse, so a short
                // keyword can select several reply types.
                if (replyTypeName.contains(keyword)) {
                    sql.append(" OR reply_type = ? ");
                    params.add(replyTypeNameMap.get(replyTypeName));
                }
            }
            // Closing the group keeps the ORs inside the AND; without the parentheses, a
            // reply_type match would pass rows from categories outside the IN list.
            sql.append(" ) ");
        }

        // The LIMIT params are added after the keyword and reply-type params, in the same order as
        // their placeholders.
        sql.append(" ORDER BY strategy_id DESC LIMIT ?, ? ");
        int start = (pageDto.getPageNum() - 1) * pageDto.getPageSize();
        int size = pageDto.getPageSize();
        params.add(start);
        params.add(size);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        return this.getJdbcTemplate().query(sql.toString(), params.toArray(),
                new RowMapper<Integer>() {
                    @Override
                    public Integer
                    mapRow(ResultSet rs, int i) throws SQLException {
                        return rs.getInt("strategy_id");
                    }
                });
    }

    @Override
    public int getStrategyIdCountByCategoryIds(List<Integer> categoryIds, String keyword) {
        // COUNT(DISTINCT strategy_id) counts the same set of strategies the paged query walks
        // through, but with no ORDER BY or LIMIT, so it gives the total across all pages.
        StringBuilder sql = new StringBuilder("SELECT COUNT( DISTINCT strategy_id ) FROM um.am_group_strategy_category_conn " +
                "WHERE category_id in ( ");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < categoryIds.size(); ++i) {
            if (i == categoryIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }

        // This filter must stay identical to the one in the paged query; otherwise the total will
        // not match the pages.
        if (!StringUtils.isBlank(keyword)) {
            List<String> replyTypeNames = GroupStrategyReplyType.typeStringList;
            Map<String, Integer> replyTypeNameMap = GroupStrategyReplyType.replyTypeNameMap;
            String likeKeyword = "%" + keyword + "%";    // 模糊查询
            sql.append(" AND ( keyword LIKE ? ");
            params.add(likeKeyword);

            for (String replyTypeName : replyTypeNames) {
                if (replyTypeName.contains(keyword)) {
                    sql.append(" OR reply_type = ? ");
                    params.add(replyTypeNameMap.get(replyTypeName));
                }
            }
            sql.append(" ) ");
        }

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        // COUNT always returns exactly one row, so the result is 0 rather than missing when
        // nothing matches.
        int count = this.getJdbcTemplate().queryForObject(sql.toString(), params.toArray(), Integer.class);
        log.info("count: " + count);

        return count;
    }

    /**
     * Reads only the three link columns by name; any other columns returned by SELECT * are
     * ignored.
     */
    private GroupStrategyCategoryConnPo buildGroupStrategyCategoryConnPo(ResultSet rs) throws SQLException {
        GroupStrategyCategoryConnPo groupStrategyCategoryConnPo = new GroupStrategyCategoryConnPo();
        groupStrategyCategoryConnPo.setId(rs.getInt("id"));
        groupStrategyCategoryConnPo.setStrategyId(rs.getInt("strategy_id"));
        groupStrategyCategoryConnPo.setCategoryId(rs.getInt("category_id"));
        return groupStrategyCategoryConnPo;
    }
}
