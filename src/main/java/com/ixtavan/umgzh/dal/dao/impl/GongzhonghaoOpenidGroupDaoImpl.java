/*
 * Links an app's openid to group ids, one link per row of um.am_gongzhonghao_openid_group, each
 * row tagged with a category id. save inserts a link with MySQL INSERT IGNORE. Lookups select by
 * app and openid, optionally narrowed to one category, and map each row through
 * buildGongzhonghaoOpenidGroupPo. Deletes work either by openid plus group id or by row id.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoOpenidGroupDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoOpenidGroupPo;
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

@Component("gongzhonghaoOpenidGroupDao")
public class GongzhonghaoOpenidGroupDaoImpl extends AdDaoSupport implements GongzhonghaoOpenidGroupDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoOpenidGroupDaoImpl.class);

    private static Gson gson = new Gson();

    @Override
    public Integer save(final GongzhonghaoOpenidGroupPo po) {
        // With INSERT IGNORE, a row that clashes with a unique key is skipped by MySQL instead of
        // raising an error, and the affected count is 0.
        final String sql = "INSERT ignore INTO um.am_gongzhonghao_openid_group(app_id, openid, group_id, category_id)" 
                        + " VALUES(?, ?, ?, ?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("insert - sql:{}, params:{}", sql,gson.toJson(po));
            // The method returns the affected row count from update, not the generated id held in
            // keyHolder.
            return getJdbcTemplate().update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    ps.setString(1, po.getAppId());
                    ps.setString(2, po.getOpenId());
                    ps.setString(3, po.getGroupId());
                    ps.setInt(4, po.getCategoryId());
                    return ps;
                }
            }, keyHolder);
    }
    
    @Override
    public Integer update(GongzhonghaoOpenidGroupPo po) {
        return null;
    }
    
    @Override
    public Integer saveOrUpdate(GongzhonghaoOpenidGroupPo po) {
        return null;
    }

    @Override
    public List<GongzhonghaoOpenidGroupPo> getGroupsByOpenId(String appId, String openId) {
        String sql = "select * from um.am_gongzhonghao_openid_group where app_id = ? and openid = ?";
        List<Object> params = new ArrayList<>();
        
        params.add(appId);
        params.add(openId);

        log.info("sql: {}, appId: {}, openId: {}", sql, appId, openId);
        
        List<GongzhonghaoOpenidGroupPo> groupPoList = getJdbcTemplate().query(sql, params.toArray(),
                                    new RowMapper<GongzhonghaoOpenidGroupPo>() {
            @Override
            public GongzhonghaoOpenidGroupPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildGongzhonghaoOpenidGroupPo(rs);
            }
        });
        
        // An empty result is returned as null, not as an empty list.
        if (groupPoList == null || groupPoList.size() == 0) {
            return null;
        }
        
        return groupPoList;                            
    }

    /**
     * Expects at most one row per app, openid and category. No row returns null here; several
     * rows, like a database error, throw.
     */
    @Override
    public GongzhonghaoOpenidGroupPo getGroupsByOpenIdAndCategoryId(String appId, String openId, Integer categoryId) {
        String sql = "select * from um.am_gongzhonghao_openid_group where app_id = ? and openid = ? and category_id=?";
        List<Object> params = new ArrayList<>();
        
        params.add(appId);
        params.add(openId);
        params.add(categoryId);

        log.info("sql: {}, appId: {}, openId: {}, categoryId: {}", sql, appId, openId, categoryId);
        
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(),
                    new RowMapper<GongzhonghaoOpenidGroupPo>() {
                        @Override
                        public GongzhonghaoOpenidGroupPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildGongzhonghaoOpenidGroupPo(rs);
                        }
                    });
        } catch (EmptyResultDataAccessException ex) {
            log.info("exception: {}", ex);
            return null;
        }
    }
    
    /**
     * Removes every row for this openid and group in all apps and categories. The parameters are
     * bound in SQL order (openid first), not in the method's argument order.
     */
    @Override
    public Integer deleteUserGroupConn(String groupId, String openId) {
        String sql = "delete from um.am_gongzhonghao_openid_group "
                        + "where openId=? and group_id=?";
        log.info("sql: {}, openId: {}, groupId: {}", sql, openId, groupId);
        return getJdbcTemplate().update(sql, openId, groupId);
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id.
     */
    @Override
    public Integer deleteUserGroupConnById(Integer id) {
        final String sql = String.format("delete from um.am_gongzhonghao_openid_group "
                        + "where id=%d", id);
        log.info(sql);
        return getJdbcTemplate().update(sql);
    }
    
    private GongzhonghaoOpenidGroupPo buildGongzhonghaoOpenidGroupPo(ResultSet rs) throws SQLException {
        GongzhonghaoOpenidGroupPo po = new GongzhonghaoOpenidGroupPo();
        
        po.setId(rs.getInt("id"));
        po.setAppId(rs.getString("app_id"));
        po.setOpenId(rs.getString("openid"));
        po.setGroupId(rs.getString("group_id"));
        // A NULL category_id reads as 0 through getInt.
        po.setCategoryId(rs.getInt("category_id"));
        
        return po;
    }
    
}
