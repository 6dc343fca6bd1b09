/*
 * Stores and reads group strategy rows in the um.am_group_strategy table through the inherited
 * Spring JdbcTemplate. Every query maps rows with buildGroupStrategyPo, so the column-to-field
 * mapping lives in one place. saveOrUpdate chooses between save and update by first probing
 * getGroupStrategyPoById. save returns the database-generated key, while the other write methods
 * return affected-row counts. The list-based methods build an IN clause with one placeholder per
 * id and bind the values in the same order, logging SQL and Gson-serialized parameters before
 * running.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GroupStrategyDao;
import com.ixtavan.umgzh.dal.po.GroupStrategyPo;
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
import org.springframework.stereotype.Repository;

@Repository
public class GroupStrategyDaoImpl extends AdDaoSupport implements GroupStrategyDao {

    private static final Logger log = LoggerFactory.getLogger(GroupStrategyDaoImpl.class);

    @Override
    public int save(GroupStrategyPo groupStrategyPo) {
        // Seven placeholders bind in column order; id is not part of the INSERT, so the new row's
        // id comes back through the generated keys.
        final String sql = "INSERT INTO um.am_group_strategy(trigger_type, reply_type, keyword, gap_time, " +
                "max_count, is_stop, is_fuzzy_match) " +
                " VALUES(?, ?, ?, ?, ?, ?, ?) ";

        // Receives the key produced by the insert, which is filled only because the statement
        // below is prepared with RETURN_GENERATED_KEYS.
        final KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, groupStrategyPo:{}", sql, groupStrategyPo);
        getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, groupStrategyPo.getTriggerType());
                ps.setInt(2, groupStrategyPo.getReplyType());
                ps.setString(3, groupStrategyPo.getKeyword());
                ps.setInt(4, groupStrategyPo.getGapTime());
                ps.setInt(5, groupStrategyPo.getMaxCount());
                ps.setBoolean(6, groupStrategyPo.getIsStop());
                ps.setBoolean(7, groupStrategyPo.getIsFuzzyMatch());

                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        // Returns the generated id of the new row, not the affected-row count that update and the
        // delete methods return.
        return keyHolder.getKey().intValue();
    }

    @Override
    public int update(GroupStrategyPo groupStrategyPo) {
        // The id is bound last, at placeholder 8, after the seven SET values.
        final String sql = "UPDATE um.am_group_strategy " +
                " SET trigger_type = ?, reply_type = ?, keyword = ?, gap_time = ?, max_count = ?, is_stop = ?, " +
                "is_fuzzy_match = ? " +
                " WHERE id = ? ";

        final KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, groupStrategyPo", sql, groupStrategyPo);
        final int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, groupStrategyPo.getTriggerType());
                ps.setInt(2, groupStrategyPo.getReplyType());
                ps.setString(3, groupStrategyPo.getKeyword());
                ps.setInt(4, groupStrategyPo.getGapTime());
                ps.setInt(5, groupStrategyPo.getMaxCount());
                ps.setBoolean(6, groupStrategyPo.getIsStop());
                ps.setBoolean(7, groupStrategyPo.getIsFuzzyMatch());
                ps.setInt(8, groupStrategyPo.getId());

                return ps;
            }
        }, keyHolder);
        log.info("ret: " + ret);
        // ret is the number of rows changed, 0 when no row has the given id.
        return ret;
    }

    /**
     * The result means different things per branch: a new generated id after an insert, an
     * affected-row count after an update.
     */
    @Override
    public int saveOrUpdate(GroupStrategyPo groupStrategyPo) {
        // A null id always inserts; otherwise the row is looked up first, and an id with no
        // matching row is also inserted through save, which leaves id out of the INSERT, so the
        // new row gets a generated id rather than the one passed in.
        if (groupStrategyPo.getId() == null) {
            return save(groupStrategyPo);
        } else {
            GroupStrategyPo existingStrategyPo = getGroupStrategyPoById(groupStrategyPo.getId());
            if (existingStrategyPo == null) {
                return save(groupStrategyPo);
            } else {
                return update(groupStrategyPo);
            }
        }
    }

    @Override
    public GroupStrategyPo getGroupStrategyPoById(int id) {
        String sql = " SELECT * FROM um.am_group_strategy WHERE id = ? ";

        final List<Object> params = new ArrayList<>();
        params.add(id);

        GroupStrategyPo groupStrategyPo = null;
        // queryForObject throws EmptyResultDataAccessException when no row matches; turning that
        // into null is what lets saveOrUpdate decide to insert.
        try {
            groupStrategyPo = getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GroupStrategyPo>() {
                public GroupStrategyPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildGroupStrategyPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }

        return groupStrategyPo;
    }

    @Override
    public List<GroupStrategyPo> getGroupStrategyPosByIds(List<Integer> ids) {
        StringBuilder sql = new StringBuilder(" SELECT * FROM um.am_group_strategy WHERE id in ( ");
        List<Object> params = new ArrayList<>();
        // One placeholder per id, with the parenthesis closed on the last one: ids [3, 7] give "id
        // in (  ?,  ? ) ". ids must be non-empty, because the closing parenthesis is written only
        // with the last placeholder.
        for (int i = 0; i < ids.size(); i++) {
            if (i == ids.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(ids.get(i));
        }
        // Rows come back highest id first, not in the order of the ids list.
        sql.append(" ORDER BY id DESC ");

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<GroupStrategyPo>() {
            public GroupStrategyPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildGroupStrategyPo(rs);
            }
        });
    }

    @Override
    public List<GroupStrategyPo> getGroupStrategyPos(int accountId, int triggerType, int replyType, String keyword) {
        // All four conditions must match exactly; keyword is compared with "=" here whatever a
        // row's is_fuzzy_match flag says.
        final String sql = " SELECT * FROM um.am_group_strategy " +
                "WHERE account_id = ? " +
                "AND trigger_type = ? " +
                "AND reply_type = ? " +
                "AND keyword = ? ";

        final List<Object> params = new ArrayList<>();
        params.add(accountId);
        params.add(triggerType);
        params.add(replyType);
        params.add(keyword);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        // JdbcTemplate.query returns an empty list, not null, when nothing matches.
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GroupStrategyPo>() {
            public GroupStrategyPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildGroupStrategyPo(rs);
            }
        });
    }

    @Override
    public int deleteById(int id) {
        final String sql = " DELETE FROM um.am_group_strategy WHERE id = ? ";

        final List<Object> params = new ArrayList<>();
        params.add(id);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        // Returns the number of rows removed, 0 if no row had that id.
        int ret = getJdbcTemplate().update(sql, params.toArray());
        log.info("ret: " + ret);
        return ret;
    }

    @Override
    public int deleteByIds(List<Integer> ids) {
        StringBuilder sql = new StringBuilder(" DELETE FROM um.am_group_strategy WHERE id IN ( ");
        final List<Object> params = new ArrayList<>();
        // Same placeholder construction as getGroupStrategyPosByIds, so ids must be non-empty here
        // too.
        for (int i = 0; i < ids.size(); i++) {
            if (i == ids.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(ids.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        // count can be smaller than ids.size(): ids with no row add nothing, and a repeated id
        // removes its row only once.
        int count = getJdbcTemplate().update(sql.toString(), params.toArray());
        log.info("count: " + count);
        return count;
    }

    @Override
    public int updateFuzzyMatch(List<Integer> strategyIds, boolean fuzzyMatch) {
        StringBuilder sql = new StringBuilder(" UPDATE um.am_group_strategy SET is_fuzzy_match = ? WHERE id IN ( ");
        final List<Object> params = new ArrayList<>();
        // The flag must come first because it fills the SET placeholder ahead of the IN list. Two
        // ids give params [fuzzyMatch, id1, id2].
        params.add(fuzzyMatch);
        // strategyIds must be non-empty for the IN clause to be closed.
        for (int i = 0; i < strategyIds.size(); i++) {
            if (i == strategyIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(strategyIds.get(i));
        }
        log.info("sql: {}, params: {}", sql.toString(), new Gson().toJson(params));
        int count = getJdbcTemplate().update(sql.toString(), params.toArray());
        log.info("count: {}", count);
        return count;
    }

    @Override
    public GroupStrategyPo getGlobalGroupStrategyPo(String keyword) {
        // Filters on keyword alone, with no account, trigger type or reply type condition.
        String sql = " SELECT * FROM um.am_group_strategy WHERE keyword = ? ";

        final List<Object> params = new ArrayList<>();
        params.add(keyword);
        log.info("sql: {}, params: {}", sql, new Gson().toJson(params));

        // Zero rows become null; if several rows share the keyword, Spring's queryForObject throws
        // IncorrectResultSizeDataAccessException, which is not caught here.
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GroupStrategyPo>() {
                public GroupStrategyPo mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return buildGroupStrategyPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Copies eight columns by name; under JDBC a SQL NULL reads as 0 from getInt and false from
     * getBoolean, so a null column cannot be told apart from those values.
     */
    private GroupStrategyPo buildGroupStrategyPo(ResultSet rs) throws SQLException {
        final GroupStrategyPo groupStrategyPo = new GroupStrategyPo();
        groupStrategyPo.setId(rs.getInt("id"));
        groupStrategyPo.setTriggerType(rs.getInt("trigger_type"));
        groupStrategyPo.setReplyType(rs.getInt("reply_type"));
        groupStrategyPo.setKeyword(rs.getString("keyword"));
        groupStrategyPo.setGapTime(rs.getInt("gap_time"));
        groupStrategyPo.setMaxCount(rs.getInt("max_count"));
        groupStrategyPo.setIsStop(rs.getBoolean("is_stop"));
        groupStrategyPo.setIsFuzzyMatch(rs.getBoolean("is_fuzzy_match"));

        return groupStrategyPo;
    }
}
