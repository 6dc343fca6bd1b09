/*
 * Stores links from an account app id to a fuwuhao app id in the
 * um.am_gongzhonghao_invite_card_union table through Spring's JdbcTemplate. save inserts a link
 * and returns its generated id, and getFuwuhaoInfoByAppId reads the active link for an app id back
 * through buildInviteCardUnionPo.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoInviteCardUnionDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoInviteCardUnionPo;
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

@Component
public class GongzhonghaoInviteCardUnionDaoImpl extends AdDaoSupport implements GongzhonghaoInviteCardUnionDao {
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoInviteCardUnionDaoImpl.class);
    private static Gson gson = new Gson();

    /**
     * Writes only app_id and fuwuhao_app_id; status is not set here, so whether the new link
     * counts as active for getFuwuhaoInfoByAppId depends on the value the table gives that column.
     */
    @Override
    public Integer save(final GongzhonghaoInviteCardUnionPo inviteCardUnionPo) {
        String sql = "insert into um.am_gongzhonghao_invite_card_union (app_id, fuwuhao_app_id) values (?, ?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, GongzhonghaoKefuReplyPo:{}", sql, gson.toJson(inviteCardUnionPo));

        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // The outer sql variable is captured by this anonymous class, so it must stay
                // effectively final or the code will not compile; RETURN_GENERATED_KEYS lets the
                // key holder receive the new id.
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, inviteCardUnionPo.getAppId());
                ps.setString(2, inviteCardUnionPo.getFuwuhaoAppId());
                return ps;
            }
        }, keyHolder);

        // Reads the id generated by the insert from the key holder filled during the update call.
        return keyHolder.getKey().intValue();
    }

    @Override
    public Integer update(GongzhonghaoInviteCardUnionPo inviteCardUnionPo) {
        return null;
    }

    @Override
    public Integer saveOrUpdate(GongzhonghaoInviteCardUnionPo inviteCardUnionPo) {
        return null;
    }

    /**
     * Only links with status=1 are considered. No match gives null; more than one active link for
     * the app id and database errors throw.
     */
    @Override
    public GongzhonghaoInviteCardUnionPo getFuwuhaoInfoByAppId(String appId) {
        String sql = "select * from um.am_gongzhonghao_invite_card_union where app_id=? and status=1";
        List<Object> params = new ArrayList<>();
        params.add(appId);
        log.info("sql: {}, parasm: {}", sql, params.toArray());
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoInviteCardUnionPo>() {
                @Override
                public GongzhonghaoInviteCardUnionPo mapRow(ResultSet rs, int rowNum) throws SQLException {
                    return buildInviteCardUnionPo(rs);
                }
            });
        } catch (EmptyResultDataAccessException ex) {
            log.info("exception: {}", ex);
            return null;
        }
    }

    /**
     * Copies the four columns of one link row into a new object, reading status as a boolean so a
     * stored 1 gives true.
     */
    private GongzhonghaoInviteCardUnionPo buildInviteCardUnionPo(ResultSet rs) throws SQLException {
        GongzhonghaoInviteCardUnionPo inviteCardUnionPo = new GongzhonghaoInviteCardUnionPo();
        inviteCardUnionPo.setId(rs.getInt("id"));
        inviteCardUnionPo.setAppId(rs.getString("app_id"));
        inviteCardUnionPo.setFuwuhaoAppId(rs.getString("fuwuhao_app_id"));
        inviteCardUnionPo.setStatus(rs.getBoolean("status"));
        return inviteCardUnionPo;
    }
}
