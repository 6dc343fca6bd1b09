/*
 * Reads and writes rows of um.am_gongzhonghao_user through the inherited JdbcTemplate, mapping
 * each row to a GongzhonghaoUserPo. saveOrUpdate looks a user up by openid and then inserts or
 * updates. The lookups filter by openid, unionid, nickname or a group join, and several of them
 * first turn an app id into a gongzhonghao id through AuthorizedGongzhonghaoDao. Most reads go
 * through getResult, which returns null rather than an empty list when nothing matches or the
 * query fails, so callers test for null. Tag ids are stored as one comma-joined string and split
 * back on read.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.dao.AuthorizedGongzhonghaoDao;
import com.ixtavan.umgzh.dal.dao.GongzhonghaoUserDao;
import com.ixtavan.umgzh.dal.po.AuthorizedGongzhonghaoPo;
import com.ixtavan.umgzh.dal.po.GongzhonghaoUserPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component("gongzhonghaoUserDao")
public class GongzhonghaoUserDaoImpl extends AdDaoSupport implements GongzhonghaoUserDao {

	private static final Logger log = LoggerFactory.getLogger(GongzhonghaoUserDaoImpl.class);
	/**
	 * Shared by all instances and used only to render objects and parameters as JSON for log
	 * lines.
	 */
	private static Gson gson = new Gson();

	@Resource
	private AuthorizedGongzhonghaoDao authorizedGongzhonghaoDao;

	/**
	 * Matches on openid alone, whatever the gongzhonghao id. Returns the new row id from save or
	 * the affected row count from update, so callers get 1 for a one-row update but the generated
	 * key for an insert. Either path returns -1 when the statement throws.
	 */
	@Override
	public int saveOrUpdate(GongzhonghaoUserPo userInfo) {
		GongzhonghaoUserPo userPo = getInfoByOpenid(userInfo.getOpenid());
		log.info("用户是否存在： {}", gson.toJson(userPo));
		if (userPo == null) {
			return save(userInfo);
		} else {
			// Carries the stored id onto the incoming object; the UPDATE itself still matches by
			// openid, not by this id.
			userInfo.setId(userPo.getId());
			// A missing unionid is written as an empty string on update, while save binds it as
			// given.
			if (userInfo.getUnionid() == null) {
				userInfo.setUnionid("");
			}
			return update(userInfo);
		}
	}

	/**
	 * Inserts one row and writes the database-generated key back into userInfo before returning
	 * it. Any failure, including an absent generated key, is logged and turned into -1 rather than
	 * thrown.
	 */
	private int save(final GongzhonghaoUserPo userInfo) {
		// Built once outside the statement creator, so position 13 is bound to the comma-joined
		// form; for example {"2","5"} becomes "2,5".
		String taginfo = buildTagList(userInfo.getTagidList());
		try {
			final String sql = "insert into um.am_gongzhonghao_user(openid, unionid, city, province, country, headimgurl, language, nickname, remark, sex, gongzhonghao_id, subscribe_time,tagid_list,ori_nickname) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

			String nickname = userInfo.getNickname();
			log.info("sql : {}, params: {}", sql, gson.toJson(userInfo));
			KeyHolder keyHolder = new GeneratedKeyHolder();
			getJdbcTemplate().update(new PreparedStatementCreator() {
				public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
					PreparedStatement ps = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
					ps.setString(1, userInfo.getOpenid());
					ps.setString(2, userInfo.getUnionid());
					ps.setString(3, userInfo.getCity());
					ps.setString(4, userInfo.getProvince());
					ps.setString(5, userInfo.getCountry());
					ps.setString(6, userInfo.getHeadimgurl());
					ps.setString(7, userInfo.getLanguage());
					ps.setString(8, nickname);
					ps.setString(9, userInfo.getRemark());
					ps.setInt(10, userInfo.getSex());
					ps.setString(11, userInfo.getGongzhonghaoId());
					ps.setLong(12, userInfo.getSubscribeTime());
					ps.setString(13, taginfo);
					ps.setString(14, userInfo.getOriNickname());
					return ps;
				}
			}, keyHolder);
			userInfo.setId(keyHolder.getKey().intValue());
			log.info("save - sql:{}, newId:{}", sql, userInfo.getId());
			return userInfo.getId();
		} catch (Exception e) {
			log.info("save user exception: {}", e);
			return -1;
		}
	}

	/**
	 * Overwrites every listed column, gongzhonghao_id included, on the row whose openid matches.
	 * Returns the number of rows changed, which is 0 when no row has that openid, or -1 on any
	 * exception.
	 */
	private int update(final GongzhonghaoUserPo userInfo) {
		String taginfo = buildTagList(userInfo.getTagidList());
		try {
			final String sql = "update um.am_gongzhonghao_user set unionid=?, city=?, province=?, country = ?, headimgurl = ?, language= ?, nickname= ?, remark= ?, sex= ?, gongzhonghao_id = ? ," + "subscribe_time= ?, tagid_list= ? ,ori_nickname = ? where openid= ?";
			KeyHolder keyHolder = new GeneratedKeyHolder();
			//下面的接口返回的ret为已经修改的数据条数
			int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
				public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
					PreparedStatement ps = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
					ps.setString(1, userInfo.getUnionid());
					ps.setString(2, userInfo.getCity());
					ps.setString(3, userInfo.getProvince());
					ps.setString(4, userInfo.getCountry());
					ps.setString(5, userInfo.getHeadimgurl());
					ps.setString(6, userInfo.getLanguage());
					ps.setString(7, userInfo.getNickname());
					ps.setString(8, userInfo.getRemark());
					ps.setInt(9, userInfo.getSex());
					ps.setString(10, userInfo.getGongzhonghaoId());
					ps.setLong(11, userInfo.getSubscribeTime());
					ps.setString(12, taginfo);
					ps.setString(13, userInfo.getOriNickname());
					// The openid is bound last because it fills the WHERE clause after the
					// thirteen SET values.
					ps.setString(14, userInfo.getOpenid());

					return ps;
				}
			}, keyHolder);
			log.info("updateStatus - sql:{}, params:{}, ret:{}", sql, gson.toJson(userInfo), ret);
			return ret;
		} catch (Exception e) {
			log.info("update user: {}", e);
			return -1;
		}

	}

	/**
	 * Returns the first row for the openid across all gongzhonghao ids, or null when none match or
	 * the query fails. When a row exists, the same query runs a second time to take its first
	 * element.
	 */
	@Override
	public GongzhonghaoUserPo getInfoByOpenid(String openid) {
		String sql = "select * from um.am_gongzhonghao_user where openid=?";
		List<Object> params = new ArrayList<>();
		params.add(openid);
		if (getResult(sql, params) != null) {
			return getResult(sql, params).get(0);
		} else {
			return null;
		}

	}

	/**
	 * Queries directly instead of through getResult but maps rows with the same
	 * buildGongzhonghaoUserPo. Both an empty result and any exception yield null.
	 */
	@Override
	public GongzhonghaoUserPo getInfoByOpenidAndGongzhonghao(String openid, String gongzhonghaoId) {
		String sql = "select * from um.am_gongzhonghao_user where openid=? and gongzhonghao_id=?";
		Object[] params = { openid, gongzhonghaoId };
		log.info(String.format("sql:{}, params:{}", sql, gson.toJson(params)));
		try {
			List<GongzhonghaoUserPo> list = getJdbcTemplate().query(sql, params, new RowMapper<GongzhonghaoUserPo>() {
				@Override
				public GongzhonghaoUserPo mapRow(ResultSet rs, int rowNum) throws SQLException {
					return buildGongzhonghaoUserPo(rs);
				}
			});
			log.info(String.format("sql:{}, params:{}, result:{}", sql, gson.toJson(params), gson.toJson(list)));
			if (list == null || list.size() == 0) {
				return null;
			} else {
				return list.get(0);
			}
		} catch (Exception ex) {
			log.info("exception: {}", ex);
			return null;
		}
	}

	/**
	 * Joins users to openid_group_conn on openid and keeps those with the exact nickname in the
	 * given group; returns null, not an empty list, when nothing matches.
	 */
	@Override
	public List<GongzhonghaoUserPo> getMatchUser(String nickName, String groupid) {
		String sql = "select * from um.am_gongzhonghao_user as d, um.openid_group_conn as c  where d.nickName=? and c.groupid = ? and d.openid = c.openid";

		List<Object> params = new ArrayList<>();
		params.add(nickName);
		params.add(groupid);
		return getResult(sql, params);
	}

	/**
	 * Matches either of two nicknames in one IN list, joined to am_gongzhonghao_openid_group on
	 * openid and filtered by group_id.
	 */
	@Override
	public List<GongzhonghaoUserPo> getMatchUser(String nickName, String sbNickname, String groupid) {
		// Keeps the second IN placeholder bound to a string; with "" it matches only rows whose
		// nickname is empty.
		if (sbNickname == null) {
			sbNickname = "";
		}
		String sql = "select * from um.am_gongzhonghao_user as d ,um.am_gongzhonghao_openid_group as c  " + "where d.nickName in (?, ?) and c.group_id = ? and d.openid = c.openid";

		List<Object> params = new ArrayList<>();
		params.add(nickName);
		params.add(sbNickname);
		params.add(groupid);
		log.info("sql: {}, params: {}", sql, gson.toJson(params));
		return getResult(sql, params);
	}

	/**
	 * Returns the number of rows removed. Unlike the reads, database exceptions are not caught
	 * here and reach the caller.
	 */
	@Override
	public int delete(String openid) {
		String sql = "delete from um.am_gongzhonghao_user where openid=?";
		log.info(sql);
		Object[] params = { openid };
		return getJdbcTemplate().update(sql, params);
	}

	/**
	 * Resolves the app id to its gongzhonghao id first, so an unknown app id gives false without
	 * querying users. True means at least one row matched. A failed query also reads as false,
	 * because getResult returns null.
	 */
	@Override
	public boolean findUserByOpenid(String appId, String openId) {
		AuthorizedGongzhonghaoPo gongzhonghaoPo = authorizedGongzhonghaoDao.getInfoByAppid(appId);
		if (gongzhonghaoPo == null) {
			return false;
		}
		String sql = "select * from um.am_gongzhonghao_user where openid=? and gongzhonghao_id=?";
		List<Object> params = new ArrayList<Object>();
		params.add(openId);
		params.add(gongzhonghaoPo.getGongzhonghaoId());
		if (getResult(sql, params) != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean findUserByNickname(String appId, String nickName, String city) {
		AuthorizedGongzhonghaoPo gongzhonghaoPo = authorizedGongzhonghaoDao.getInfoByAppid(appId);
		if (gongzhonghaoPo == null) {
			return false;
		}
		StringBuilder sql = new StringBuilder("select * from um.am_gongzhonghao_user where nickname=? and gongzhonghao_id=?");
		List<Object> params = new ArrayList<>();
		params.add(nickName);
		params.add(gongzhonghaoPo.getGongzhonghaoId());
		// The city filter is added only when city is non-blank, so null, "" or spaces search every
		// city.
		if (!StringUtils.isBlank(city)) {
			sql.append(" and city=?");
			params.add(city);
		}
		boolean res = false;
		if (getResult(sql.toString(), params) != null) {
			res = true;
		}
		log.info("sql:{}, params:{}, res:{}", sql, gson.toJson(params), res);
		return res;
	}

	/**
	 * Same check as findUserByOpenid, but the gongzhonghao id is already known, so no lookup
	 * through AuthorizedGongzhonghaoDao is made.
	 */
	@Override
	public boolean findUserByOpenIdAndGongzhonghaoId(String gongzhonghaoId, String openId) {
		String sql = "select * from um.am_gongzhonghao_user where openid=? and gongzhonghao_id=?";
		List<Object> params = new ArrayList<Object>();
		params.add(openId);
		params.add(gongzhonghaoId);
		if (getResult(sql, params) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null when the app id has no authorized record; otherwise delegates to
	 * getInfoByOpenidAndGongzhonghao.
	 */
	@Override
	public GongzhonghaoUserPo getInfoByOpenidAndAppId(final String openid, String appId) {
		AuthorizedGongzhonghaoPo gongzhonghaoPo = authorizedGongzhonghaoDao.getInfoByAppid(appId);
		if (gongzhonghaoPo == null) {
			return null;
		}
		return getInfoByOpenidAndGongzhonghao(openid, gongzhonghaoPo.getGongzhonghaoId());
	}

	@Override
	public GongzhonghaoUserPo getUserInfoByUnionId(final String unionId,final String gongzhonghaoId) {
		String sql = "select * from um.am_gongzhonghao_user where unionid = ? and gongzhonghao_id = ?";
		List<Object> params = new ArrayList<>();
		params.add(unionId);
		params.add(gongzhonghaoId);
		List<GongzhonghaoUserPo> gongzhonghaoUserPos = getResult(sql,params);
		// isEmpty covers the null that getResult returns for no rows or an error, as well as an
		// empty list.
		if (!CollectionUtils.isEmpty(gongzhonghaoUserPos)){
			return gongzhonghaoUserPos.get(0);
		}
		return null;
	}

	/**
	 * Maps the current row without moving the cursor. ori_nickname, which save and update write,
	 * is not read back here.
	 */
	private GongzhonghaoUserPo buildGongzhonghaoUserPo(ResultSet rs) throws SQLException {
		GongzhonghaoUserPo userPo = new GongzhonghaoUserPo();
		userPo.setId(rs.getInt("id"));
		userPo.setOpenid(rs.getString("openid"));
		// A failure reading nickname is swallowed and stored as "", so the rest of the row still
		// maps.
		try {
			userPo.setNickname(rs.getString("nickname"));
		} catch (Exception e) {
			userPo.setNickname("");
		}
		userPo.setSex(rs.getInt("sex"));
		userPo.setCity(rs.getString("city"));
		userPo.setProvince(rs.getString("province"));
		userPo.setCountry(rs.getString("country"));
		userPo.setHeadimgurl(rs.getString("headimgurl"));
		userPo.setLanguage(rs.getString("language"));
		userPo.setUnionid(rs.getString("unionid"));
		userPo.setGroupid(rs.getString("groupid"));
		userPo.setRemark(rs.getString("remark"));
		// Reverses buildTagList: "2,5" becomes {"2","5"}, and an empty stored string gives a
		// one-element array holding "".
		userPo.setTagidList(rs.getString("tagid_list").split(","));
		userPo.setSubscribeTime(rs.getLong("subscribe_time"));
		userPo.setGongzhonghaoId(rs.getString("gongzhonghao_id"));
		return userPo;
	}

	/**
	 * Runs a parameterized query and maps each row. It collapses three outcomes into two: a
	 * non-empty list, or null for both zero rows and any exception, which is only logged.
	 */
	private List<GongzhonghaoUserPo> getResult(String sql, List<Object> params) {
		try {
			log.info("sql: {}", sql);
			List<GongzhonghaoUserPo> list = getJdbcTemplate().query(sql, params.toArray(), new RowMapper<GongzhonghaoUserPo>() {
				@Override
				public GongzhonghaoUserPo mapRow(ResultSet rs, int rowNum) throws SQLException {
					return buildGongzhonghaoUserPo(rs);
				}
			});
			log.info("result: {}, size: {}", gson.toJson(list), list.size());
			if (null == list || list.size() == 0) {
				return null;
			} else {
				return list;
			}
		} catch (Exception ex) {
			log.info("exception: {}", ex);
			return null;

		}
	}

	/**
	 * Joins tags with commas and returns "" for a null array.
	 */
	private String buildTagList(String[] tagidList) {
		String taginfo = "";
		if (tagidList == null) {
			return taginfo;
		}
		for (String tag : tagidList) {
			// Tests the accumulated string rather than the loop position, so leading empty tags
			// add no comma: {"", "3"} gives "3", while {"3", ""} gives "3,".
			if (!taginfo.equals("")) {
				taginfo = taginfo + ",";
			}
			taginfo = taginfo + tag;
		}
		return taginfo;

	}
}
