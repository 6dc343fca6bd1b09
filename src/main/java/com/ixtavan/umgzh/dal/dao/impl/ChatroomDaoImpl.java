/*
 * Reads and writes rows of the um.am_chatroom table through the JdbcTemplate inherited from
 * AdDaoSupport. Each row ties a group id to a category id, a selection flag and a maximum number.
 * Every method builds its SQL text and a positional parameter list, logs both, and hands them to
 * JdbcTemplate, so no connection or transaction handling happens here. Queries that return whole
 * rows map them through buildChatroomPo, while the id-list methods read only the group_id column.
 * Methods that take lists build an IN clause with one placeholder per element, so parameter order
 * must match placeholder order.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.ChatroomDao;
import com.ixtavan.umgzh.dal.po.ChatroomPo;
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
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name chatroomDao, so callers that inject by that name get this
 * implementation.
 */
@Service("chatroomDao")
public class ChatroomDaoImpl extends AdDaoSupport implements ChatroomDao{
    private static final Logger log = LoggerFactory.getLogger(ChatroomDaoImpl.class);
    @Override
    public int save(final ChatroomPo chatroomPo){
        String sql = "INSERT INTO um.am_chatroom(group_id, category_id, is_select, max_number)  VALUES(?, ?, ?, ?) ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql: " + sql);
        log.info("chatroomPo: " + chatroomPo);
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("INSERT INTO um.am_chatroom(group_id, category_id, is_select, max_number)  VALUES(?, ?, ?, ?) " , Statement.RETURN_GENERATED_KEYS);
                ps.setString(1,chatroomPo.getGroupId());
                ps.setInt(2,chatroomPo.getCategoryId());
                ps.setBoolean(3,chatroomPo.getIsSelect());
                ps.setInt(4,chatroomPo.getMaxNumber());
                return ps;
            }
        }, keyHolder);
        // keyHolder.getKey() is read only after update returns, when it holds the generated key of
        // the inserted row; it is converted to int here.
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    @Override
    public int update(final ChatroomPo chatroomPo){
        String sql = "UPDATE um.am_chatroom SET group_id = ?, category_id = ?, is_select = ?, max_number = ?  WHERE id = ? ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql: " + sql);
        log.info("chatroomPo: " + chatroomPo);

        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("UPDATE um.am_chatroom SET group_id = ?, category_id = ?, is_select = ?, max_number = ?  WHERE id = ? " , Statement.RETURN_GENERATED_KEYS);
                ps.setString(1,chatroomPo.getGroupId());
                ps.setInt(2,chatroomPo.getCategoryId());
                ps.setBoolean(3,chatroomPo.getIsSelect());
                ps.setInt(4,chatroomPo.getMaxNumber());
                // The WHERE id is bound last because its placeholder follows the four SET
                // placeholders in the SQL text.
                ps.setInt(5,chatroomPo.getId());
                return ps;
            }
        }, keyHolder);
        log.info("ret: " + ret);
        return ret;
    }

    @Override
    public int saveOrUpdate(final ChatroomPo chatroomPo){
        if(chatroomPo.getId() != null){
            return update(chatroomPo);
        }
        // This uses MySQL ON DUPLICATE KEY UPDATE. When the insert collides with a unique key on
        // the table, the existing row receives the same four values instead. Unlike save, this
        // path does not return the generated id.
        String sql = "INSERT INTO um.am_chatroom(group_id, category_id, is_select, max_number)  VALUES(?, ?, ?, ?) ON DUPLICATE KEY  UPDATE group_id = ?, category_id = ?, is_select = ?, max_number = ?";
        log.info("sql: " + sql);
        log.info("chatroomPo: " + chatroomPo);
        // The list holds the four values twice, first for VALUES and then for the UPDATE clause,
        // so eight parameters match the eight placeholders in order.
        List<Object> params = new ArrayList<Object>();
        params.add(chatroomPo.getGroupId());
        params.add(chatroomPo.getCategoryId());
        params.add(chatroomPo.getIsSelect());
        params.add(chatroomPo.getMaxNumber());
        params.add(chatroomPo.getGroupId());
        params.add(chatroomPo.getCategoryId());
        params.add(chatroomPo.getIsSelect());
        params.add(chatroomPo.getMaxNumber());
        // In MySQL the affected-row count is 1 for a fresh insert and 2 when the update clause
        // changed an existing row, and that count is what the method returns.
        int ret = getJdbcTemplate().update("INSERT INTO um.am_chatroom(group_id, category_id, is_select, max_number)  VALUES(?, ?, ?, ?) ON DUPLICATE KEY  UPDATE group_id = ?, category_id = ?, is_select = ?, max_number = ?", params.toArray());
        log.info("ret");
        return ret;
    }

    @Override
    public ChatroomPo getChatroomPoByGroupId(String groupId){
        String sql = "SELECT * FROM um.am_chatroom WHERE group_id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(groupId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<ChatroomPo>() {
                @Override
                public ChatroomPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildChatroomPo(rs);
                }
            });
        }catch (EmptyResultDataAccessException e){
            return null;
        }
    }

    @Override
    public List<ChatroomPo> getChatroomPosByGroupIds(List<String> groupIds){
        StringBuilder sql = new StringBuilder(" SELECT * FROM um.am_chatroom WHERE group_id in ( ");
        List<Object> params = new ArrayList<Object>();
        for(int i = 0; i < groupIds.size(); i++){
            if (i == groupIds.size() - 1){
                sql.append(" ? ) ");
            }else{
                sql.append(" ? , ");
            }
            params.add(groupIds.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<ChatroomPo>() {
            @Override
            public ChatroomPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildChatroomPo(rs);
            }
        });
    }

    @Override
    public int getGroupCountByCategoryIds(List<Integer> categoryIds) {
        StringBuilder sql = new StringBuilder("SELECT COUNT(id) FROM um.am_chatroom WHERE category_id in (");
        List<Object> params = new ArrayList<Object>();
        for(int i = 0; i < categoryIds.size(); i++){
            if (i == categoryIds.size() - 1){
                sql.append(" ? ) ");
            }else{
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        // The Integer returned by queryForObject is unboxed into int here.
        int count = getJdbcTemplate().queryForObject(sql.toString(), params.toArray(), Integer.class);
        log.info("count: " + count);
        return count;
    }

    @Override
    public int getGroupCountByCategoryId(int cateogryId){
        String sql = "SELECT COUNT(id) FROM um.am_chatroom WHERE category_id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(cateogryId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        int count = getJdbcTemplate().queryForObject(sql, params.toArray(), Integer.class);
        log.info("count: " + count);
        return count;
    }

    @Override
    public List<ChatroomPo> getChatroomPosByCategoryId(Integer categoryId){
        String sql = "SELECT * FROM um.am_chatroom WHERE category_id = ? ORDER BY id ";
        List<Object> params = new ArrayList<Object>();
        params.add(categoryId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<ChatroomPo>() {
            @Override
            public ChatroomPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildChatroomPo(rs);
            }
        });
    }

    @Override
    public List<ChatroomPo> getChatroomPosByCategoryIds(List<Integer> categoryIds){
        StringBuilder sql = new StringBuilder("SELECT * FROM um.am_chatroom WHERE category_id in ( ");
        List<Object> params = new ArrayList<Object>();
        for(int i = 0; i < categoryIds.size(); i++){
            if (i == categoryIds.size() - 1){
                sql.append(" ? ) ");
            }else{
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }
        sql.append(" ORDER BY id ");
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<ChatroomPo>() {
            @Override
            public ChatroomPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildChatroomPo(rs);
            }
        });
    }

    @Override
    public List<String> getChatroomIdByCategoryId(int categoryId) {
        String sql = "SELECT * FROM um.am_chatroom WHERE category_id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(categoryId);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int i) throws SQLException {
                return rs.getString("group_id");
            }
        });
    }

    @Override
    public List<String> getChatroomIdsByCategoryIds(List<Integer> categoryIds){
        StringBuilder sql = new StringBuilder("SELECT * FROM um.am_chatroom WHERE category_id in ( ");
        List<Object> params = new ArrayList<Object>();
        for(int i = 0; i < categoryIds.size(); i++){
            if (i == categoryIds.size() - 1){
                sql.append(" ? ) ");
            }else{
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int i) throws SQLException {
                return rs.getString("group_id");
            }
        });
    }

    @Override
    public int updateChatroomsCategoryId(List<Integer> categoryIds, int categoryId) {
        StringBuilder sql = new StringBuilder(" UPDATE um.am_chatroom SET category_id = ? WHERE category_id in ( ");
        List<Object> params = new ArrayList<Object>();
        params.add(categoryId);
        for(int i = 0; i < categoryIds.size(); i++){
            if (i == categoryIds.size() - 1){
                sql.append(" ? ) ");
            }else{
                sql.append(" ?, ");
            }
            params.add(categoryIds.get(i));
        }
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        int count = getJdbcTemplate().update(sql.toString(), params.toArray());
        log.info("count: " + count);
        return count;
    }

    @Override
    public int deleteGroups(List<String> groupIds) {
        StringBuilder sql = new StringBuilder("DELETE FROM um.am_chatroom WHERE group_id in ( ");
        List<Object> params = new ArrayList<Object>();
        for(int i = 0; i < groupIds.size(); i++){
            if (i == groupIds.size() - 1){
                sql.append(" ? ) ");
            }else{
                sql.append(" ?, ");
            }
            params.add(groupIds.get(i));
        }
        log.info("sql: "+ sql);
        log.info("params: " + new Gson().toJson(params));
        int count =  getJdbcTemplate().update(sql.toString(), params.toArray());
        log.info("count: " + count);
        return count;
    }

    /**
     * Copies the five columns of the current row into a new ChatroomPo without advancing the
     * ResultSet, since JdbcTemplate calls the mappers once per row. Per JDBC, getInt yields 0 and
     * getBoolean yields false for SQL NULL, so null columns arrive as those defaults.
     */
    private ChatroomPo buildChatroomPo(ResultSet rs) throws SQLException {
        ChatroomPo chatroomPo = new ChatroomPo();
        chatroomPo.setId(rs.getInt("id"));
        chatroomPo.setGroupId(rs.getString("group_id"));
        chatroomPo.setCategoryId(rs.getInt("category_id"));
        chatroomPo.setIsSelect(rs.getBoolean("is_select"));
        chatroomPo.setMaxNumber(rs.getInt("max_number"));
        return chatroomPo;
    }

    @Override
    public int batchUpdateCategory(List<String> groupIds, int categoryId) {
        StringBuilder sql = new StringBuilder(" UPDATE um.am_chatroom SET category_id = ? WHERE group_id In ( ");
        List<Object> params = new ArrayList<Object>();
        params.add(categoryId);
        for(int i = 0; i < groupIds.size(); i++){
            if (i == groupIds.size() - 1){
                sql.append(" ? ) ");
            }else {
                sql.append(" ?, ");
            }
            params.add(groupIds.get(i));
        }
        // SLF4J placeholders format the message only when info logging is enabled. The Gson
        // serialization still runs every time, because it is evaluated as an argument.
        log.info("sql: {}, params: {}", sql, new Gson().toJson(params));
        int count = getJdbcTemplate().update(sql.toString(), params.toArray());
        log.info("count: " + count);
        return count;
    }

    @Override
    public List<String> findOutGroupIdsByGroupIds(List<String> groupIds) {
        StringBuilder sql = new StringBuilder(" SELECT group_id FROM um.am_chatroom WHERE group_id IN ( ");
        List<String> params = new ArrayList<String>();
        for(int i = 0; i < groupIds.size(); i++){
            if (i == groupIds.size() - 1){
                sql.append(" ? ) ");
            }else {
                sql.append(" ?, ");
            }
            params.add(groupIds.get(i));
        }
        log.info("sql: {}, params: {}", sql.toString(), new Gson().toJson(params));
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int i) throws SQLException {
                return rs.getString("group_id");
            }
        });
    }
}
