/*
 * Stores and reads message records in um.am_gongzhonghao_msg_record through the JdbcTemplate that
 * AdDaoSupport supplies. save inserts one message and returns its generated id. The read methods
 * work by id: they take one calendar day's records after a given id, or one openid's records
 * around an id, and they can count how many of a day's records remain. Every query maps its rows
 * through buileMsgRecordPo, so all results have the same shape. The two list queries return null
 * both for an empty result and for any exception, so callers must check for null and cannot tell
 * the two cases apart.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.commons.lang.utils.date.DateUtils;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoKefuReplyDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoMsgDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUserDao;
import com.ixtavan.umgzh.dal.def.GongzhonghaoMsgType;
import com.ixtavan.umgzh.dal.def.WechatMsgType;
import com.ixtavan.umgzh.dal.po.GongzhonghaoMsgRecordPo;
import com.ixtavan.umgzh.dal.request.GongzhonghaoMsgRequest;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component("gongzhonghaoMsgDao")
public class GongzhonghaoMsgDaoImpl extends AdDaoSupport implements GongzhonghaoMsgDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoMsgDaoImpl.class);

    /**
     * Gson is used only to turn requests, parameter lists and results into JSON for the log lines.
     */
    private static Gson gson = new Gson();

    @Resource
    private GongzhonghaoUserDao gongzhonghaoUserDao;

    @Resource
    private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

    @Resource
    private GongzhonghaoKefuReplyDao gongzhonghaoKefuReplyDao;

    @Override
    public Integer save(final GongzhonghaoMsgRequest msgRequest) {

        // create message record
        final String sql = "insert into um.am_gongzhonghao_msg_record" +
            "(openid, type, raw_content, time, gongzhonghao_id, app_id) values(?, ?, ?, ?, ?, ?)";
        log.info("sql: {}, params: {}", sql, gson.toJson(msgRequest));

        // The statement below is prepared with RETURN_GENERATED_KEYS, and that flag is what lets
        // the driver put the new row's auto-increment id into this holder.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, msgRequest.getOpenid());
                ps.setInt(2, msgRequest.getType());
                ps.setString(3, msgRequest.getContent());
                ps.setTimestamp(4, msgRequest.getTime());
                ps.setString(5, msgRequest.getGongzhonghaoId());
                ps.setString(6, msgRequest.getAppId());
                return ps;
            }
        }, keyHolder);
        // If the driver sent back no key, getKey() is null and this line throws a
        // NullPointerException instead of returning.
        return keyHolder.getKey().intValue();
    }

    @Override
    public Integer getMsgCount(String appId) {
        // Takes yesterday's date by subtracting 86,400,000 ms from the current time and formatting
        // it in the JVM's default time zone. For example, a call at 10:00 on day D counts day D-1.
        String begin_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - 86400 * 1000));

        String sql = "select count(*) from um.am_gongzhonghao_msg_record where app_id=? and create_time between ? and ?";
        List<Object> params = new ArrayList<>();
        params.add(appId);
        // The two string bounds cover the whole day, from midnight through 23:59:59, and are
        // compared against create_time, not against the time column that save writes.
        params.add(begin_date + " 00:00:00");
        params.add(begin_date + " 23:59:59");
        log.info("sql: {}, params: {}", sql, gson.toJson(params));

        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), Integer.class);
        } catch (EmptyResultDataAccessException e) {
            return 0;
        }
    }

    @Override
    public List<GongzhonghaoMsgRecordPo> queryMessageRecords(String appId, Integer msgId, boolean isPickRecent,
        Integer maxSize, Date createDate) {
        log.info("request: appId: {}, msgId: {}, isPickRecent: {}, maxSize: {}, createDate: {}", appId, msgId,
            isPickRecent, maxSize, createDate);
        // The id > ? filter pages forward: only records with a higher id than the given one, and
        // only those created on a single day, can match.
        StringBuilder sql = new StringBuilder(
            "select * from um.am_gongzhonghao_msg_record where app_id=? " + "and id>? and create_time between ? and ? ");
        List<Object> params = new ArrayList<>();
        params.add(appId);

        // A null msgId becomes 0, so the page starts from the day's first record.
        if (msgId == null) {
            params.add(0);
        } else {
            params.add(msgId);
        }

        // A null createDate means today. DateUtils supplies the start and end of the chosen day as
        // the between bounds.
        if (createDate == null) {
            params.add(DateUtils.getBeginTimeOfDate(new Date()));
            params.add(DateUtils.getEndTimeOfDate(new Date()));
        } else {
            params.add(DateUtils.getBeginTimeOfDate(createDate));
            params.add(DateUtils.getEndTimeOfDate(createDate));
        }

        // Recent mode sorts descending, so the limit keeps the newest maxSize records above msgId.
        // The other mode keeps the oldest maxSize records.
        if (isPickRecent) {
            sql.append(" order by id desc limit ?");
        } else {
            sql.append(" order by id limit ?");
        }
        params.add(maxSize);
        log.info("sql: {}, params: {}", sql.toString(), gson.toJson(params));

        try {
            List<GongzhonghaoMsgRecordPo> msgRecordPos =
                getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<GongzhonghaoMsgRecordPo>() {

                    @Override
                    public GongzhonghaoMsgRecordPo mapRow(ResultSet rs, int rowNum) throws SQLException {
                        return buileMsgRecordPo(rs);
                    }
                });
            log.info("result: {}", gson.toJson(msgRecordPos));

            if (msgRecordPos == null || msgRecordPos.size() == 0) {
                return null;
            }

            // Reversing puts recent mode back into ascending id order, so both modes return oldest
            // first. For example, with ids 11 to 20 above msgId 10 and maxSize 3, recent mode
            // fetches 20, 19, 18 and returns 18, 19, 20; the other mode returns 11, 12, 13.
            if (isPickRecent)
                Collections.reverse(msgRecordPos);
            return msgRecordPos;
        } catch (Exception ex) {
            log.info("exception: {}", ex);
            return null;
        }
    }

    /**
     * Only the status column is written, whatever the method name says. The count of affected rows
     * is discarded, so an unknown id passes without any signal.
     */
    @Override
    public void updateReplyContent(Integer id, Integer status) {
        final String sql = String.format("update um.am_gongzhonghao_msg_record " + "set status=%d where id=%d", status,
            id);
        log.info("sql: {}", sql);
        getJdbcTemplate().update(sql);
    }

    @Override
    public GongzhonghaoMsgRecordPo getMsgInfoById(Integer id) {
        String sql = "select * from um.am_gongzhonghao_msg_record where id=?";
        List<Object> params = new ArrayList<>();
        params.add(id);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));

        try {
            // queryForObject expects exactly one row. When no row exists, the catch below turns
            // that into null; every other data access error reaches the caller.
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoMsgRecordPo>() {

                    @Override
                    public GongzhonghaoMsgRecordPo mapRow(ResultSet rs, int rowNum) throws SQLException {
                        return buileMsgRecordPo(rs);
                    }
                });
        } catch (EmptyResultDataAccessException ex) {
            log.info("exception: {}", ex);
            return null;
        }
    }

    /**
     * A positive range returns msgId itself plus up to range records from it. For example, range 5
     * uses limit 6, in id order. A
     * zero or negative range returns up to -range records before msgId, reversed to oldest first.
     * Range 0 gives limit 0, so the result is null. A null range throws on unboxing.
     */
    @Override
    public List<GongzhonghaoMsgRecordPo> queryMessageRecordsByRange(String appId, String openId, Integer msgId,
                                                                    Integer range) {
        StringBuilder sql = new StringBuilder(
                "select * from um.am_gongzhonghao_msg_record where app_id=? and openid=?");
        List<Object> params = new ArrayList<>();
        params.add(appId);
        params.add(openId);

        if (range > 0) {
            sql.append(" and id >= ? order by id limit ?");
            params.add(msgId);
            params.add(range + 1);
        } else {
            // For example, msgId 100 with range -3 fetches 99, 98, 97, and the reversal below
            // returns them as 97, 98, 99.
            sql.append(" and id < ? order by id desc limit ?");
            params.add(msgId);
            params.add(0 - range);
        }

        log.info("sql: {}, params: {}", sql, gson.toJson(params));

        try {
            List<GongzhonghaoMsgRecordPo> msgRecordPos = getJdbcTemplate().query(sql.toString(), params.toArray(),
                    new RowMapper<GongzhonghaoMsgRecordPo>() {
                        @Override
                        public GongzhonghaoMsgRecordPo mapRow(ResultSet rs, int rowNum) throws SQLException {
                            return buileMsgRecordPo(rs);
                        }
                    });
            log.info("result: {}", gson.toJson(msgRecordPos));

            if (msgRecordPos == null || msgRecordPos.size() == 0) {
                return null;
            }

            // This test uses < 0 while the branch above uses > 0. Range 0 never reaches this line,
            // because limit 0 leaves the list empty and the method has already returned null.
            if (range < 0) {
                Collections.reverse(msgRecordPos);
            }
            return msgRecordPos;
        } catch (Exception ex) {
            log.info("exception: {}", ex);
            return null;
        }        
    }

    /**
     * Uses the same app, id and day filters as queryMessageRecords but no limit, so it counts what
     * lies beyond a page. For example, if a page ended at id 18 and ids 19 and 20 remain that day,
     * the result is 2.
     */
    @Override
    public Integer getLeftRecordCount(Integer chatRecordId, String appId, Date date) {
        String sql = "select count(*) from um.am_gongzhonghao_msg_record " +
                        "where app_id=? and id>? and create_time between ? and ?";
        List<Object> params = new ArrayList<>();
        params.add(appId);

        if (chatRecordId == null) {
            params.add(0);
        } else {
            params.add(chatRecordId);
        }

        if (date == null) {
            params.add(DateUtils.getBeginTimeOfDate(new Date()));
            params.add(DateUtils.getEndTimeOfDate(new Date()));
        } else {
            params.add(DateUtils.getBeginTimeOfDate(date));
            params.add(DateUtils.getEndTimeOfDate(date));
        }

        log.info("sql: {}, params:{}", sql, gson.toJson(params));
        // Unlike getMsgCount, this method catches nothing, so every data access error reaches the
        // caller.
        return getJdbcTemplate().queryForObject(sql, params.toArray(), Integer.class);
    }

    private GongzhonghaoMsgRecordPo buileMsgRecordPo(ResultSet rs) throws SQLException {
        GongzhonghaoMsgRecordPo msgRecordPo = new GongzhonghaoMsgRecordPo();
        msgRecordPo.setId(rs.getInt("id"));
        msgRecordPo.setType(rs.getInt("type"));
        // stored type 2 is reported as type 3
        if (rs.getInt("type") == GongzhonghaoMsgType.IMG) {
            msgRecordPo.setType(WechatMsgType.IMAGE);
        }
        msgRecordPo.setRawContent(rs.getString("raw_content"));
        msgRecordPo.setTime(rs.getTimestamp("time"));
        msgRecordPo.setCreateTime(rs.getTimestamp("create_time"));
        msgRecordPo.setGongzhonghaoId(rs.getString("gongzhonghao_id"));
        // JDBC getInt returns 0 for an SQL NULL, so a record with no status reads as status 0.
        msgRecordPo.setStatus(rs.getInt("status"));
        msgRecordPo.setAppId(rs.getString("app_id"));
        msgRecordPo.setOpenId(rs.getString("openid"));
        return msgRecordPo;
    }


}
