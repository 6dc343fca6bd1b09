/*
 * Spring JDBC data access for um.am_gongzhonghao_kefu_reply, whose rows each hold one reply linked
 * to a chat record id, the sender's user name, a message type code and the content. save inserts a
 * reply and returns its generated key. getReplyContent loads every reply for one chat record id,
 * mapping each row through buildKefuReplyPo, and reports either no rows or any failure as null.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoKefuReplyDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUserDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoKefuReplyPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component
public class GongzhonghaoKefuReplyDaoImpl extends AdDaoSupport implements GongzhonghaoKefuReplyDao {
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoKefuReplyDaoImpl.class);

    private static Gson gson = new Gson();

    @Resource
    private GongzhonghaoUserDao gongzhonghaoUserDao;

    /**
     * Chat record id and message type are unboxed by setInt, so a null in either throws
     * NullPointerException. The statement asks for generated keys, so keyHolder holds the new
     * row's key afterwards, and that key is returned as an int.
     */
    @Override
    public Integer save(final GongzhonghaoKefuReplyPo kefuReplyPo) {
        final String sql = "insert into um.am_gongzhonghao_kefu_reply (chat_record_id, from_username, wechat_msg_type, content) " +
                "values (?, ?, ?, ?)";
        KeyHolder keyHolder = new GeneratedKeyHolder();

        log.info("sql:{}, GongzhonghaoKefuReplyPo:{}", sql, gson.toJson(kefuReplyPo));
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, kefuReplyPo.getChatRecordId());
                ps.setString(2, kefuReplyPo.getFromUsername());
                ps.setInt(3, kefuReplyPo.getWechatMsgType());
                ps.setString(4, kefuReplyPo.getContent());
                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    @Override
    public Integer update(GongzhonghaoKefuReplyPo replyPo) {
        return null;
    }

    @Override
    public Integer saveOrUpdate(GongzhonghaoKefuReplyPo replyPo) {
        return null;
    }

    /**
     * No order by is given, so replies come back in whatever order the database returns them. The
     * result is null both when the chat record has no replies and when any exception is thrown, so
     * a null alone does not tell those two cases apart.
     */
    @Override
    public List<GongzhonghaoKefuReplyPo> getReplyContent(Integer chatId) {
        final String sql = "select * from um.am_gongzhonghao_kefu_reply where chat_record_id=?";
        Object[] params = {chatId};
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            List<GongzhonghaoKefuReplyPo> kefuReplyPos = getJdbcTemplate().query(sql, params,
                    new RowMapper<GongzhonghaoKefuReplyPo>() {
                        @Override
                        public GongzhonghaoKefuReplyPo mapRow(ResultSet rs, int rowNum) throws SQLException {
                            return buildKefuReplyPo(rs);
                        }
                    });
            if (kefuReplyPos == null || kefuReplyPos.size() == 0) {
                return null;
            } else {
                return kefuReplyPos;
            }
        } catch (Exception ex) {
            // The caught exception is logged at info level and is not rethrown.
            log.info("exception: {}", ex);
            return null;
        }
    }

    /**
     * Unlike the invite mapper, this one also copies the id column. getInt reads SQL NULL in any
     * integer column as 0.
     */
    private GongzhonghaoKefuReplyPo buildKefuReplyPo(ResultSet rs) throws SQLException {
        GongzhonghaoKefuReplyPo kefuReplyPo = new GongzhonghaoKefuReplyPo();
        kefuReplyPo.setId(rs.getInt("id"));
        kefuReplyPo.setChatRecordId(rs.getInt("chat_record_id"));
        kefuReplyPo.setFromUsername(rs.getString("from_username"));
        kefuReplyPo.setWechatMsgType(rs.getInt("wechat_msg_type"));
        kefuReplyPo.setContent(rs.getString("content"));
        kefuReplyPo.setCreateTime(rs.getTimestamp("create_time"));
        kefuReplyPo.setUpdateTime(rs.getTimestamp("update_time"));
        return kefuReplyPo;
    }
}
