/*
 * Keeps one row of daily counters per app in um.am_gongzhonghao_summary_data. The writer and the
 * reader both key that row to yesterday's date. That date is computed each time as the current
 * time minus 86400000 ms (24*60*60*1000) and formatted as yyyy-MM-dd in the JVM's default time
 * zone. A save and a later lookup on the same day therefore meet on the same create_time. Calls
 * made on opposite sides of midnight use different days.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoSummaryDataDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoSummaryDataPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component("gongzhonghaoSummaryDataDao")
public class GongzhonghaoSummaryDataDaoImpl extends AdDaoSupport implements GongzhonghaoSummaryDataDao {

    private static final Logger log = LoggerFactory.getLogger(GongzhonghaoSummaryDataDaoImpl.class);
    private static Gson gson = new Gson();

    @Override
    public Integer save(GongzhonghaoSummaryDataPo dataPo) {
        String sql = "insert into um.am_gongzhonghao_summary_data(app_id, create_time, news, new_user, " +
                "user_cumulate, user_source, cancel_user) values(?, ?, ?, ?, ?, ?, ?) on duplicate key update " +
                "news=values(news), new_user=values(new_user), user_cumulate=values(user_cumulate), " +
                "user_source=values(user_source), cancel_user=values(cancel_user)";
        log.info("sql: {}, params: {}", sql, gson.toJson(dataPo));
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // The date is computed once, before the statement is built. The bound create_time is
        // always the day before the moment save runs.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - 86400000));
        try {
            return getJdbcTemplate().update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    PreparedStatement ps = connection.prepareStatement(
                            sql, PreparedStatement.RETURN_GENERATED_KEYS);
                    ps.setString(1, dataPo.getAppId());
                    ps.setString(2, date);
                    ps.setInt(3, dataPo.getNews());
                    ps.setInt(4, dataPo.getNewUser());
                    ps.setInt(5, dataPo.getUserCumulate());
                    ps.setInt(6, dataPo.getUserSource());
                    ps.setInt(7, dataPo.getCancelUser());
                    return ps;
                }
            }, keyHolder);
        } catch (Exception ex) {
            log.info("insert error: {}", ex);
            return null;
        }
    }

    @Override
    public GongzhonghaoSummaryDataPo getGongzhonghaoSummaryDataByAppid(String appId) {
        String sql = "select * from um.am_gongzhonghao_summary_data where app_id = ? and create_time = ?";
        List<Object> params = new ArrayList<>();
        params.add(appId);
        params.add(new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - 86400000)));
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try {
            return getJdbcTemplate().queryForObject(sql,
                    params.toArray(), new RowMapper<GongzhonghaoSummaryDataPo>() {
                        @Override
                        public GongzhonghaoSummaryDataPo mapRow(ResultSet rs, int i) throws SQLException {
                            return buildGongzhonghaoSummaryDataPo(rs);
                        }
                    });
        } catch (EmptyResultDataAccessException e) {
            log.info("error: {}", e);
            return null;
        }
    }

    /**
     * create_time is read as a java.sql.Date, whose toString gives yyyy-MM-dd, the same form the
     * writer binds.
     */
    GongzhonghaoSummaryDataPo buildGongzhonghaoSummaryDataPo(ResultSet rs) throws SQLException {
        GongzhonghaoSummaryDataPo dataPo = new GongzhonghaoSummaryDataPo();
        dataPo.setId(rs.getInt("id"));
        dataPo.setAppId(rs.getString("app_id"));
        dataPo.setCreateTime(rs.getDate("create_time").toString());
        dataPo.setNews(rs.getInt("news"));
        dataPo.setNewUser(rs.getInt("new_user"));
        dataPo.setUserSource(rs.getInt("user_source"));
        dataPo.setCancelUser(rs.getInt("cancel_user"));
        dataPo.setUserCumulate(rs.getInt("user_cumulate"));
        return dataPo;
    }

    /**
     * Prints the date string the DAO methods would use right now. 1000 * 60 * 60 * 24L is the same
     * 86400000 ms offset used above.
     */
    public static void main(String[] args) {
        final Long previousDay = 1000 * 60 * 60 * 24L;
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - previousDay));
        System.out.println(date);
    }

}
