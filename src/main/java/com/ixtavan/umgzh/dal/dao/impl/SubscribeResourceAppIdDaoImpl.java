/*
 * Looks up single rows of um.am_subscribe_resource_appid_info by account_id, app_id or `index`.
 * Each lookup maps its row through the shared buildSubscribeResourceAppIdPo. All three lookups
 * catch any Exception, log it at info level and return null. As a result, a missing row, several
 * matching rows and a database failure all look the same to a caller. The class is read-only and
 * keeps no state between calls.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.SubscribeResourceAppIdDao;
import com.ixtavan.umgzh.dal.po.SubscribeResourceAppIdPo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class SubscribeResourceAppIdDaoImpl extends AdDaoSupport implements SubscribeResourceAppIdDao {

    private static final Logger log = LoggerFactory.getLogger(SubscribeResourceAppIdDaoImpl.class);

    @Override
    public SubscribeResourceAppIdPo getAppInfoByAccountId(final Integer accountId) {
        String sql = "select * from um.am_subscribe_resource_appid_info where account_id=?";
        List<Object> params = new ArrayList<>();
        params.add(accountId);
        try{
            // queryForObject throws EmptyResultDataAccessException when no row matches and
            // IncorrectResultSizeDataAccessException when several do. The broad catch below turns
            // both into null.
            return getJdbcTemplate()
                    .queryForObject(sql, params.toArray(),
                            new RowMapper<SubscribeResourceAppIdPo>() {
                                @Override
                                public SubscribeResourceAppIdPo mapRow(ResultSet rs, int i) throws SQLException {
                                    return buildSubscribeResourceAppIdPo(rs);
                                }
                            });
        }catch (Exception ex){
            log.info(ex.toString());
            return null;
        }
    }

    @Override
    public SubscribeResourceAppIdPo getAppInfoByAppId(final String appId) {
        String sql = "select * from um.am_subscribe_resource_appid_info where app_id=?";
        List<Object> params = new ArrayList<>();
        params.add(appId);
        try{
            return getJdbcTemplate()
                    .queryForObject(sql, params.toArray(),
                            new RowMapper<SubscribeResourceAppIdPo>() {
                                @Override
                                public SubscribeResourceAppIdPo mapRow(ResultSet rs, int i) throws SQLException {
                                    return buildSubscribeResourceAppIdPo(rs);
                                }
                            });
        }catch (Exception ex){
            log.info(ex.toString());
            return null;
        }
    }

    @Override
    public SubscribeResourceAppIdPo getAppInfoByIndex(final Integer index) {
        // index is a reserved word in MySQL, so the column name has to be backtick-quoted in SQL.
        String sql = "select * from um.am_subscribe_resource_appid_info where `index` = ?";
        List<Object> params = new ArrayList<>();
        params.add(index);
        try{
            return getJdbcTemplate()
                    .queryForObject(sql, params.toArray(),
                            new RowMapper<SubscribeResourceAppIdPo>() {

                                @Override
                                public SubscribeResourceAppIdPo mapRow(ResultSet rs, int i) throws SQLException {
                                    return buildSubscribeResourceAppIdPo(rs);
                                }
                            });
        }catch (Exception ex){
            log.info(ex.toString());
            return null;
        }
    }


    /**
     * Reads five columns by name; the id and account_id columns use getInt, so SQL NULL in either
     * arrives as 0. The app_id value goes into setAppid.
     */
    private SubscribeResourceAppIdPo buildSubscribeResourceAppIdPo(ResultSet rs) throws SQLException {
        SubscribeResourceAppIdPo subscribeResourceAppIdPo = new SubscribeResourceAppIdPo();
        subscribeResourceAppIdPo.setId(rs.getInt("id"));
        subscribeResourceAppIdPo.setAccountId(rs.getInt("account_id"));
        subscribeResourceAppIdPo.setAppid(rs.getString("app_id"));
        subscribeResourceAppIdPo.setAppUrl(rs.getString("app_url"));
        subscribeResourceAppIdPo.setTemplateId(rs.getString("template_id"));
        return subscribeResourceAppIdPo;
    }
}
