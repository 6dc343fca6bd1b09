/*
 * Reads and writes rows of um.am_chatroom_qrcode, which pair a group_id with a QR-code url and
 * name, through the JdbcTemplate that AdDaoSupport supplies. Inserts return the generated id and
 * updates address a row by id. saveOrUpdate chooses between them by whether the object already
 * carries an id. Lookups and deletes work by group id, either one id or a list expanded into an IN
 * clause. Every SELECT passes its rows through buildChatroomQrCodePo, so all readers map columns
 * the same way.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.ChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.po.ChatroomQrCodePo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
public class ChatroomQrCodeDaoImpl extends AdDaoSupport implements ChatroomQrCodeDao {

    private static final Logger log = LoggerFactory.getLogger(ChatroomQrCodeDaoImpl.class);
    /**
     * Shared Gson, used only to log the single-row lookup result; the other methods build a fresh
     * Gson for their parameter logs.
     */
    private static Gson       gson = new Gson();

    @Override
    public int save(final ChatroomQrCodePo chatroomQrCodePo) {
        final String sql = "INSERT INTO um.am_chatroom_qrcode(group_id, url, name) "
                           + " VALUES(?, ?, ?) ";

        KeyHolder keyHolder = new GeneratedKeyHolder();

        log.info("sql: " + sql);
        log.info("chatroomQrCodePoL: " + chatroomQrCodePo);

        getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // RETURN_GENERATED_KEYS lets the driver put the new id into keyHolder; without it
                // getKey() would have no key to read.
                PreparedStatement ps =
                        connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, chatroomQrCodePo.getGroupId());
                ps.setString(2, chatroomQrCodePo.getUrl());
                ps.setString(3, chatroomQrCodePo.getName());
                return ps;
            }
        }, keyHolder);

        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());

        // getKey() is read twice, once for the log and once for the result, and both reads return
        // the same stored key narrowed to int.
        return keyHolder.getKey().intValue();
    }

    /**
     * Overwrites group_id, url, name and is_valid of the row whose id matches and returns the
     * affected-row count, which is 0 when no row has that id. The id must be set, because it is
     * unboxed into setInt.
     */
    @Override
    public int update(final ChatroomQrCodePo chatroomQrCodePo) {
        final String sql = " UPDATE um.am_chatroom_qrcode "
                           + " SET group_id = ?, url = ?, name = ?, is_valid = ? "
                           + " WHERE id = ? ";

        KeyHolder keyHolder = new GeneratedKeyHolder();

        log.info("sql: " + sql);
        log.info("chatroomQrCodePoL: " + chatroomQrCodePo);

        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps =
                        connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, chatroomQrCodePo.getGroupId());
                ps.setString(2, chatroomQrCodePo.getUrl());
                ps.setString(3, chatroomQrCodePo.getName());
                ps.setBoolean(4, chatroomQrCodePo.getIsValid());
                ps.setInt(5, chatroomQrCodePo.getId());
                return ps;
            }
        }, keyHolder);

        log.info("ret: " + ret);

        return ret;
    }

    /**
     * When an id is set, this delegates to update. Otherwise it inserts, and if the insert
     * collides with a unique key of the table, MySQL's ON DUPLICATE KEY UPDATE rewrites that
     * existing row instead and sets its update_time to now.
     */
    @Override
    public int saveOrUpdate(ChatroomQrCodePo chatroomQrCodePo) {
        if (chatroomQrCodePo.getId() != null) {
            return update(chatroomQrCodePo);
        }
        String sql =
                "INSERT INTO um.am_chatroom_qrcode(group_id, url, name) "
                + " VALUES(?, ?, ?) "
                + "ON DUPLICATE KEY "
                + " UPDATE group_id = ?, url = ?, name = ?, update_time = ? ";

        // Parameters follow placeholder order: the three insert values, then the same three again
        // for the UPDATE branch, then the timestamp, seven in all.
        List<Object> params = new ArrayList<Object>();
        params.add(chatroomQrCodePo.getGroupId());
        params.add(chatroomQrCodePo.getUrl());
        params.add(chatroomQrCodePo.getName());
        params.add(chatroomQrCodePo.getGroupId());
        params.add(chatroomQrCodePo.getUrl());
        params.add(chatroomQrCodePo.getName());
        // update_time comes from this JVM's clock, not the database's, so it follows this server's
        // time.
        params.add(new Timestamp(new Date().getTime()));

        log.info("sql: " + sql + ", params: " + new Gson().toJson(params));

        int ret = getJdbcTemplate().update(sql, params.toArray());

        log.info("ret: " + ret);
        return ret;
    }

    /**
     * Returns the single row for groupId, or null when none exists, because queryForObject reports
     * an empty result as EmptyResultDataAccessException. Two or more matching rows raise a
     * different exception, which is not caught and reaches the caller.
     */
    @Override
    public ChatroomQrCodePo getQrCodePoByGroupId(String groupId) {
        String sql = "SELECT * FROM um.am_chatroom_qrcode WHERE group_id = ? ";

        List<Object> params = new ArrayList<Object>();
        params.add(groupId);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try{
            ChatroomQrCodePo chatroomQrCodePo = getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<ChatroomQrCodePo>() {
                @Override
                public ChatroomQrCodePo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildChatroomQrCodePo(rs);
                }
            });

            log.info("result: {}",gson.toJson(chatroomQrCodePo));
            return chatroomQrCodePo;
        } catch (EmptyResultDataAccessException e){
            // Zero rows is an expected outcome here, so it is logged at info level and turned into
            // null.
            log.info("ex: {}",e);
            return null;
        }

    }

    /**
     * Writes one placeholder per group id so the IN list matches the parameter list; for three ids
     * the SQL ends with "IN (  ? ,  ? ,  ? ) ". The list needs at least one element, because the
     * closing parenthesis is written only with the last placeholder.
     */
    @Override
    public List<ChatroomQrCodePo> findChatroomQrCodePosByGroupIds(List<String> groupIds) {
        StringBuilder sql = new StringBuilder(" SELECT * FROM um.am_chatroom_qrcode"
                                              + " WHERE group_id IN ( ");
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; i < groupIds.size(); i++) {
            if (i == groupIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ? , ");
            }
            params.add(groupIds.get(i));
        }

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        // IN matches each row at most once, so repeating an id in groupIds does not repeat rows in
        // the result.
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<ChatroomQrCodePo>() {
            @Override
            public ChatroomQrCodePo mapRow(ResultSet rs, int i) throws SQLException {
                return buildChatroomQrCodePo(rs);
            }
        });
    }

    /**
     * Deletes every row whose group_id is in the list. The IN clause is built the same way as in
     * findChatroomQrCodePosByGroupIds and has the same need for a non-empty list.
     */
    @Override
    public int delChatroomQrCodePosByGroupId(List<String> groupIds) {
        StringBuilder sql = new StringBuilder(" DELETE FROM um.am_chatroom_qrcode"
                                              + " WHERE group_id in ( ");
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; i < groupIds.size(); i++) {
            if (i == groupIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(groupIds.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        // The count is rows deleted, not ids passed; an id with no row adds nothing to it.
        int count = getJdbcTemplate().update(sql.toString(), params.toArray());
        log.info("count: " + count);
        return count;
    }

    /**
     * Selects rows among the given groups whose url is empty or whose update_time lies more than
     * five days before today's date.
     */
    @Override
    public List<ChatroomQrCodePo> getUnupdatedGroupInAWeek(List<String> groupIds) {
        StringBuilder sql = new StringBuilder(" SELECT * FROM um.am_chatroom_qrcode"
                                              + " WHERE (url = '' OR  DATEDIFF (?, update_time) > 5)"
                                              + " AND group_id in ( ");
        List<Object> params = new ArrayList<Object>();
        // Today is formatted as yyyy-MM-dd. DATEDIFF compares date parts only, so a row updated
        // six days ago gives 6 and is returned, while one updated five days ago gives 5 and is
        // not.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");    //设置输出时间格式
        String nowTime = dateFormat.format(new Date(System.currentTimeMillis()));

        // Today's date must be the first parameter, ahead of the group ids, because the DATEDIFF
        // placeholder comes before the IN list in the SQL.
        params.add(nowTime);
        for (int i = 0; i < groupIds.size(); i++) {
            if (i == groupIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(groupIds.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));

        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<ChatroomQrCodePo>() {
            @Override
            public ChatroomQrCodePo mapRow(ResultSet rs, int i) throws SQLException {
                return buildChatroomQrCodePo(rs);
            }
        });
    }

    /**
     * Maps the current row into a new ChatroomQrCodePo. By JDBC rules a NULL id reads as 0 and a
     * NULL is_valid as false, while NULL strings and timestamps stay null.
     */
    private ChatroomQrCodePo buildChatroomQrCodePo(ResultSet rs) throws SQLException {
        ChatroomQrCodePo chatroomQrCodePo = new ChatroomQrCodePo();
        chatroomQrCodePo.setId(rs.getInt("id"));
        chatroomQrCodePo.setGroupId(rs.getString("group_id"));
        chatroomQrCodePo.setUrl(rs.getString("url"));
        chatroomQrCodePo.setName(rs.getString("name"));
        chatroomQrCodePo.setIsValid(rs.getBoolean("is_valid"));
        chatroomQrCodePo.setCreateTime(rs.getTimestamp("create_time"));
        chatroomQrCodePo.setUpdateTime(rs.getTimestamp("update_time"));
        return chatroomQrCodePo;
    }

    public static void main(String[] args) {
        System.out.println(new Date());
    }

}
