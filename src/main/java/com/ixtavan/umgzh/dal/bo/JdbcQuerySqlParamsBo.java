/*
 * An SQL string and its parameter values, kept in list order.
 */
package com.ixtavan.umgzh.dal.bo;

import java.util.List;

import lombok.Data;

@Data
public class JdbcQuerySqlParamsBo {
    private String sql;
    private List<Object> params;
}
