/*
 * Stores the reply content items of a strategy in um.am_group_reply_content, where each row holds
 * a content type, the content text, the owning strategy_id and a content_order. Single rows are
 * inserted with their generated id returned, or updated or deleted by id, and saveOrUpate picks
 * insert or update by whether the id is set. Reads fetch one row by id or all rows of one
 * strategy. Deleting by strategy removes a strategy's whole content set in one statement. Both
 * readers map rows through buildGroupReplyContentPo.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GroupReplyContentDao;
import com.ixtavan.umgzh.dal.po.GroupReplyContentPo;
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
public class GroupReplyContentDaoImpl extends AdDaoSupport implements GroupReplyContentDao {

    private static final Logger log = LoggerFactory.getLogger(GroupReplyContentDaoImpl.class);

    @Override
    public int save(final GroupReplyContentPo groupReplyContentPo) {
        final String sql = "INSERT INTO um.am_group_reply_content(content_type, content, strategy_id, content_order) "
                           + " VALUES(?, ?, ?, ?) ";

        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, groupReplyContentPo:{}", sql, groupReplyContentPo);

        getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps =
                        connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, groupReplyContentPo.getContentType());
                ps.setString(2, groupReplyContentPo.getContent());
                ps.setInt(3, groupReplyContentPo.getStrategyId());
                ps.setInt(4, groupReplyContentPo.getContentOrder());
                return ps;
            }
        }, keyHolder);

        // The key is read once for the log and again for the return value; both reads give the
        // same int.
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());

        return keyHolder.getKey().intValue();
    }

    /**
     * Rewrites all four content fields of the row with the given id and returns the number of rows
     * changed, which is 0 if the id is absent. The id must be non-null, because it is unboxed into
     * setInt.
     */
    @Override
    public int update(final GroupReplyContentPo groupReplyContentPo) {
        final String sql =
                "UPDATE um.am_group_reply_content "
                + " SET content_type = ?, content = ?, strategy_id = ?, content_order = ? "
                + " WHERE id = ? ";

        KeyHolder keyHolder = new GeneratedKeyHolder();

        log.info("updateStatus - sql:{}, groupReplyContentPo: {}", sql, groupReplyContentPo);

        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps =
                        connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, groupReplyContentPo.getContentType());
                ps.setString(2, groupReplyContentPo.getContent());
                ps.setInt(3, groupReplyContentPo.getStrategyId());
                ps.setInt(4, groupReplyContentPo.getContentOrder());
                ps.setInt(5, groupReplyContentPo.getId());
                return ps;
            }
        }, keyHolder);

        log.info("ret: " + ret);

        return ret;
    }

    /**
     * Without an id a new row is inserted and its generated id is returned. With an id the result
     * is the updated-row count instead, so callers get different kinds of number from the two
     * branches.
     */
    @Override
    public int saveOrUpate(GroupReplyContentPo groupReplyContentPo) {
        if (groupReplyContentPo.getId() != null) {
            return update(groupReplyContentPo);
        }
        return save(groupReplyContentPo);
    }

    /**
     * Returns the row with this id, or null when none exists. queryForObject reports an empty
     * result as EmptyResultDataAccessException, and the catch below turns that into null.
     */
    @Override
    public GroupReplyContentPo getGroupReplyContentPoById(int id) {
        String sql = " SELECT * FROM um.am_group_reply_content WHERE id = ? ";

        List<Object> params = new ArrayList<Object>();
        params.add(id);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GroupReplyContentPo>() {
                                                         @Override
                                                         public GroupReplyContentPo mapRow(ResultSet rs, int i) throws SQLException {
                                                             return buildGroupReplyContentPo(rs);
                                                         }
                                                     });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }

    }

    /**
     * Returns all content rows of one strategy, or an empty list when it has none. Rows come back
     * in whatever order the database yields, because the query has no ORDER BY on content_order.
     */
    @Override
    public List<GroupReplyContentPo> getGroupReplyContentPos(Integer strategyId) {
        String sql = " SELECT * FROM um.am_group_reply_content WHERE strategy_id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(strategyId);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GroupReplyContentPo>() {
                    @Override
                    public GroupReplyContentPo mapRow(ResultSet rs, int i) throws SQLException {
                        return buildGroupReplyContentPo(rs);
                    }
                });
    }

    /**
     * Deletes the row with this id and returns how many rows were removed, which is 0 when no row
     * has that id.
     */
    @Override
    public int delGroupReplyContentPoById(final int id) {
        String sql = " DELETE FROM um.am_group_reply_content WHERE id = ? ";
        KeyHolder keyHolder = new GeneratedKeyHolder();

        log.info("sql:  DELETE FROM um.am_group_reply_content WHERE id = ? ");
        log.info("id: " + id);

        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps =
                        connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                // The id is the only parameter; the generated-keys flag on this statement has no
                // effect on the returned count.
                ps.setInt(1, id);
                return ps;
            }
        }, keyHolder);

        log.info("ret: " + ret);
        return ret;
    }

    /**
     * Removes every content row of a strategy in one statement and returns how many were deleted.
     * A result of 0 is normal for a strategy with no content.
     */
    @Override
    public int delGroupReplyContentPosByStrategyId(int strategyId) {
        String sql = " DELETE FROM um.am_group_reply_content WHERE strategy_id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(strategyId);

        log.info("sql:  DELETE FROM um.am_group_reply_content WHERE strategy_id = ? ");
        log.info("params: " + new Gson().toJson(params));

        int ret = getJdbcTemplate().update(sql, params.toArray());

        log.info("ret: " + ret);

        return ret;
    }

    /**
     * Copies the five mapped columns into a new GroupReplyContentPo. The int getters turn a NULL
     * column into 0, and a NULL content stays null.
     */
    private GroupReplyContentPo buildGroupReplyContentPo(ResultSet rs) throws SQLException {
        GroupReplyContentPo groupReplyContentPo = new GroupReplyContentPo();
        groupReplyContentPo.setId(rs.getInt("id"));
        groupReplyContentPo.setContentType(rs.getInt("content_type"));
        groupReplyContentPo.setContent(rs.getString("content"));
        groupReplyContentPo.setStrategyId(rs.getInt("strategy_id"));
        groupReplyContentPo.setContentOrder(rs.getInt("content_order"));
        return groupReplyContentPo;
    }

    public static void main(String[] args) {
        log.info("aaa");
    }

}
