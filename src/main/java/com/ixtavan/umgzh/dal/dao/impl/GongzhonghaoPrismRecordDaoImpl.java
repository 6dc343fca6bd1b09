/*
 * Inserts a raw content string into um.am_gongzhonghao_prism_record and returns the auto-increment
 * id the database assigns. The statement is prepared with RETURN_GENERATED_KEYS so the KeyHolder
 * receives that id.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoPrismRecordDao;
import com.ixtavan.umgzh.dal.po.GongzhonghaoPrismRecordPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component
public class GongzhonghaoPrismRecordDaoImpl extends AdDaoSupport implements GongzhonghaoPrismRecordDao {
	
	private static final Logger log = LoggerFactory.getLogger(GongzhonghaoPrismRecordDaoImpl.class);
	
	private static Gson gson = new Gson();

	@Override
	public Integer save(final GongzhonghaoPrismRecordPo prismRecordPo) {
		final String sql = "INSERT INTO um.am_gongzhonghao_prism_record(raw_content) VALUES(?)";
	    KeyHolder keyHolder = new GeneratedKeyHolder();
	    log.info("updateStatus - sql:{}, GongzhonghaoPrismRecordPo:{}", sql, gson.toJson(prismRecordPo));
		getJdbcTemplate().update(new PreparedStatementCreator() {
	        @Override
	        public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
	            PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	            ps.setString(1, prismRecordPo.getRawContent());
	            return ps;
	        }
	    }, keyHolder);
		// The generated key is read here and read again for the return. If no key came back,
		// getKey() is null and this log line already throws, before the method can return.
		log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
		return keyHolder.getKey().intValue();
	}

}
