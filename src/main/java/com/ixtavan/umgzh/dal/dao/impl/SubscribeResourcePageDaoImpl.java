/*
 * Fetches one row of um.am_subscribe_resource_page by id through the JdbcTemplate from
 * AdDaoSupport. Only the id and desription columns are copied into a SubscribeResourcePagePo. Any
 * exception, including no matching row or several matching rows, is logged at info level and turns
 * into null.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.SubscribeResourcePageDao;
import com.ixtavan.umgzh.dal.po.SubscribeResourcePagePo;
import com.google.gson.Gson;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class SubscribeResourcePageDaoImpl extends AdDaoSupport implements SubscribeResourcePageDao {

    private static final Logger log = LoggerFactory.getLogger(SubscribeResourcePageDaoImpl.class);
    private static Gson gson = new Gson();

    @Override
    public SubscribeResourcePagePo getPageInfo(final Integer id){
        String sql = "select * from um.am_subscribe_resource_page where id=?";
        List<Object> params = new ArrayList<>();
        params.add(id);
        log.info("sql: {}, params: {}", sql, gson.toJson(params));
        try{
            return getJdbcTemplate()
                    .queryForObject(sql, params.toArray(),
                            new RowMapper<SubscribeResourcePagePo>() {
                                @Override
                                public SubscribeResourcePagePo mapRow(ResultSet rs, int i) throws SQLException {
                                    // Although the query selects every column, only these two are
                                    // mapped. Other fields of the PO stay at their defaults.
                                    SubscribeResourcePagePo pagePo = new SubscribeResourcePagePo();
                                    pagePo.setId(rs.getInt("id"));
                                    // The column is read by the name desription and passed to
                                    // setDesription.
                                    pagePo.setDesription(rs.getString("desription"));
                                    return pagePo;
                                }
                            });
        } catch (Exception ex) {
            log.info(ex.toString());
            return null;
        }
    }

}
