/*
 * Reads rows of um.am_subscribe_resource_list, either as the active rows for a page index or as
 * one row by id. Both paths map rows through buildSubscribeResourceListPo and log the SQL,
 * parameters and result as JSON through the static Gson. Any exception is logged and becomes null.
 * Because getListByPageIndex also returns null for an empty result, callers must null-check and
 * not only test for an empty list.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.SubscribeResourceListDao;
import com.ixtavan.umgzh.dal.po.SubscribeResourceListPo;
import com.google.gson.Gson;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class SubscribeResourceListDaoImpl extends AdDaoSupport implements SubscribeResourceListDao {

    private static final Logger log = LoggerFactory.getLogger(SubscribeResourceListDaoImpl.class);
    private static Gson gson = new Gson();

    @Override
    public List<SubscribeResourceListPo> getListByPageIndex(final Integer index) {
        String sql ="select * from um.am_subscribe_resource_list where `index` = ? and status=1";
        List<Object> params = new ArrayList<>();
        params.add(index);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try{
            // query returns an empty list rather than throwing when nothing matches. Every matched
            // row, in database order, is mapped by buildSubscribeResourceListPo.
            List<SubscribeResourceListPo> resourceListPos = getJdbcTemplate()
                    .query(sql, params.toArray(),
                            new RowMapper<SubscribeResourceListPo>() {
                                @Override
                                public SubscribeResourceListPo mapRow(ResultSet rs, int i) throws SQLException {
                                    return buildSubscribeResourceListPo(rs);
                                }
                            });
            log.info("result: {}", gson.toJson(resourceListPos));
            // An empty result becomes null. For example, index 3 with only status=0 rows yields
            // null, not an empty list.
            if(CollectionUtils.isEmpty(resourceListPos)){
                return null;
            }
            return resourceListPos;
        }catch (Exception ex){
            log.info(ex.toString());
            return null;
        }
    }

    @Override
    public SubscribeResourceListPo getResourcebyId(final Integer id) {
        // This lookup has no status filter, so it also returns rows with status 0, which
        // getListByPageIndex skips.
        String sql ="select * from um.am_subscribe_resource_list where id = ?";
        List<Object> params = new ArrayList<>();
        params.add(id);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try{
            SubscribeResourceListPo resourceListPo = getJdbcTemplate()
                    .queryForObject(sql, params.toArray(),
                            new RowMapper<SubscribeResourceListPo>() {
                                @Override
                                public SubscribeResourceListPo mapRow(ResultSet rs, int i) throws SQLException {
                                    return buildSubscribeResourceListPo(rs);
                                }
                            });
            log.info("result: {}", gson.toJson(resourceListPo));
            return resourceListPo;
        }catch (Exception ex){
            log.info(ex.toString());
            return null;
        }
    }


    /**
     * ResultSet reads the index column by its plain name without backticks; a NULL index or
     * account_id becomes 0 through getInt.
     */
    private SubscribeResourceListPo buildSubscribeResourceListPo(ResultSet rs) throws SQLException {
        SubscribeResourceListPo resourceListPo = new SubscribeResourceListPo();
        resourceListPo.setId(rs.getInt("id"));
        resourceListPo.setAccountId(rs.getInt("account_id"));
        resourceListPo.setDescription(rs.getString("description"));
        resourceListPo.setImgUrl(rs.getString("img_url"));
        resourceListPo.setKeyword(rs.getString("keyword"));
        resourceListPo.setStatus(rs.getBoolean("status"));
        resourceListPo.setIndex(rs.getInt("index"));
        return resourceListPo;
    }
}
