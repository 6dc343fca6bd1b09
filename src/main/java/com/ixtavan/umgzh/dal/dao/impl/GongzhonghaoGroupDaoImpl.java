/*
 * Reads and writes the is_select flag of rows in the um.am_chatroom table through the JdbcTemplate
 * inherited from AdDaoSupport, keyed either by one group_id or by a whole category_id. Two lookups
 * return group_id values for a category: all of them in id order, or the first one carrying a
 * given flag. Two updates write the flag and report the JDBC update count, as a number or as a
 * boolean. The only state shared between calls is the static logger and the Gson instance used to
 * print parameters.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoGroupDao;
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

@Component("gongzhonghaoGroupDao")
public class GongzhonghaoGroupDaoImpl extends AdDaoSupport implements GongzhonghaoGroupDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoGroupDaoImpl.class);

    /**
     * Used only to render parameter lists into log lines; one static Gson instance serves every
     * call.
     */
    private static Gson gson = new Gson();

    /**
     * Returns the update count, the number of rows whose group_id matched, so 0 means no row has
     * that group id.
     */
    @Override
    public Integer updateChatroomByGroupid(String groupId, Integer isSelect) {
        String sql = " UPDATE um.am_chatroom SET is_select = ? where group_id = ?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, isSelect: {}, groupId: {}", sql, isSelect, groupId);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(java.sql.Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                // isSelect is unboxed here, so a null value throws NullPointerException while the
                // statement is being built, before any SQL runs.
                ps.setInt(1, isSelect);
                ps.setString(2, groupId);

                return ps;
            }
        }, keyHolder);
        log.info("ret: " + ret);
        return ret;
    }

    /**
     * Collects the group_id of each row in the category in ascending id order, and turns an empty
     * result into null, so callers must test for null rather than for an empty list.
     */
    @Override
    public List<String> getChatroomIdByCategoryId(int categoryId){
        StringBuilder sql = new StringBuilder("SELECT * FROM um.am_chatroom WHERE category_id = ? order by id");
        List<Object> params = new ArrayList<Object>();
        params.add(categoryId);
        log.info("sql: {}, params: {}",sql,gson.toJson(params));
        List<String> list = getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper() {
            @Override
            public String mapRow(ResultSet rs, int i) throws SQLException {
                return rs.getString("group_id");
            }
        });
        // With no rows in the category the list is empty and null is returned; a category with
        // three rows yields those three group ids.
        if(list!=null && list.size()!=0){
            return list;
        }else{
            return null;
        }
    }

    /**
     * Returns the first group_id whose is_select equals isSelected, or null. The query has no
     * ORDER BY, so when several rows match, the database decides which one comes first.
     */
    @Override
    public String getSelectChatroom(int categoryId,int isSelected){
        StringBuilder sql = new StringBuilder("SELECT group_id FROM um.am_chatroom WHERE category_id = ? and is_select=?");
        List<Object> params = new ArrayList<Object>();
        params.add(categoryId);
        params.add(isSelected);

        log.info("sql:{}, params:{} ", sql, gson.toJson(params));
        try {
            List<String> list = getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper() {
                @Override
                public String mapRow(ResultSet rs, int i) throws SQLException {
                    return rs.getString("group_id");
                }
            });
            if (list!=null && list.size()>0) {
                return list.get(0);
            }
        }catch (Exception ex){
            log.info("没有优先选择群: {}",ex);
        }
        return null;
    }

    /**
     * Writes the same is_select value onto every row of the category in one statement.
     */
    @Override
    public boolean updateSelectChatroomSelect(int categoryId,int isSelected){
        String sql = " UPDATE um.am_chatroom SET is_select = ? where category_id = ?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, category_id: {}", sql, categoryId);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, isSelected);
                ps.setInt(2, categoryId);

                return ps;
            }
        }, keyHolder);
        log.info("ret: " + ret);

        // true when the driver reports a positive update count; a category with no rows gives 0
        // and therefore false.
        if (ret > 0 )
            return true;
        else
            return false;
    }

}
