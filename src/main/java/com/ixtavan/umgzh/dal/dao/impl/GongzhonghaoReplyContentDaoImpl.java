/*
 * Persists reply content rows for strategies in the am_gongzhonghao_reply_content table of the um
 * schema, using Spring's JdbcTemplate inherited from AdDaoSupport. Writes go through
 * PreparedStatementCreator callbacks or parameter arrays. Every read funnels each result row
 * through buildGongzhonghaoReplyContentPo, so column-to-field mapping lives in one place.
 * saveOrUpate chooses between save and update after a lookup by id. The is_stop flag is set on
 * insert and afterwards changed only through updateContentStatusByStrategyId.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoReplyContentDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoReplyContentPo;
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

/**
 * Registered as the Spring bean "gongzhonghaoReplyContentDao" and holds no per-request state, so
 * one instance serves all callers.
 */
@Component("gongzhonghaoReplyContentDao")
public class GongzhonghaoReplyContentDaoImpl extends AdDaoSupport implements GongzhonghaoReplyContentDao {
    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoReplyContentDaoImpl.class);

    /**
     * Shared Gson instance used only to render parameters as JSON for the log lines.
     */
    private static Gson gson = new Gson();

    /**
     * Inserts a new row and returns the database-generated id, not a row count; the id column is
     * not in the INSERT list, so any id set on the object is ignored.
     */
    @Override
    public int save(final GongzhonghaoReplyContentPo gongzhonghaoReplyContentPo) {
        final String sql = "INSERT INTO um.am_gongzhonghao_reply_content(content_type, content, strategy_id, content_order, media_id, category_id, is_stop) VALUES (?, ?, ?, ?, ?, ?, ?) ";


        // Receives the generated key because the statement is prepared with RETURN_GENERATED_KEYS.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(gongzhonghaoReplyContentPo));
        getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, gongzhonghaoReplyContentPo.getContentType());
                ps.setString(2, gongzhonghaoReplyContentPo.getContent());
                ps.setInt(3, gongzhonghaoReplyContentPo.getStrategyId());
                ps.setInt(4, gongzhonghaoReplyContentPo.getContentOrder());
                ps.setString(5, gongzhonghaoReplyContentPo.getMediaId());
                ps.setInt(6, gongzhonghaoReplyContentPo.getCategoryId());
                ps.setInt(7, gongzhonghaoReplyContentPo.getIsStop());
                return ps;
            }
        }, keyHolder);

        // getKey() reads the single generated key captured by the update call above; both the log
        // and the return value read it.
        log.info("keyHolder.getKey().intValue(): {}", keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    /**
     * Overwrites the editable columns of the row matching the object's id and returns the number
     * of rows changed, 0 when no row has that id.
     */
    @Override
    public int update(final GongzhonghaoReplyContentPo gongzhonghaoReplyContentPo) {
        // is_stop is deliberately absent from the SET list, so editing content never changes
        // whether it is stopped.
        final String sql = "UPDATE um.am_gongzhonghao_reply_content SET content_type = ?, content = ?, strategy_id = ?, content_order = ?, media_id = ?, category_id = ? WHERE id = ? ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params", sql, gson.toJson(gongzhonghaoReplyContentPo));
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, gongzhonghaoReplyContentPo.getContentType());
                ps.setString(2, gongzhonghaoReplyContentPo.getContent());
                ps.setInt(3, gongzhonghaoReplyContentPo.getStrategyId());
                ps.setInt(4, gongzhonghaoReplyContentPo.getContentOrder());
                ps.setString(5, gongzhonghaoReplyContentPo.getMediaId());
                ps.setInt(6, gongzhonghaoReplyContentPo.getCategoryId());
                ps.setInt(7, gongzhonghaoReplyContentPo.getId());
                return ps;
            }
        }, keyHolder);
        log.info("ret: " + ret);
        return ret;
    }

    /**
     * Returns either a generated id (insert path) or an affected-row count (update path), so
     * callers cannot treat the result uniformly.
     */
    @Override
    public int saveOrUpate(GongzhonghaoReplyContentPo gongzhonghaoReplyContentPo) {
        if(gongzhonghaoReplyContentPo.getId() == null) {
            return save(gongzhonghaoReplyContentPo);
        }
        // A non-null id that matches no row still leads to an insert, and the new row gets a
        // freshly generated id rather than the requested one.
        GongzhonghaoReplyContentPo existingContentPo = getGongzhonghaoReplyContentPoById(gongzhonghaoReplyContentPo.getId());
        if(existingContentPo == null) {
            return save(gongzhonghaoReplyContentPo);
        }
        return update(gongzhonghaoReplyContentPo);
    }

    /**
     * Looks up one row by primary key, returning null instead of throwing when nothing matches.
     */
    @Override
    public GongzhonghaoReplyContentPo getGongzhonghaoReplyContentPoById(int id) {
        final String sql = " SELECT * FROM um.am_gongzhonghao_reply_content WHERE id = ? ";
        List<Object> params = new ArrayList<Object>();
        params.add(id);
        log.info("sql: {}, params: {}", sql, params);
        // queryForObject throws EmptyResultDataAccessException on zero rows; the catch below turns
        // that case into null.
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<GongzhonghaoReplyContentPo>() {
                @Override
                public GongzhonghaoReplyContentPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildGongzhonghaoReplyContentPo(rs);
                }
            });
        }
        catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Returns every row for one strategy, stopped ones included, in whatever order the database
     * yields.
     */
    @Override
    public List<GongzhonghaoReplyContentPo> getGongzhonghaoReplyContentByStrategyId(Integer strategyId) {
        String sql = " SELECT * FROM um.am_gongzhonghao_reply_content WHERE strategy_id = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(strategyId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoReplyContentPo>() {
            @Override
            public GongzhonghaoReplyContentPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildGongzhonghaoReplyContentPo(rs);
            }
        });
    }

    /**
     * Returns only active rows (is_stop = 0) for several strategies, sorted by content_order
     * across all of them.
     */
    @Override
    public List<GongzhonghaoReplyContentPo> getGongzhonghaoReplyContentByStrategyIds(List<Integer> strategyIds) {
        // A null or empty list yields null rather than an empty list, so callers must null-check;
        // this also avoids building an invalid "in ( " clause.
        if(strategyIds == null || strategyIds.size() == 0){
            return null;
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM um.am_gongzhonghao_reply_content WHERE is_stop=0 and strategy_id in ( ");
        List<Object> params = new ArrayList<Object>();
        // Emits one placeholder per id and closes the parenthesis on the last one; for ids [4, 7,
        // 9] the clause becomes "in (  ?,  ?,  ? ) " with params [4, 7, 9].
        for(int i = 0; i < strategyIds.size(); ++i){
            if(i == strategyIds.size() - 1){
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(strategyIds.get(i));
        }
        // Ordering applies to the combined result, so rows of different strategies interleave by
        // content_order.
        sql.append(" ORDER BY content_order");
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<GongzhonghaoReplyContentPo>() {
            @Override
            public GongzhonghaoReplyContentPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildGongzhonghaoReplyContentPo(rs);
            }
        });
    }

    /**
     * Deletes a single row by id and returns how many rows were removed, 0 or 1 for a unique id.
     */
    @Override
    public int delGongzhonghaoReplyPoContentPoById(final int id) {
        final String sql = "delete from um.am_gongzhonghao_reply_content WHERE id = ?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql: {}, id: {}", sql, id);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, id);
                return ps;
            }
        }, keyHolder);
        log.info("ret: {}", ret);
        return ret;
    }

    /**
     * Removes every content row of a strategy and returns the number deleted; 0 means the strategy
     * had none.
     */
    @Override
    public int delGonghzhonghaoReplyPosByStrategyId(int strategyId) {
        String sql = "delete from um.am_gongzhonghao_reply_content WHERE strategy_id = ?";
        List<Object> params = new ArrayList<Object>();
        params.add(strategyId);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        int ret = getJdbcTemplate().update(sql, params.toArray());
        log.info("ret: {}", ret);
        return ret;
    }

    /**
     * Sets is_stop to the given status on all rows of the strategy and returns the count updated;
     * both Integer arguments are unboxed by setInt, so neither may be null.
     */
    @Override
    public int updateContentStatusByStrategyId(final Integer strategyId, final Integer status) {
        final String sql = "update um.am_gongzhonghao_reply_content set is_stop=? WHERE strategy_id = ?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql: {}, strategyId: {}, id: {}", sql, strategyId, status);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(1, status);
                ps.setInt(2, strategyId);
                return ps;
            }
        }, keyHolder);
        log.info("ret: {}", ret);
        return ret;
    }

    /**
     * Shared row mapper for all queries; it reads columns by name, so the SELECT * queries must
     * keep returning these column names.
     */
    private GongzhonghaoReplyContentPo buildGongzhonghaoReplyContentPo(ResultSet rs) throws SQLException{
        GongzhonghaoReplyContentPo gongzhonghaoReplyContentPo = new GongzhonghaoReplyContentPo();
        // JDBC getInt returns 0 for SQL NULL, so a null numeric column appears as 0 on the object.
        gongzhonghaoReplyContentPo.setId(rs.getInt("id"));
        gongzhonghaoReplyContentPo.setContentType(rs.getInt("content_type"));
        gongzhonghaoReplyContentPo.setContent(rs.getString("content"));
        gongzhonghaoReplyContentPo.setContentOrder(rs.getInt("content_order"));
        gongzhonghaoReplyContentPo.setStrategyId(rs.getInt("strategy_id"));
        gongzhonghaoReplyContentPo.setMediaId(rs.getString("media_id"));
        gongzhonghaoReplyContentPo.setCategoryId(rs.getInt("category_id"));
        gongzhonghaoReplyContentPo.setIsStop(rs.getInt("is_stop"));
        return gongzhonghaoReplyContentPo;
    }
}
