/*
 * Base class for the JDBC DAOs. Spring injects a JdbcTemplate, a NamedParameterJdbcTemplate and a
 * DataSourceTransactionManager through @Resource, and subclasses reach them only through the
 * getters, as AccountDaoImpl does with getJdbcTemplate.
 */
package com.ixtavan.umgzh.dal.dao;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public abstract class AdDaoSupport {
    @Resource
    private JdbcTemplate jdbcTemplate;
    @Resource
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    @Resource
    private DataSourceTransactionManager transactionManager;
    
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }
    
    public NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        return namedParameterJdbcTemplate;
    }
    
    public DataSourceTransactionManager getTransactionManager() {
        return transactionManager;
    }
}
