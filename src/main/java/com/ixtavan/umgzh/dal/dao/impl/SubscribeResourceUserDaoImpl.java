/*
 * Stores per-user resource entries in um.am_subscribe_resource_user_info, keyed by open_id and
 * resource_id, each with a status flag and a page index. save upserts an entry. getListByOpenId
 * lists resource ids for a user, index and status, and getUnPushResourceList returns that user's
 * rows that still have status 0, newest update first. updateStatusByOpenIdResourceId sets an entry
 * to status 1, which removes it from the status-0 list on later calls.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.SubscribeResourceUserDao;
import com.ixtavan.umgzh.dal.po.SubscribeResourceUserPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component
public class SubscribeResourceUserDaoImpl extends AdDaoSupport implements SubscribeResourceUserDao {

    private static final Logger log = LoggerFactory.getLogger(SubscribeResourceUserDaoImpl.class);
    private static Gson gson = new Gson();

    @Override
    public Integer save(final String openId, final Integer resourceId, final Boolean status, final Integer index) {
        // On a duplicate key only `index` and status are replaced, and the existing row's open_id
        // and resource_id stay the same.
        String sql = "insert into um.am_subscribe_resource_user_info (open_id, " +
                "resource_id, status, `index`) values (?, ?, ?, ?) on duplicate key update `index`=values(`index`), status=values(status)";

        log.info("sql: {}, openId: {}, resourceId: {}, status: {}, index: {}",
                sql, openId, resourceId, status, index);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Returns the affected-row count from update, not the generated id held in keyHolder.
        return getJdbcTemplate().update(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, openId);
                // setInt and setBoolean unbox their arguments, so a null resourceId, status or
                // index throws NullPointerException before the insert runs.
                ps.setInt(2, resourceId);
                ps.setBoolean(3, status);
                ps.setInt(4, index);
                return ps;
            }
        }, keyHolder);
    }

    @Override
    public List<Integer> getListByOpenId(String openId, Integer index, Boolean status){
        String sql = "select resource_id from um.am_subscribe_resource_user_info where open_id = ? and `index` = ? and status = ?";
        List<Object> params = new ArrayList<>();
        params.add(openId);
        params.add(index);
        params.add(status);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        // This method has no try/catch, so database errors reach the caller.
        // getUnPushResourceList, by contrast, turns them into null.
        List<Integer> resourceList = getJdbcTemplate()
                .queryForList(sql, params.toArray(), Integer.class);
        // An empty result becomes null, so a user with no matching entries gets null, not an empty
        // list.
        if(CollectionUtils.isEmpty(resourceList)){
            return null;
        }
        return resourceList;
    }

    @Override
    public List<SubscribeResourceUserPo> getUnPushResourceList(String openId){
        // The update_time column is read only for ordering here; it is not mapped into the PO.
        String sql = "select * from um.am_subscribe_resource_user_info where open_id = ? and status = 0 order by update_time desc";
        List<Object> params = new ArrayList<>();
        params.add(openId);
        log.info("sql: {}, param: {}", sql, gson.toJson(params));
        try{
            List<SubscribeResourceUserPo> resourceList = getJdbcTemplate()
                    .query(sql, params.toArray(),
                            new RowMapper<SubscribeResourceUserPo>() {
                                @Override
                                public SubscribeResourceUserPo mapRow(ResultSet rs, int i) throws SQLException {
                                    return buildSubscribeResourceUserPo(rs);
                                }
                            });
            if(CollectionUtils.isEmpty(resourceList)){
                return null;
            }
            return resourceList;
        }catch (Exception ex){
            log.info(ex.toString());
            return null;
        }
    }

    @Override
    public void updateStatusByOpenIdResourceId(String openId, Integer resourceId){
        String sql = "update um.am_subscribe_resource_user_info set status=1 where open_id=? and resource_id=?";
        // Every row for this open_id and resource_id pair is set to status 1. An unknown pair
        // changes nothing and raises no error, because the affected-row count is ignored.
        getJdbcTemplate().update(sql, openId, resourceId);
    }

    /**
     * Maps five columns by name; getInt turns a NULL resource_id or index into 0.
     */
    private SubscribeResourceUserPo buildSubscribeResourceUserPo (ResultSet rs) throws SQLException {
        SubscribeResourceUserPo userPo = new SubscribeResourceUserPo();
        userPo.setOpenId(rs.getString("open_id"));
        userPo.setResourceId(rs.getInt("resource_id"));
        userPo.setStatus(rs.getBoolean("status"));
        userPo.setIndex(rs.getInt("index"));
        userPo.setId(rs.getInt("id"));
        return userPo;
    }

}
