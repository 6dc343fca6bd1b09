/*
 * Stores and loads rows of um.am_gongzhonghao_fans_user_check_info through Spring's JdbcTemplate,
 * and every read maps rows through parseRow into GongzhonghaoFansUserCheckInfoPo. The Po holds
 * status as a boolean while the column is written as a number: save binds it with setBoolean,
 * update binds 1 or 0, and parseRow reads 1 as true and any other value as false. save returns the
 * generated id, update the affected-row count, getById exactly one row, and
 * getRecheckTasksByGroupIds the matching rows for a set of groups.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoFansUserCheckInfoDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoFansUserCheckInfoPo;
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

@Component
public class GongzhonghaoFansUserCheckInfoDaoImpl extends AdDaoSupport implements GongzhonghaoFansUserCheckInfoDao {
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoFansUserCheckInfoDaoImpl.class);
    /**
     * Shared Gson used to render the saved Po into the log line.
     */
    private static Gson gson = new Gson();

    @Override
    public Integer save(final GongzhonghaoFansUserCheckInfoPo fansUserCheckInfoPo) {
        final String sql = "INSERT INTO um.am_gongzhonghao_fans_user_check_info(group_id, wechat_id, type, img, status) VALUES(?, ?, ?, ?, ?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(fansUserCheckInfoPo));
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, fansUserCheckInfoPo.getGroupId());
                ps.setString(2, fansUserCheckInfoPo.getWechatId());
                ps.setInt(3, fansUserCheckInfoPo.getType());
                ps.setString(4, fansUserCheckInfoPo.getImg());
                ps.setBoolean(5, fansUserCheckInfoPo.getStatus());
                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    @Override
    public GongzhonghaoFansUserCheckInfoPo getById(Integer id) {
        String sql = "SELECT * FROM um.am_gongzhonghao_fans_user_check_info WHERE id=?";
        List<Object> params = new ArrayList<Object>();
        params.add(id);
        return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoFansUserCheckInfoPo>() {
            @Override
            public GongzhonghaoFansUserCheckInfoPo mapRow(ResultSet rs, int index) throws SQLException {
                return parseRow(rs);
            }
        });
    }

    @Override
    public Integer update(final GongzhonghaoFansUserCheckInfoPo fansUserCheckInfoPo) {
        final String sql = "update um.am_gongzhonghao_fans_user_check_info set group_id=?, wechat_id=?, type=?, img=?, status=? where id=?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("updateStatus - sql:{}, fansUserCheckInfoPo:{}", sql, fansUserCheckInfoPo);
        return getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setObject(1, fansUserCheckInfoPo.getGroupId());
                ps.setObject(2, fansUserCheckInfoPo.getWechatId());
                ps.setObject(3, fansUserCheckInfoPo.getType());
                ps.setObject(4, fansUserCheckInfoPo.getImg());
                // Unboxing getStatus means a null status throws here; true is stored as 1 and
                // false as 0, which parseRow reads back to the same boolean.
                boolean status = fansUserCheckInfoPo.getStatus();
                Integer flag = status == true ? 1 : 0;
                ps.setObject(5, flag);
                ps.setObject(6, fansUserCheckInfoPo.getId());
                return ps;
            }
        }, keyHolder);
    }

    /**
     * 取指定群中 type 不为 5 且 status 为 0 的记录
     */
    @Override
    public List<GongzhonghaoFansUserCheckInfoPo> getRecheckTasksByGroupIds(List<String> groupIds) {
        // An empty list returns an empty list without querying, since the builder below would
        // otherwise produce "in()", which is invalid SQL.
        if (groupIds.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = "SELECT * FROM um.am_gongzhonghao_fans_user_check_info WHERE  group_id in(";
        List<Object> params = new ArrayList<Object>();
        // Each group id adds "?," and its value in the same order, leaving a trailing comma that
        // the next two steps remove.
        for (String groupId : groupIds) {
            sql += "?,";
            params.add(groupId);
        }
        sql += ")";
        // With two ids the text goes from "in(?,?,)" to "in(?,?)"; ",)" occurs nowhere else in the
        // string at this point, so nothing else changes.
        sql = sql.replace(",)", ")");
        sql += " and type!=5 and status=?";
        // Bound after all group ids because the status placeholder comes after the in-list in the
        // SQL.
        params.add(0);
        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoFansUserCheckInfoPo>() {
            @Override
            public GongzhonghaoFansUserCheckInfoPo mapRow(ResultSet rs, int index) throws SQLException {
                return parseRow(rs);
            }
        });
    }


    private GongzhonghaoFansUserCheckInfoPo parseRow(ResultSet rs) throws SQLException {
        GongzhonghaoFansUserCheckInfoPo po = new GongzhonghaoFansUserCheckInfoPo();
        po.setGroupId(rs.getString("group_id"));
        po.setId(rs.getInt("id"));
        po.setImg(rs.getString("img"));
        // getInt returns 0 for SQL NULL, so a NULL status reads as false, and only exactly 1 maps
        // to true: 2 also reads as false.
        Integer statusInt = rs.getInt("status");
        boolean status = statusInt == 1 ? true : false;
        po.setStatus(status);
        po.setType(rs.getInt("type"));
        po.setWechatId(rs.getString("wechat_id"));
        return po;
    }
}
