/*
 * Reads and writes rows of the um.am_category table through the JdbcTemplate inherited from
 * AdDaoSupport, turning category rows into CategoryPo objects with the shared buildCategoryPo
 * mapper. Writes go through save, which inserts and returns the generated id, and update, which
 * matches by id and returns the affected-row count. saveOrUpdate chooses between them, first by id
 * and then by a lookup on account id plus name. Single-row lookups by id or by account and name
 * turn an empty result into null. The list and count queries build an IN clause with one
 * placeholder per id and can add a name filter and page limits.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.support.web.dto.PageDto;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.CategoryDao;
import com.ixtavan.umgzh.dal.po.CategoryPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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
import org.springframework.stereotype.Service;

/**
 * Registered as the bean named categoryDao, and every statement runs on the JdbcTemplate from
 * getJdbcTemplate().
 */
@Service("categoryDao")
public class CategoryDaoImpl extends AdDaoSupport implements CategoryDao{

	private static final Logger log = LoggerFactory.getLogger(CategoryDaoImpl.class);

	/**
	 * Inserts a row and returns its database-generated id. The id field of categoryPo is never
	 * bound, so the database assigns it.
	 */
	@Override
	public int save(CategoryPo categoryPo) {
		final String sql = "INSERT INTO um.am_category(account_id, name, is_default, description, notification, auto_change_qrcode)  VALUES(?, ?, ?, ?, ?, ?) ";
		KeyHolder keyHolder = new GeneratedKeyHolder();

		log.info("updateStatus - sql:{}, categoryPo:{}", sql, categoryPo);

		getJdbcTemplate().update(new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				// RETURN_GENERATED_KEYS makes the driver report the new id, which the KeyHolder
				// collects once the update has run.
				PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				ps.setInt(1, categoryPo.getAccountId());
				ps.setString(2, categoryPo.getName());
				ps.setInt(3, categoryPo.getIsDefault());
				ps.setString(4, categoryPo.getDescription());
				ps.setString(5, categoryPo.getNotification());
				ps.setBoolean(6, categoryPo.getAutoChangeQrcode());
				return ps;
			}
		}, keyHolder);
		
		log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
		// The KeyHolder is filled only after update returns, so the key is read here rather than
		// inside the creator.
		return keyHolder.getKey().intValue();
	}

	/**
	 * Overwrites the editable columns of the row whose id equals categoryPo.getId() and returns
	 * how many rows matched, so 0 means no row has that id. create_time is not in the SET list and
	 * keeps its stored value.
	 */
	@Override
	public int update(CategoryPo categoryPo) {
		final String sql = "UPDATE um.am_category SET account_id = ?, name = ?, is_default = ?, description = ?, notification = ?, auto_change_qrcode = ?  WHERE id = ? ";
		
		KeyHolder keyHolder = new GeneratedKeyHolder();
		log.info("updateStatus - sql:{}, categoryPo:{}", sql, categoryPo);
		
		int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
				PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				ps.setInt(1, categoryPo.getAccountId());
				ps.setString(2, categoryPo.getName());
				ps.setInt(3, categoryPo.getIsDefault());
				ps.setString(4, categoryPo.getDescription());
				ps.setString(5, categoryPo.getNotification());
				ps.setBoolean(6, categoryPo.getAutoChangeQrcode());
				// The seventh placeholder is the WHERE id, so the binds must follow the SET column
				// order and then the id.
				ps.setInt(7, categoryPo.getId());
				return ps;
			}
		}, keyHolder);
		
		log.info("ret: " + ret);
		return ret;
	}

	/**
	 * Without an id, a row with the same account id and name is reused if it exists and a new row
	 * is inserted otherwise. The result differs by path: save returns a new id, while update
	 * returns a row count.
	 */
	@Override
	public int saveOrUpdate(CategoryPo categoryPo) {
		if (categoryPo.getId() != null) {
			return update(categoryPo);
		}
		CategoryPo existingCategoryPo = getCategoryPoByAccountIdAndName(categoryPo.getAccountId(), categoryPo.getName());
		if (existingCategoryPo == null) {
			return save(categoryPo);
		}
		// The found id must be copied in because update matches rows only by id.
		categoryPo.setId(existingCategoryPo.getId());
		return update(categoryPo);
	}

	/**
	 * queryForObject throws EmptyResultDataAccessException when no row matches, and that case is
	 * caught so the method returns null. A multi-row result raises a different exception, which is
	 * not caught here.
	 */
	@Override
	public CategoryPo getCategoryPoById(int id) {
		String sql = "SELECT * FROM um.am_category WHERE id = ? ";
		List<Object> params = new ArrayList<Object>();
		params.add(id);
		log.info("sql: " + sql);
		log.info("params: " + new Gson().toJson(params));
		try {
			return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<CategoryPo>() {
				@Override
				public CategoryPo mapRow(ResultSet rs, int i) throws SQLException {
					return buildCategoryPo(rs);
				}
			});
		} catch (EmptyResultDataAccessException e) {
		}
		return null;
	}
	
	/**
	 * Same null-on-empty rule as the id lookup, and saveOrUpdate relies on that null to decide to
	 * insert.
	 */
	@Override
	public CategoryPo getCategoryPoByAccountIdAndName(Integer accountId, String name) {
		String sql = "SELECT * FROM um.am_category WHERE account_id = ? AND name = ? ";
		List<Object> params = new ArrayList<Object>();
		params.add(accountId);
		params.add(name);
		log.info("sql: " + sql);
		log.info("params: " + new Gson().toJson(params));
		try {
			return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<CategoryPo>() {
				@Override
				public CategoryPo mapRow(ResultSet rs, int i) throws SQLException {
					return buildCategoryPo(rs);
				}
			});
		} catch (EmptyResultDataAccessException e) {
		}
		return null;
	}

	/**
	 * Returns every category of the account, or an empty list when it has none.
	 */
	@Override
	public List<CategoryPo> getCategoryPosByAccountId(Integer accountId) {
		String sql = "SELECT * FROM um.am_category WHERE account_id = ? ";
		List<Object> params = new ArrayList<Object>();
		params.add(accountId);
		return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<CategoryPo>() {
			@Override
			public CategoryPo mapRow(ResultSet rs, int i) throws SQLException {
				return buildCategoryPo(rs);
			}
		});
	}
	
	/**
	 * Selects only the id column, so the mapper reads id directly instead of building a
	 * CategoryPo.
	 */
	@Override
	public List<Integer> getCategoryIdsByAccountId(int accountId) {
		String sql = "SELECT id FROM um.am_category WHERE account_id = ? ";
		List<Object> params = new ArrayList<>();
		params.add(accountId);
		log.info("sql: " + sql);
		log.info("params: " + new Gson().toJson(params));
		return getJdbcTemplate().query(sql, params.toArray(), new RowMapper<Integer>() {
			@Override
			public Integer mapRow(ResultSet rs, int i) throws SQLException {
				return rs.getInt("id");
			}
		});
	}
	
	/**
	 * Returns the account's row with is_default = 1. Unlike the other single-row lookups, it does
	 * not catch EmptyResultDataAccessException, so it throws when the account has no such row and
	 * also when it has more than one.
	 */
	@Override
	public CategoryPo getUndesignatedCategory(Integer accountId) {
		String sql = "SELECT * FROM um.am_category WHERE account_id = ? AND is_default = 1";
		List<Object> params = new ArrayList<Object>();
		params.add(accountId);
		log.info("sql: " + sql);
		log.info("params: " + new Gson().toJson(params));
		return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<CategoryPo>() {
			@Override
			public CategoryPo mapRow(ResultSet rs, int i) throws SQLException {
				return buildCategoryPo(rs);
			}
		});
	}

	@Override
	public CategoryPo getAllCategoryPo(int accountId) {
		return null;
	}

	/**
	 * Builds one placeholder per id. For ids [3, 5] the loop appends " ?, " and then " ? ) ",
	 * giving id in ( ?, ? ) with params [3, 5] in the same order. Returns the number of deleted
	 * rows.
	 */
	@Override
	public int delCategorys(List<Integer> ids) {
		StringBuilder sql = new StringBuilder(" DELETE FROM um.am_category WHERE id in ( ");
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < ids.size(); ++i) {
			if (i == ids.size() - 1) {
				sql.append(" ? ) ");
			} else {
				sql.append(" ?, ");
			}
			params.add(ids.get(i));
		}
		log.info("sql: " + sql);
		log.info("params: " + new Gson().toJson(params));
		int count = getJdbcTemplate().update(sql.toString(), params.toArray());
		log.info("count: " + count);
		return count;
	}

	/**
	 * Returns one page of the given ids, optionally narrowed by a name substring. The IN clause is
	 * closed before the keyword condition is appended, so LIKE joins with AND.
	 */
	@Override
	public List<CategoryPo> getCategoryPos(List<Integer> categoryIds, String keyword, PageDto pageDto) {
		StringBuilder sql = new StringBuilder(" SELECT * FROM um.am_category WHERE id in ( ");
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < categoryIds.size(); ++i) {
			if (i == categoryIds.size() - 1) {
				sql.append(" ? ) ");
			} else {
				sql.append(" ?, ");
			}
			params.add(categoryIds.get(i));
		}
		if (!StringUtils.isBlank(keyword)) {
			// The surrounding % signs let LIKE match the keyword anywhere in the name, and a blank
			// or null keyword adds no filter.
			keyword = "%" + keyword + "%";
			sql.append(" AND name LIKE ? ");
			params.add(keyword);
		}
		// The offset comes first and pageNum is treated as 1-based. pageNum 3 with pageSize 10
		// gives start 20 and size 10, which selects rows 21 to 30.
		sql.append(" LIMIT ?, ? ");
		int start = (pageDto.getPageNum() - 1) * pageDto.getPageSize();
		int size = pageDto.getPageSize();
		params.add(start);
		params.add(size);
		return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<CategoryPo>() {
			@Override
			public CategoryPo mapRow(ResultSet rs, int i) throws SQLException {
				return buildCategoryPo(rs);
			}
		});
	}

	/**
	 * Same IN-list lookup without keyword or paging, with rows in whatever order the database
	 * returns them.
	 */
	@Override
	public List<CategoryPo> getCategoryPos(List<Integer> categoryIds) {
		StringBuilder sql = new StringBuilder(" SELECT * FROM um.am_category WHERE id in ( ");
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < categoryIds.size(); ++i) {
			if (i == categoryIds.size() - 1) {
				sql.append(" ? ) ");
			} else {
				sql.append(" ?, ");
			}
			params.add(categoryIds.get(i));
		}
		return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<CategoryPo>() {
			@Override
			public CategoryPo mapRow(ResultSet rs, int i) throws SQLException {
				return buildCategoryPo(rs);
			}
		});
	}

	/**
	 * Counts the rows the paged getCategoryPos would return across all pages, using the same IN
	 * list and keyword rule. The two methods must change together for page totals to stay
	 * consistent.
	 */
	@Override
	public int getCategoryListCount(List<Integer> categoryIds, String keyword) {
		StringBuilder sql = new StringBuilder(" SELECT COUNT(id) FROM um.am_category WHERE id in ( ");
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < categoryIds.size(); ++i) {
			if (i == categoryIds.size() - 1) {
				sql.append(" ? ) ");
			} else {
				sql.append(" ?, ");
			}
			params.add(categoryIds.get(i));
		}
		if(!StringUtils.isBlank(keyword)){
			keyword = "%"+keyword+"%";
			sql.append(" AND name LIKE ? ");
			params.add(keyword);
		}
		int count = getJdbcTemplate().queryForObject(sql.toString(), params.toArray(), Integer.class);
		log.info("count: " + count);
		return count;
	}

	/**
	 * Copies each column of the current row into a new CategoryPo. Under JDBC, getInt returns 0
	 * and getBoolean returns false for SQL NULL, so nullable columns arrive as those defaults.
	 */
	private CategoryPo buildCategoryPo(ResultSet rs) throws SQLException {
		CategoryPo categoryPo = new CategoryPo();
		categoryPo.setId(rs.getInt("id"));
		categoryPo.setAccountId((rs.getInt("account_id")));
		categoryPo.setName(rs.getString("name"));
		categoryPo.setIsDefault(rs.getInt("is_default"));
		categoryPo.setDescription(rs.getString("description"));
		categoryPo.setNotification(rs.getString("notification"));
		categoryPo.setAutoChangeQrcode(rs.getBoolean("auto_change_qrcode"));
		categoryPo.setCreateTime(rs.getTimestamp("create_time"));
		return categoryPo;
	}
}
