/*
 * SQL details for a JDBC span: the statement text, the connection URL, which execute method ran
 * and its result as text. The class exposes only setters.
 */
package com.galrolin.apm.common.model;

/**
 * jdbc span 的 sql 信息
 */
public class JdbcInfo {

    private String sql;
    private String jdbcUrl;
    /**
     * execute、executeUpdate、executeQuery
     */
    private String sqlExecuteType;
    private String sqlExecuteResult;

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public void setSqlExecuteType(String sqlExecuteType) {
        this.sqlExecuteType = sqlExecuteType;
    }

    public void setSqlExecuteResult(String sqlExecuteResult) {
        this.sqlExecuteResult = sqlExecuteResult;
    }
}
