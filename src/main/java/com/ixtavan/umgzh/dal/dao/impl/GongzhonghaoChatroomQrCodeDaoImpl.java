/*
 * Stores and reads chatroom QR-code media records in um.am_gongzhonghao_chatroom_qrcode_media,
 * keyed by group id and app id, through the inherited JdbcTemplate. saveOrUpdate sends a record
 * with an id to an UPDATE by primary key and any other record to an upserting INSERT. The SELECT *
 * readers map rows through one shared row builder. getGroupsByAccount instead joins other chatroom
 * tables and fills only name, group id and url. The list finders return null rather than an empty
 * list, and the IN-clause methods build one placeholder per group id.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoChatroomQrCodeDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoChatroomQrCodePo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component("gongzhonghaoChatroomQrCodeDao")
@Slf4j
public class GongzhonghaoChatroomQrCodeDaoImpl extends AdDaoSupport implements GongzhonghaoChatroomQrCodeDao {
    /**
     * One Gson instance, used only to log objects and parameters, is shared by all calls. Gson
     * instances are thread-safe.
     */
    private static Gson gson = new Gson();

    @Override
    public int save(GongzhonghaoChatroomQrCodePo chatroomQrCodePo) {
        // When the insert hits an existing unique key, MySQL overwrites url, name, media_id,
        // create_time and wechat_url and leaves group_id and app_id as they were. MySQL's
        // affected-row count is 1 for a new row and 2 for a changed existing row, and that count
        // is what this method returns.
        String sql = "INSERT INTO "
                + "um.am_gongzhonghao_chatroom_qrcode_media(group_id, url, name, app_id, media_id, create_time, wechat_url)"
                + " VALUES(?, ?, ?, ?, ?, ?, ?) " +
                "on duplicate key update url=values(url), name=values(name), media_id=values(media_id), create_time=values(create_time), wechat_url=values(wechat_url)";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql: {}, chatroomQrCodePo: {}", sql, gson.toJson(chatroomQrCodePo));
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, chatroomQrCodePo.getGroupId());
                ps.setString(2, chatroomQrCodePo.getUrl());
                ps.setString(3, chatroomQrCodePo.getName());
                ps.setString(4, chatroomQrCodePo.getAppId());
                ps.setString(5, chatroomQrCodePo.getMediaId());
                // createTime must be set: a null value throws NullPointerException here, inside
                // the statement creator, while the update is running.
                ps.setTimestamp(6, new Timestamp(chatroomQrCodePo.getCreateTime().getTime()));
                ps.setString(7, chatroomQrCodePo.getWechatUrl());
                return ps;
            }
        }, keyHolder);

        log.info("result: {}", ret);
        return ret;
    }

    @Override
    public int update(GongzhonghaoChatroomQrCodePo chatroomQrCodePo) {
        // Every column is rewritten from the object, so fields the caller left null are written as
        // NULL rather than kept.
        String sql = " UPDATE um.am_gongzhonghao_chatroom_qrcode_media SET group_id = ?, url = ?, name = ?,  app_id = ?, "
                + "media_id = ?, create_time=?, wechat_url=? WHERE id = ? ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql: {}, chatroomQrCodePo: {}", sql, gson.toJson(chatroomQrCodePo));
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, chatroomQrCodePo.getGroupId());
                ps.setString(2, chatroomQrCodePo.getUrl());
                ps.setString(3, chatroomQrCodePo.getName());
                ps.setString(4, chatroomQrCodePo.getAppId());
                ps.setString(5, chatroomQrCodePo.getMediaId());
                ps.setTimestamp(6, new Timestamp(chatroomQrCodePo.getCreateTime().getTime()));
                ps.setString(7, chatroomQrCodePo.getWechatUrl());
                // getId is unboxed here. saveOrUpdate calls this method only when the id is
                // non-null.
                ps.setInt(8, chatroomQrCodePo.getId());
                return ps;
            }
        }, keyHolder);
        log.info("ret: {}", ret);
        return ret;
    }

    @Override
    public int saveOrUpdate(GongzhonghaoChatroomQrCodePo chatroomQrCodePo) {

        // A non-null id means the row already exists and is updated by primary key. Otherwise save
        // inserts it or upserts it on its unique key.
        return chatroomQrCodePo.getId() != null ? update(chatroomQrCodePo) : save(chatroomQrCodePo);
    }

    @Override
    public GongzhonghaoChatroomQrCodePo getQrCodePoByGroupId(String groupId, String appId) {

        String sql = "SELECT * FROM " + "um.am_gongzhonghao_chatroom_qrcode_media WHERE group_id = ? and app_id = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(groupId);
        params.add(appId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            // Expects at most one row per group_id and app_id pair. Several matches throw
            // IncorrectResultSizeDataAccessException, which is not caught.
            return getJdbcTemplate().queryForObject(sql, params.toArray(),
                    new RowMapper<GongzhonghaoChatroomQrCodePo>() {

                        @Override
                        public GongzhonghaoChatroomQrCodePo mapRow(ResultSet rs, int i) throws SQLException {

                            return buildGongzhonghaoChatroomQrCodePo(rs);
                        }

                    });
        } catch (EmptyResultDataAccessException e) {
            log.info("exception: {}", e);
            return null;
        }
    }

    @Override
    public List<GongzhonghaoChatroomQrCodePo> findChatroomQrCodePosByGroupIds(List<String> groupIds, String appId) {
        // Returns null before building SQL, because an empty list would produce "IN ( " with no
        // placeholders and no closing bracket. A null list throws NullPointerException.
        if (groupIds.isEmpty()) {
            return null;
        }

        StringBuilder sql =
                new StringBuilder(
                        " SELECT * FROM um.am_gongzhonghao_chatroom_qrcode_media WHERE app_id = ? and group_id IN ( ");
        List<Object> params = new ArrayList<Object>();
        params.add(appId);
        // The appId placeholder comes first, so it is added to params first. Example:
        // ["a","b","c"] appends " ? ,  ? ,  ? ) " and gives params [appId, "a", "b", "c"].
        for (int i = 0; i < groupIds.size(); i++) {
            if (i == groupIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ? , ");
            }
            params.add(groupIds.get(i));
        }
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        List<GongzhonghaoChatroomQrCodePo> list = getJdbcTemplate().query(sql.toString(), params.toArray(),
                new RowMapper<GongzhonghaoChatroomQrCodePo>() {

                    @Override
                    public GongzhonghaoChatroomQrCodePo mapRow(ResultSet rs, int i) throws SQLException {

                        return buildGongzhonghaoChatroomQrCodePo(rs);
                    }

                });
        // An empty result becomes null, so callers must check for null, not for emptiness.
        return null == list || list.size() == 0 ? null : list;
    }

    @Override
    public List<GongzhonghaoChatroomQrCodePo> findChatroomByGroupid(String groupId) {
        // There is no app_id filter, so rows for every app that share this group_id are returned.
        String sql =
                " SELECT * FROM um.am_gongzhonghao_chatroom_qrcode_media WHERE group_id = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(groupId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        List<GongzhonghaoChatroomQrCodePo> list = getJdbcTemplate().query(sql, params.toArray(),
                new RowMapper<GongzhonghaoChatroomQrCodePo>() {

                    @Override
                    public GongzhonghaoChatroomQrCodePo mapRow(ResultSet rs, int i) throws SQLException {

                        return buildGongzhonghaoChatroomQrCodePo(rs);
                    }

                });
        return null == list || list.size() == 0 ? null : list;
    }

    @Override
    public int delChatroomQrCodePosByGroupId(List<String> groupIds, String appId) {
        // An empty list deletes nothing and returns 0 without touching the database, which also
        // avoids an unterminated IN clause.
        if (groupIds.isEmpty()) {
            return 0;
        }

        StringBuilder sql = new StringBuilder(
                " DELETE FROM um.am_gongzhonghao_chatroom_qrcode_media WHERE app_id = ? and group_id in ( ");
        List<Object> params = new ArrayList<Object>();
        params.add(appId);
        for (int i = 0; i < groupIds.size(); i++) {
            if (i == groupIds.size() - 1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(groupIds.get(i));
        }
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        // Returns the number of rows deleted, which is 0 when none of the ids matched.
        int count = getJdbcTemplate().update(sql.toString(), params.toArray());
        log.info("count: " + count);
        return count;
    }

    @Override
    public List<GongzhonghaoChatroomQrCodePo> getUnupdatedGroupInAWeek() {
        // A row is selected when url or media_id is empty, or when today is more than five
        // calendar days after update_time. Example: six days after the update gives DATEDIFF 6 >
        // 5, so the row is selected; five days gives 5, so it is not. A NULL url, media_id or
        // update_time does not satisfy its comparison.
        StringBuilder sql =
                new StringBuilder(
                        " SELECT * FROM um.am_gongzhonghao_chatroom_qrcode_media WHERE url = '' OR  DATEDIFF (?, update_time) > 5 or media_id = ''");
        List<Object> params = new ArrayList<Object>();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Today is formatted as a day with no time part, in the JVM's default time zone, so
        // DATEDIFF counts whole days from that zone's date.
        String now = format.format(new Date(System.currentTimeMillis()));
        params.add(now);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        List<GongzhonghaoChatroomQrCodePo> list = getJdbcTemplate().query(sql.toString(), params.toArray(),
                new RowMapper<GongzhonghaoChatroomQrCodePo>() {

                    @Override
                    public GongzhonghaoChatroomQrCodePo mapRow(ResultSet rs, int i) throws SQLException {

                        return buildGongzhonghaoChatroomQrCodePo(rs);
                    }

                });
        return null == list || list.size() == 0 ? null : list;
    }

    @Override
    public List<GongzhonghaoChatroomQrCodePo> getGroupsByAccount(Integer accountId) {

        // Reads am_chatroom_qrcode, not the media table, starting from am_chatroom. The filter on
        // d.id drops rows whose category or account did not join. A chatroom with no
        // am_chatroom_qrcode row still yields an entry with null name, group_id and url.
        StringBuilder sql = new StringBuilder(
                "select b.name name, b.group_id group_id, b.url url from um.am_chatroom a left join um.am_chatroom_qrcode b on a.group_id=b.group_id left join um.am_category c on a.category_id=c.id left join um.am_account d on c.account_id=d.id where d.id=?");
        List<Object> params = new ArrayList<Object>();
        params.add(accountId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        List<GongzhonghaoChatroomQrCodePo> list = getJdbcTemplate().query(sql.toString(), params.toArray(),
                new RowMapper<GongzhonghaoChatroomQrCodePo>() {

                    @Override
                    public GongzhonghaoChatroomQrCodePo mapRow(ResultSet rs, int i) throws SQLException {
                        GongzhonghaoChatroomQrCodePo chatroomQrCodePo = new GongzhonghaoChatroomQrCodePo();
                        chatroomQrCodePo.setName(rs.getString("name"));
                        chatroomQrCodePo.setGroupId(rs.getString("group_id"));
                        chatroomQrCodePo.setUrl(rs.getString("url"));

                        return chatroomQrCodePo;
                    }

                });
        // Logs the whole result list, so log size grows with the number of groups the account has.
        log.info(new Gson().toJson(list));
        return null == list || list.size() == 0 ? null : list;
    }

    /**
     * Maps every column of the media table, so it is valid only for SELECT * queries on that
     * table. getInt returns 0 for a NULL id, and getTimestamp returns null for a NULL time.
     */
    private GongzhonghaoChatroomQrCodePo buildGongzhonghaoChatroomQrCodePo(ResultSet rs) throws SQLException {
        GongzhonghaoChatroomQrCodePo chatroomQrCodePo = new GongzhonghaoChatroomQrCodePo();
        chatroomQrCodePo.setId(rs.getInt("id"));
        chatroomQrCodePo.setGroupId(rs.getString("group_id"));
        chatroomQrCodePo.setUrl(rs.getString("url"));
        chatroomQrCodePo.setName(rs.getString("name"));
        chatroomQrCodePo.setAppId(rs.getString("app_id"));
        chatroomQrCodePo.setMediaId(rs.getString("media_id"));
        chatroomQrCodePo.setCreateTime(rs.getTimestamp("create_time"));
        chatroomQrCodePo.setUpdateTime(rs.getTimestamp("update_time"));
        chatroomQrCodePo.setWechatUrl(rs.getString("wechat_url"));
        return chatroomQrCodePo;
    }
}
