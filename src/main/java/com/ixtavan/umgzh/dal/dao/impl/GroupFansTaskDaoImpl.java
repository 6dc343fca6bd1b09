/*
 * Reads and writes rows of um.am_group_fans_task_id through the JdbcTemplate that AdDaoSupport
 * provides. getInfoByTaskId finds the one active row for a task id and turns it into a
 * GroupFansTaskPo through buildGroupFansTaskPo. save inserts a new task id and status and returns
 * the id the database generated for that row. The two methods share only the logger, so they can
 * be called in any order.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GroupFansTaskDao;
import com.ixtavan.umgzh.dal.po.GroupFansTaskPo;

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
public class GroupFansTaskDaoImpl extends AdDaoSupport implements GroupFansTaskDao {

    private static final Logger log = LoggerFactory.getLogger(GroupFansTaskDaoImpl.class);

    /**
     * Looks up the active (status=1) row for a task. Returns null when no row matches; more than
     * one match and database errors throw.
     */
    @Override
    public GroupFansTaskPo getInfoByTaskId(final Integer taskId) {
        String sql = "select * from um.am_group_fans_task_id where task_id = ? and status=1";
        List<Object> params = new ArrayList<>();
        params.add(taskId);
        log.info("sql:{}, taskId:{}", sql, taskId);
        try{
            // queryForObject needs exactly one row. The anonymous RowMapper only hands each row to
            // buildGroupFansTaskPo, so the column mapping lives in one place.
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GroupFansTaskPo>() {
                @Override
                public GroupFansTaskPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildGroupFansTaskPo(rs);
                }
            });
        }
        catch (EmptyResultDataAccessException ex){
            log.info("exception: " + ex);
            return null;
        }
    }

    @Override
    public Integer save(final Integer taskId, final Boolean status){
        final String sql = "INSERT INTO um.am_group_fans_task_id(task_id, status) values (?, ?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, taskId:{}, status: {}", sql, taskId, status);
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                // setInt and setBoolean take primitives, so a null taskId or status throws
                // NullPointerException while the statement is built. No insert is sent in that
                // case.
                ps.setInt(1, taskId);
                ps.setBoolean(2, status);
                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        // getKey returns a Number, and intValue narrows it to an int. A key above
        // Integer.MAX_VALUE would wrap around.
        return keyHolder.getKey().intValue();
    }

    /**
     * Columns are read by name, so their order in the select * result does not matter. getBoolean
     * turns a stored 1 into true, and getInt turns SQL NULL into 0.
     */
    private GroupFansTaskPo buildGroupFansTaskPo(ResultSet rs) throws SQLException {
        GroupFansTaskPo groupFansTaskPo = new GroupFansTaskPo();
        groupFansTaskPo.setId(rs.getInt("id"));
        groupFansTaskPo.setTaskId(rs.getInt("task_id"));
        groupFansTaskPo.setStatus(rs.getBoolean("status"));
        return groupFansTaskPo;
    }
}
