/*
 * Stores and reads accounts in the um.am_account table through the JdbcTemplate inherited from
 * AdDaoSupport. Writes bind each field with a PreparedStatementCreator, and every read maps rows
 * through buildAccountPo, so the column-to-field mapping lives in that one method. Single-row
 * lookups turn an empty result into null. saveOrUpdate chooses between update and insert, first by
 * id and then by account name.
 */
package com.ixtavan.umgzh.dal.dao.impl;

import com.ixtavan.umgzh.dal.dao.AccountDao;
import com.ixtavan.umgzh.dal.dao.AdDaoSupport;
import com.ixtavan.umgzh.dal.po.AccountPo;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.Date;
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
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean named accountDao.
 */
@Service("accountDao")
public class AccountDaoImpl extends AdDaoSupport implements AccountDao {
    
    private static final Logger log = LoggerFactory.getLogger(AccountDaoImpl.class);
    
    /**
     * Inserts one row with eleven bound values and returns the database-generated id from the
     * KeyHolder, not a row count. Both dates must be non-null because getTime() is called on them,
     * and they are bound as SQL DATE values. The id field of the passed object is not set by this
     * method.
     */
    @Override
    public int save(AccountPo accountPo) {

        String sql = " INSERT INTO um.am_account(account, password, auth_key, portrait_url, phone, "
                + "robot_qrcode_url, master_robot_nick_name, slave_robot_nick_name, product_code, validate_date, invalidate_date) "
                +" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        KeyHolder keyHolder = new GeneratedKeyHolder(); 
        
        log.info("updateStatus - sql:{}, account:{}", sql, accountPo.getAccount());
        
        getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                // RETURN_GENERATED_KEYS asks the driver to return the new id, which JdbcTemplate
                // copies into keyHolder after the insert runs.
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, accountPo.getAccount());
                ps.setString(2, accountPo.getPassword());
                ps.setString(3, accountPo.getAuthKey());
                ps.setString(4, accountPo.getPortraitUrl());
                ps.setString(5, accountPo.getPhone());
                ps.setString(6, accountPo.getRobotQrcodeUrl());
                ps.setString(7, accountPo.getMasterRobotNickname());
                ps.setString(8, accountPo.getSlaveRobotNickname());
                ps.setString(9, accountPo.getProductCode());
                ps.setDate(10, new java.sql.Date(accountPo.getValidateDate().getTime()));
                ps.setDate(11, new java.sql.Date(accountPo.getInvalidateDate().getTime()));
                return ps;
            }
        }, keyHolder);
        
        log.info("keyHolder.getKey().intValue(): " + keyHolder.getKey().intValue());
        
        return keyHolder.getKey().intValue();
    }

    
    /**
     * Rewrites every column except validate_date on the row with the matching id. It returns the
     * affected-row count from JdbcTemplate, which is 0 when no row has that id. The id must be
     * non-null because setInt unboxes it, and invalidateDate must be non-null too.
     */
    @Override
    public int update(AccountPo accountPo) {
        String sql = " UPDATE um.am_account SET account = ?, password = ?, auth_key = ?, portrait_url = ?, phone = ?, "
                   + "robot_qrcode_url = ?, master_robot_nick_name = ?, slave_robot_nick_name = ?, product_code = ? , invalidate_date = ? WHERE id = ? ";

        KeyHolder keyHolder = new GeneratedKeyHolder(); 

        log.info("sql: " + sql);
        
        log.info("id: " + accountPo.getId());
        
        int ret = getJdbcTemplate().update(new PreparedStatementCreator() {
            @Override
            public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                ps.setString(1, accountPo.getAccount());
                ps.setString(2, accountPo.getPassword());
                ps.setString(3, accountPo.getAuthKey());
                ps.setString(4, accountPo.getPortraitUrl());
                ps.setString(5, accountPo.getPhone());
                ps.setString(6, accountPo.getRobotQrcodeUrl());
                ps.setString(7, accountPo.getMasterRobotNickname());
                ps.setString(8, accountPo.getSlaveRobotNickname());
                ps.setString(9, accountPo.getProductCode());
                ps.setDate(10, new java.sql.Date(accountPo.getInvalidateDate().getTime()));
                // Parameter 10 is invalidate_date and parameter 11 fills the WHERE id, matching
                // the order of the SQL text.
                ps.setInt(11, accountPo.getId());
                return ps;
            }
        }, keyHolder);
        
        log.info("ret: " + ret);

        return ret;
    }

    /**
     * Takes one of three paths. If the id is set, that row is updated. Otherwise the account name
     * is looked up: the object is inserted when no row has that name, and the existing row is
     * updated when one does. For example, with id null and account "a" already stored as id 7, id
     * 7 is written onto the caller's object and row 7 is updated. The return value is therefore
     * the new id after an insert but an affected-row count after an update.
     */
    @Override
    public int saveOrUpdate(AccountPo accountPo) {
        if (accountPo.getId() != null) {
            return update(accountPo);
        }
        
        // queryForObject needs exactly one row, so this lookup throws if more than one row shares
        // the account name.
        AccountPo existingAccountPo = getAccoutPoByName(accountPo.getAccount());
        if (existingAccountPo == null) {
            return save(accountPo);
        }
        
        accountPo.setId(existingAccountPo.getId());
        return update(accountPo);
    }

    /**
     * Returns the mapped row, or null when no row matches. queryForObject raises
     * EmptyResultDataAccessException for zero rows, which is caught here, while more than one row
     * still throws.
     */
    @Override
    public AccountPo getAccountPoById(int id) {
        String sql = " SELECT * FROM um.am_account WHERE id = ? ";

        List<Object> params = new ArrayList<>();
        params.add(id);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try{
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<AccountPo>() {
                @Override
                public AccountPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildAccountPo(rs);
                }
            });
        }catch(EmptyResultDataAccessException e){
            return null;
        }
    }

    /**
     * Same pattern as getAccountPoById, keyed on the account column. saveOrUpdate relies on its
     * null result to decide to insert.
     */
    @Override
    public AccountPo getAccoutPoByName(String account) {
        String sql = " SELECT * FROM um.am_account WHERE account = ? ";

        List<Object> params = new ArrayList<>();
        params.add(account);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        try{
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<AccountPo>() {
                @Override
                public AccountPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildAccountPo(rs);
                }
            });
        }catch(EmptyResultDataAccessException e){
            return null;
        }
    }

    /**
     * Same pattern keyed on auth_key: null when nothing matches, and an exception when several
     * rows do.
     */
    @Override
    public AccountPo getAccountPoByAuthKey(String authKey) {
        String sql = " SELECT * FROM um.am_account WHERE auth_key = ? ";

        List<Object> params = new ArrayList<>();
        params.add(authKey);

        log.info("sql: " + sql);
        log.info("params: " + new Gson().toJson(params));
        
        try{
            return getJdbcTemplate().queryForObject(sql, params.toArray(), new RowMapper<AccountPo>() {
                @Override
                public AccountPo mapRow(ResultSet rs, int i) throws SQLException {
                    return buildAccountPo(rs);
                }
            });
        }catch(EmptyResultDataAccessException e){
            return null;
        }
    }


    /**
     * Returns every row of the table with no filter or paging, or an empty list when the table is
     * empty.
     */
    @Override
    public List<AccountPo> getAllAccountPos() {
        String sql = " SELECT * FROM um.am_account";
        log.info("sql: " + sql);
        return getJdbcTemplate().query(sql, new Object[]{}, new RowMapper<AccountPo>() {
            @Override
            public AccountPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAccountPo(rs);
            }
        });
    }


    /**
     * Builds one placeholder per id. For example, [3, 5, 8] gives "id in (  ?,  ?,  ? ) " with
     * params [3, 5, 8]. The list must be non-empty: with no ids the IN clause is never closed and
     * the statement fails in the database.
     */
    @Override
    public List<AccountPo> findAccountPosByAccountIds(List<Integer> accountIds) {
        StringBuilder sql = new StringBuilder(" SELECT * FROM um.am_account WHERE id in ( ");

        List<Object> params = new ArrayList<>();

        for (int i = 0; i < accountIds.size(); i++) {
            // Only the last placeholder closes the parenthesis, so no trailing comma is left
            // before it.
            if (i == accountIds.size()-1) {
                sql.append(" ? ) ");
            } else {
                sql.append(" ?, ");
            }
            params.add(accountIds.get(i));
        }

        log.info("sql: " + sql.toString());
        log.info("params: " + new Gson().toJson(params));

        return getJdbcTemplate().query(sql.toString(), params.toArray(), new RowMapper<AccountPo>() {
            @Override
            public AccountPo mapRow(ResultSet rs, int i) throws SQLException {
                return buildAccountPo(rs);
            }
        });
    }


    /**
     * Copies one result-set row into a new AccountPo. id is read with getInt, so SQL NULL would
     * come back as 0. Both date columns are read with getTimestamp and wrapped in java.util.Date,
     * so a NULL in either throws NullPointerException, and every row needs both dates set.
     */
    private AccountPo buildAccountPo(ResultSet rs) throws SQLException {
        AccountPo accountPo = new AccountPo();
        accountPo.setId(rs.getInt("id"));
        accountPo.setAccount(rs.getString("account"));  
        accountPo.setPassword(rs.getString("password")); 
        accountPo.setAuthKey(rs.getString("auth_key"));  
        accountPo.setPortraitUrl(rs.getString("portrait_url")); 
        accountPo.setPhone(rs.getString("phone"));  
        accountPo.setRobotQrcodeUrl(rs.getString("robot_qrcode_url")); 
        accountPo.setMasterRobotNickname(rs.getString("master_robot_nick_name"));  
        accountPo.setSlaveRobotNickname(rs.getString("slave_robot_nick_name")); 
        accountPo.setProductCode(rs.getString("product_code"));  
        accountPo.setValidateDate(new java.util.Date(rs.getTimestamp("validate_date").getTime())); 
        accountPo.setInvalidateDate(new java.util.Date(rs.getTimestamp("invalidate_date").getTime())); 
        return accountPo;
    }



}
