/*
 * Spring JDBC data access for um.am_gongzhonghao_menu, where each row pairs an app id with a menu
 * stored as JSON text and turned into a fastjson JSONObject on read. getGongzhonghaoMenuByAppid
 * returns only the newest row for an app. save is a plain insert that returns the generated key.
 * update and saveOrUpdate instead use MySQL's insert ... on duplicate key update, which replaces
 * the menu of an existing row when the insert hits one of the table's unique keys. These two paths
 * therefore return an affected-row count rather than a key.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.alibaba.fastjson.JSONObject;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMenuDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoMenuPo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

@Component("gongzhonghaoMenuDao")
public class GongzhonghaoMenuDaoImpl extends AdDaoSupport implements GongzhonghaoMenuDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoMenuDaoImpl.class);

    /**
     * The limit 1 clause means at most one row returns, so queryForObject can fail only on an
     * empty result, which becomes null here. With several menus for the same app, the one with the
     * latest create_time wins.
     */
    @Override
    public GongzhonghaoMenuPo getGongzhonghaoMenuByAppid(String appid) {
        String sql = "select * from um.am_gongzhonghao_menu where app_id = ? order by create_time " +
                "desc limit 1";

        List<Object> params = new ArrayList<>();
        params.add(appid);
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(),
                    new RowMapper<GongzhonghaoMenuPo>() {
                        @Override
                        public GongzhonghaoMenuPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildGongzhonghaoMenuPo(rs);
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            log.info("no result: {}", e);
            return null;
        }
    }

    /**
     * Only app_id and menu are copied; the menu column's text is parsed back into a JSONObject.
     */
    GongzhonghaoMenuPo buildGongzhonghaoMenuPo(ResultSet rs) throws SQLException {
        GongzhonghaoMenuPo menuPo = new GongzhonghaoMenuPo();
        menuPo.setAppId(rs.getString("app_id"));
        menuPo.setMenu(JSONObject.parseObject(rs.getString("menu")));
        return menuPo;
    }

    /**
     * getMenu() must be non-null because it is serialised with toJSONString. The log line prints
     * menuPo through its toString rather than as JSON.
     */
    @Override
    public Integer save(final GongzhonghaoMenuPo menuPo) {
        final String sql = "INSERT INTO um.am_gongzhonghao_menu(app_id, menu) VALUES(?, ?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, GongzhonghaoMenuPo:{}", sql, menuPo);

        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setString(1, menuPo.getAppId());
                ps.setString(2, menuPo.getMenu().toJSONString());
                return ps;
            }
        }, keyHolder);

        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    /**
     * values(menu) refers to the menu this statement tried to insert, so on a key collision the
     * stored menu is overwritten with the new one. In MySQL's count for this statement, a fresh
     * insert reports 1, a replaced row 2, and an unchanged row 0. That count is returned as is,
     * and no generated key is read.
     */
    @Override
    public Integer update(final GongzhonghaoMenuPo menuPo) {
        final String sql = "insert into um.am_gongzhonghao_menu (menu, app_id) values " +
                "(?, ?) on duplicate key update menu=values(menu)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, GongzhonghaoMenuPo:{}", sql, menuPo);

        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setString(1, menuPo.getMenu().toJSONString());
                ps.setString(2, menuPo.getAppId());
                return ps;
            }
        }, keyHolder);
        log.info("update result: {}", ret);
        return ret;
    }

    /**
     * Delegates straight to update, so callers get an affected-row count, never the generated key
     * that save returns.
     */
    @Override
    public Integer saveOrUpdate(final GongzhonghaoMenuPo menuPo) {
        return update(menuPo);
    }
}
