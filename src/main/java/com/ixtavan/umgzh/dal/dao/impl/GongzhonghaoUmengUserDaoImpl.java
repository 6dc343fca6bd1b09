/*
 * Reads the single row of um.am_gongzhonghao_umeng_user for an app id and returns null when there
 * is none. One private builder copies the id, app_id and scope columns into the result object,
 * with scope read as a boolean.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUmengUserDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUmengUserPo;
import com.google.gson.Gson;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class GongzhonghaoUmengUserDaoImpl extends AdDaoSupport implements GongzhonghaoUmengUserDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoUmengUserDaoImpl.class);
    private static Gson gson = new Gson();

    @Override
    public GongzhonghaoUmengUserPo getUserByAppId(String appId) {
        String sql = " SELECT * FROM um.am_gongzhonghao_umeng_user WHERE app_id = ?";
        List<Object> params = new ArrayList<>();
        params.add(appId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(),
                    new RowMapper<GongzhonghaoUmengUserPo>() {
                        @Override
                        public GongzhonghaoUmengUserPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildGongzhonghaoUmengUserPo(rs);
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            log.info("exception: {}", e);
            return null;
        }
    }

    private GongzhonghaoUmengUserPo buildGongzhonghaoUmengUserPo(ResultSet rs) throws SQLException {
        GongzhonghaoUmengUserPo umengUserPo = new GongzhonghaoUmengUserPo();
        umengUserPo.setId(rs.getInt("id"));
        umengUserPo.setAppId(rs.getString("app_id"));
        // getBoolean maps a SQL NULL scope to false, so a missing value and an explicit false look
        // the same to callers.
        umengUserPo.setScope(rs.getBoolean("scope"));
        return umengUserPo;
    }
}
