/*
 * Stores and reads reply-strategy rows in um.am_gongzhonghao_strategy through the inherited Spring
 * JdbcTemplate. Each value is bound to a "?" placeholder rather than spliced into the SQL. The two
 * list queries share one private builder, getGongzhonghaoListSqlParams, which returns the
 * FROM/WHERE/ORDER text and its ordered parameters. The caller then puts either "SELECT *" or
 * "SELECT count(*)" in front, so the page and its total always use the same filters. Rows are
 * never removed: delete and the status methods only change is_stop, and the list queries keep only
 * is_stop 0 or 1.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.bo.JdbcQuerySqlParamsBo;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoStrategyDao;
import com.ixtavan.umgzh.dal.def.GongzhonghaoReplyStrategyType;
import com.ixtavan.umgzh.dal.po.GongzhonghaoStrategyPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component("gongzhonghaoStrategyDao")
public class GongzhonghaoStrategyDaoImpl  extends AdDaoSupport implements GongzhonghaoStrategyDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoStrategyDaoImpl.class);
    /**
     * Used only to turn the statement parameters into JSON for the log lines.
     */
    private static Gson gson = new Gson();

    @Override
    public int save(GongzhonghaoStrategyPo gongzhonghaoStrategyPo) {
        String sql = "INSERT INTO um.am_gongzhonghao_strategy(reply_type, keyword, permission, app_id, is_stop) "
                + "VALUES(?, ?, ?, ?, ?)";
        // The insert asks for generated keys, and the first one is read back from here after
        // update() returns.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params:{}", sql, gson.toJson(gongzhonghaoStrategyPo));
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(
                        sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, gongzhonghaoStrategyPo.getReplyType());
                ps.setString(2, gongzhonghaoStrategyPo.getKeyword());
                ps.setInt(3, gongzhonghaoStrategyPo.getPermission());
                ps.setString(4, gongzhonghaoStrategyPo.getAppId());
                ps.setInt(5, gongzhonghaoStrategyPo.getIsStop());
                return ps;
            }
        }, keyHolder);
        log.info("keyHolder.getKey().intValue(): {}", keyHolder.getKey().intValue());
        return keyHolder.getKey().intValue();
    }

    @Override
    public int update(GongzhonghaoStrategyPo gongzhonghaoStrategyPo) {
        String sql = "UPDATE um.am_gongzhonghao_strategy SET reply_type = ?, keyword = ?, permission = ?, app_id = ?, "
                + "is_stop = ? WHERE id = ? ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, params: {}", sql, gson.toJson(gongzhonghaoStrategyPo));
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(
                        sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, gongzhonghaoStrategyPo.getReplyType());
                ps.setString(2, gongzhonghaoStrategyPo.getKeyword());
                ps.setInt(3, gongzhonghaoStrategyPo.getPermission());
                ps.setString(4, gongzhonghaoStrategyPo.getAppId());
                ps.setInt(5, gongzhonghaoStrategyPo.getIsStop());
                ps.setInt(6, gongzhonghaoStrategyPo.getId());
                return ps;
            }
        }, keyHolder);
        log.info("ret: {}", ret);
        return ret;
    }

    @Override
    public int delete(Integer id) {
        String sql = "update um.am_gongzhonghao_strategy set is_stop=2 where id = ? ";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("delete - sql:{}, params: {}", sql, id);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(
                        sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, id);
                return ps;
            }
        }, keyHolder);
        log.info("ret: {}, keyHolder: {} ", ret, keyHolder.getKey());
        return ret;
    }

    @Override
    public int saveOrUpdate(GongzhonghaoStrategyPo gongzhonghaoStrategyPo) {
        if (gongzhonghaoStrategyPo.getId() == null) {
            return save(gongzhonghaoStrategyPo);
        }
        GongzhonghaoStrategyPo existingStrategyPo = getGongzhonghaoStrategyPoById(gongzhonghaoStrategyPo.getId());
        if (existingStrategyPo == null) {
            return save(gongzhonghaoStrategyPo);
        } else {
            return update(gongzhonghaoStrategyPo);
        }
    }

    @Override
    public GongzhonghaoStrategyPo getGongzhonghaoStrategyPoById(int id) {
        String sql = " SELECT * FROM um.am_gongzhonghao_strategy WHERE id = ?";
        List<Object> params = new ArrayList<>();
        params.add(id);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql, params.toArray(),
                new RowMapper<GongzhonghaoStrategyPo>() {
                    @Override
                    public GongzhonghaoStrategyPo mapRow(ResultSet rs, int i) throws SQLException {
                        return buildGongzhonghaoStrategyPo(rs);
                    }
                });
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    @Override
    public List<GongzhonghaoStrategyPo> getGongzhonghaoStrategyPos(List<String> appIdList, Integer replyType,
                                                                   String keyword, Integer permission, PageDto pageDto) {
        JdbcQuerySqlParamsBo bo = getGongzhonghaoListSqlParams(appIdList, replyType, keyword, permission, pageDto);
        StringBuilder sql = new StringBuilder("SELECT * ");
        sql.append(bo.getSql());
        log.info("sql: {}, params: {}", sql, gson.toJson(bo.getParams()));
        return getJdbcTemplate().query(sql.toString(), bo.getParams().toArray(),
            new RowMapper<GongzhonghaoStrategyPo>() {
                @Override
                public GongzhonghaoStrategyPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildGongzhonghaoStrategyPo(rs);
                }
            });
    }

    @Override
    public Integer getGongzhonghaoStrategyPosCount(List<String> appIdList, Integer replyType, String keyword,
                                                   Integer permission) {
        // Passing null for pageDto leaves out the limit clause, so the count covers every row that
        // the paged list filters would match.
        JdbcQuerySqlParamsBo bo = getGongzhonghaoListSqlParams(appIdList, replyType, keyword, permission, null);
        StringBuilder sql = new StringBuilder("SELECT count(*) ");
        sql.append(bo.getSql());
        log.info("sql: {}, params:{}", sql.toString(), gson.toJson(bo.getParams()));
        // queryForObject maps the single count(*) value to Integer, which is then unboxed.
        int count = getJdbcTemplate().queryForObject(sql.toString(), bo.getParams().toArray(), Integer.class);
        return count;
    }

    @Override
    public List<GongzhonghaoStrategyPo> getGongzhonghaoStrategyByAppId(String app_id) {
        String sql = " SELECT * FROM um.am_gongzhonghao_strategy WHERE app_id = ?";
        List<Object> params = new ArrayList<>();
        params.add(app_id);
        log.info("sql: {}, params:{}", sql, gson.toJson(params));
        return getJdbcTemplate().query(sql, params.toArray(),
            new RowMapper<GongzhonghaoStrategyPo>() {
                @Override
                public GongzhonghaoStrategyPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildGongzhonghaoStrategyPo(rs);
                }
            });
    }

    @Override
    public Integer updateStrategyStatus(Integer id, Integer status) {
        String sql = "UPDATE um.am_gongzhonghao_strategy set is_stop= ? where id= ?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, id:{}, status:{}", sql, id, status);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(
                        sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, status);
                ps.setInt(2, id);
                return ps;
            }
        }, keyHolder);
        log.info("ret: {}", ret);
        return ret;
    }

    @Override
    public Integer stopGongzhonghaoStrategy(String appId, Integer status) {
        String sql = "UPDATE um.am_gongzhonghao_strategy set is_stop= ? where app_id= ?";
        KeyHolder keyHolder = new GeneratedKeyHolder();
        log.info("sql:{}, appId:{}, status:{}", sql, appId, status);
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(
                        sql, PreparedStatement.RETURN_GENERATED_KEYS);
                ps.setInt(1, status);
                ps.setString(2, appId);
                return ps;
            }
        }, keyHolder);
        log.info("ret: {}", ret);
        return ret;
    }

    /**
     * Copies the six columns read by the DAO into a new object. The int and string column names
     * here must match the table.
     */
    private GongzhonghaoStrategyPo buildGongzhonghaoStrategyPo(ResultSet rs) throws SQLException {
        GongzhonghaoStrategyPo gongzhonghaoStrategyPo = new GongzhonghaoStrategyPo();
        gongzhonghaoStrategyPo.setId(rs.getInt("id"));
        gongzhonghaoStrategyPo.setReplyType(rs.getInt("reply_type"));
        gongzhonghaoStrategyPo.setKeyword(rs.getString("keyword"));
        gongzhonghaoStrategyPo.setPermission(rs.getInt("permission"));
        gongzhonghaoStrategyPo.setAppId(rs.getString("app_id"));
        gongzhonghaoStrategyPo.setIsStop(rs.getInt("is_stop"));
        return gongzhonghaoStrategyPo;
    }


    /**
     * Returns SQL that starts at FROM, so the caller must put the SELECT list in front. Every "?"
     * appended here has a matching entry added to params in the same order, and the two must stay
     * aligned.
     */
    private JdbcQuerySqlParamsBo getGongzhonghaoListSqlParams(List<String> appIdList, Integer replyType, String keyword,
                                                              Integer permission, PageDto pageDto) {
        // is_stop 2 is what delete writes, so only rows with is_stop 0 or 1 are listed or counted.
        StringBuilder sql = new StringBuilder("FROM um.am_gongzhonghao_strategy where is_stop in (0, 1) and app_id in ( ");
        List<Object> params = new ArrayList<>();
        // Adds one placeholder per app id and closes the parenthesis after the last one. For
        // example, ids ["a","b"] produce "in (  ?,  ?)" with params [a, b]. The closing ")" is
        // appended only inside the loop, so appIdList must hold at least one id.
        for (int i = 0; i < appIdList.size(); i++) {
            params.add(appIdList.get(i));
            if (i == (appIdList.size() - 1)) {
                sql.append(" ?) ");
            } else {
                sql.append(" ?, ");
            }
        }
        // A null permission adds no filter. Permission 1 matches 1 or 3, permission 2 matches 2 or
        // 3, and any other value matches 3 only.
        if (permission != null) {
            if (1 == permission) { // 一级菜单可以添加一级菜单绑定策略和通用菜单绑定策略
                sql.append(" and permission in (?, ?) ");
                params.add(1);
                params.add(3);
            } else if (2 == permission) { // 二级菜单可以添加二级菜单绑定策略和通用菜单绑定策略
                sql.append(" and permission in (?, ?) ");
                params.add(2);
                params.add(3);
            } else { // 通用菜单可以添加通用菜单绑定策略
                sql.append(" and permission = ? ");
                params.add(3);
            }
        }
        if (replyType != null) {
            sql.append(" and reply_type= ? ");
            params.add(replyType);
        }
        // The search text is first classified by GongzhonghaoReplyStrategyType.getReplyType. Text
        // classified as KEYWORD filters keyword rows by substring. Any other result only filters
        // on the reply_type it maps to. Both branches add their own reply_type condition, which is
        // ANDed with any replyType condition above.
        if (!StringUtils.isBlank(keyword)) {
            if (GongzhonghaoReplyStrategyType.getReplyType(keyword).intValue() == GongzhonghaoReplyStrategyType.KEYWORD) {
                sql.append(" and reply_type = ? ");
                sql.append(" and keyword like ? ");
                params.add(GongzhonghaoReplyStrategyType.KEYWORD);
                // The value is wrapped in % for a substring match, so any % or _ in the user's
                // text also act as LIKE wildcards.
                params.add("%" + keyword + "%");
            } else {
                sql.append(" and reply_type = ? ");
                params.add(GongzhonghaoReplyStrategyType.getReplyType(keyword));
            }
        }
        sql.append(" order by update_time desc ");
        // The first "?" is the row offset and the second is the page size. For example, pageNum 3
        // with pageSize 20 gives offset (3-1)*20 = 40 and returns rows 41 to 60. A pageNum of 1
        // gives offset 0.
        if (pageDto != null) {
            sql.append(" limit ?, ? ");
            params.add((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            params.add(pageDto.getPageSize());
        }
        JdbcQuerySqlParamsBo bo = new JdbcQuerySqlParamsBo();
        bo.setSql(sql.toString());
        bo.setParams(params);
        return bo;
    }

}
