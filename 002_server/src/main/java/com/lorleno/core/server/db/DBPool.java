/*
 * Builds the one JDBC connection pool the server uses and hands out connections from it. A static
 * initializer picks the source when the class loads. If the application supplies a DB properties
 * node, the node constructor first tries a JNDI DataSource, and otherwise builds a Tomcat JDBC
 * pool from the node's child elements. If there is no node, the pool is built from db.properties
 * on the classpath. getInstance returns that instance, and getConnection applies the configured
 * auto-commit flag to each connection it hands out.
 */
package com.lorleno.core.server.db;

import com.lorleno.core.orm.IDBPool;
import com.lorleno.core.server.Application;
import com.lorleno.core.utils.plain.Log;
import com.lorleno.core.utils.plain.StringUtils;
import com.lorleno.core.utils.xml.IXMLNode;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public final class DBPool implements IDBPool {

    /**
     * Set once by the static initializer below and never reassigned, so each getInstance call
     * returns the same pool.
     */
    private static DBPool pool;

    static {

        // Runs when the class is first used, so Application must already have loaded its settings.
        // A number that fails to parse in either constructor surfaces as an
        // ExceptionInInitializerError, and the class is then unusable.
        IXMLNode dbPropertiesXml = Application.getApplication().getDBProperties();
        if (dbPropertiesXml == null) {
            pool = new DBPool();
        } else {
            pool = new DBPool(dbPropertiesXml);
        }
    }

    /**
     * Configuration node read by getString; it stays null in the properties form, which never
     * calls getString.
     */
    private IXMLNode node;

    /**
     * Holds either the JNDI DataSource or the Tomcat pool built in a constructor; getConnection
     * borrows from it.
     */
    public DataSource ds;

    /**
     * Applied to each connection in getConnection. It is false unless an autoCommit value is
     * configured, and it is never read on the JNDI path, so JNDI connections get auto-commit off.
     */
    private boolean autoCommit;

    /**
     * 构造函数, 以配置节点创建
     * 
     * @param node
     */
    private DBPool(IXMLNode node) {

        this.node = node;

        Log.getLog(getClass()).i("激活连接池" + node);

        try {
            // The JNDI name comes from the node's name attribute and is looked up under
            // java:comp/env/. A missing name or any failure in the lookup leaves ds null, and
            // control falls through to the self-built pool.
            Context initCtx = new InitialContext();

            String name = node.getAttribute("name");
            if (name != null && !name.isEmpty()) {
                ds = (DataSource) initCtx.lookup("java:comp/env/" + name);
            }
        } catch (Throwable e) {
        }

        if (ds != null) {
            // Opening and closing one connection checks that the JNDI source is reachable. On
            // success the constructor returns here, so none of the child-element settings below
            // apply.
            try {
                Connection conn = ds.getConnection();
                conn.close();
                return;
            } catch (SQLException e) {
            }

        }

        // JNDI 数据源不可用时, 按节点配置自建连接池
        {

            Log.getLog(getClass()).i("db datasource old");

            // This local shadows the field, so the field keeps any unreachable JNDI source until
            // the assignment at the end of the block.
            org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
            ds.setDriverClassName(getString("driver"));
            ds.setUsername(getString("username"));
            ds.setPassword(getString("password"));
            // With url U, database D and characterEncoding E this gives
            // U/D?useUnicode=true&characterEncoding=E. A missing element becomes the text null
            // inside the URL.
            ds.setUrl(getString("url") + "/" + getString("database") + "?useUnicode=true&characterEncoding=" + getString("characterEncoding"));
            // Each optional setting is applied only when getString yields a value that StringUtils
            // counts as non-empty. Numeric settings go through Integer.parseInt, which throws on
            // non-numeric text.
            String initialSize = getString("initialSize");
            if (StringUtils.isNotEmpty(initialSize, true)) {
                ds.setInitialSize(Integer.parseInt(initialSize));
            }

            String maxActive = getString("maxActive");
            if (StringUtils.isNotEmpty(maxActive, true)) {
                ds.setMaxActive(Integer.parseInt(maxActive));
            }

            String maxIdle = getString("maxIdle");
            if (StringUtils.isNotEmpty(maxIdle, true)) {
                ds.setMaxIdle(Integer.parseInt(maxIdle));
            }
            String minIdle = getString("minIdle");
            if (StringUtils.isNotEmpty(minIdle, true)) {
                ds.setMinIdle(Integer.parseInt(minIdle));
            }
            String maxWait = getString("maxWait");
            if (StringUtils.isNotEmpty(maxWait, true)) {
                ds.setMaxWait(Integer.parseInt(maxWait));
            }

            String validationQuery = getString("validationQuery");
            if (StringUtils.isNotEmpty(validationQuery, true)) {
                ds.setValidationQuery(validationQuery);
            }

            String validationQueryTimeout = getString("validationQueryTimeout");
            if (StringUtils.isNotEmpty(validationQueryTimeout, true)) {
                ds.setValidationQueryTimeout(Integer.parseInt(validationQueryTimeout));
            }

            // Boolean.parseBoolean gives true only for true in any letter case; any other text
            // turns the check off.
            String testOnBorrow = getString("testOnBorrow");
            if (StringUtils.isNotEmpty(testOnBorrow, true)) {
                ds.setTestOnBorrow(Boolean.parseBoolean(testOnBorrow));
            }
            String testOnReturn = getString("testOnReturn");
            if (StringUtils.isNotEmpty(testOnReturn, true)) {
                ds.setTestOnReturn(Boolean.parseBoolean(testOnReturn));
            }
            String testWhileIdle = getString("testWhileIdle");
            if (StringUtils.isNotEmpty(testWhileIdle, true)) {
                ds.setTestWhileIdle(Boolean.parseBoolean(testWhileIdle));
            }

            String ac = getString("autoCommit");
            if (StringUtils.isNotEmpty(ac, true)) {
                autoCommit = Boolean.parseBoolean(ac);
            }

            // These fixed values are set after the configured ones, so for maxWait and
            // validationQuery they take the place of what the node gave. maxAge is 6 * 3600 * 1000
            // = 21,600,000 ms, six hours.
            ds.setMaxWait(10000);
            ds.setRemoveAbandonedTimeout(60);
            ds.setMinEvictableIdleTimeMillis(30000);
            ds.setValidationInterval(1000);
            ds.setMaxAge(6 * 3600 * 1000);
            ds.setValidationQuery("SELECT 1");
            this.ds = ds;
        }
    }

    /**
     * 构造函数, 以db.properties形式创建
     */
    private DBPool() {
        // This form reads the same keys as the node form, "username" included.
        Properties p = getProperties();

        // This form makes no JNDI attempt; the Tomcat pool is always built directly from the file
        // values.
        org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
        ds.setDriverClassName(p.getProperty("driver"));
        ds.setUsername(p.getProperty("username"));
        ds.setPassword(p.getProperty("password"));
        ds.setUrl(p.getProperty("url") + "/" + p.getProperty("database") + "?useUnicode=true&characterEncoding=" + p.getProperty("characterEncoding"));

        String initialSize = p.getProperty("initialSize");
        if (StringUtils.isNotEmpty(initialSize, true)) {
            ds.setInitialSize(Integer.parseInt(initialSize));
        }

        String maxActive = p.getProperty("maxActive");
        if (StringUtils.isNotEmpty(maxActive, true)) {
            ds.setMaxActive(Integer.parseInt(maxActive));
        }

        String maxIdle = p.getProperty("maxIdle");
        if (StringUtils.isNotEmpty(maxIdle, true)) {
            ds.setMaxIdle(Integer.parseInt(maxIdle));
        }
        String minIdle = p.getProperty("minIdle");
        if (StringUtils.isNotEmpty(minIdle, true)) {
            ds.setMinIdle(Integer.parseInt(minIdle));
        }
        String maxWait = p.getProperty("maxWait");
        if (StringUtils.isNotEmpty(maxWait, true)) {
            ds.setMaxWait(Integer.parseInt(maxWait));
        }

        String validationQuery = p.getProperty("validationQuery");
        if (StringUtils.isNotEmpty(validationQuery, true)) {
            ds.setValidationQuery(validationQuery);
        }

        String validationQueryTimeout = p.getProperty("validationQueryTimeout");
        if (StringUtils.isNotEmpty(validationQueryTimeout, true)) {
            ds.setValidationQueryTimeout(Integer.parseInt(validationQueryTimeout));
        }

        String testOnBorrow = p.getProperty("testOnBorrow");
        if (StringUtils.isNotEmpty(testOnBorrow, true)) {
            ds.setTestOnBorrow(Boolean.parseBoolean(testOnBorrow));
        }
        String testOnReturn = p.getProperty("testOnReturn");
        if (StringUtils.isNotEmpty(testOnReturn, true)) {
            ds.setTestOnReturn(Boolean.parseBoolean(testOnReturn));
        }
        String testWhileIdle = p.getProperty("testWhileIdle");
        if (StringUtils.isNotEmpty(testWhileIdle, true)) {
            ds.setTestWhileIdle(Boolean.parseBoolean(testWhileIdle));
        }

        String ac = p.getProperty("autoCommit");
        if (StringUtils.isNotEmpty(ac, true)) {
            autoCommit = Boolean.parseBoolean(ac);
        }

        // These are set after the file values, so the file's validationQuery is replaced by SELECT
        // CURRENT_DATE. Validation runs at most every 30,000 ms, against 1,000 ms in the node
        // form.
        ds.setValidationInterval(30000);
        ds.setMaxAge(6 * 3600 * 1000);
        ds.setValidationQuery("SELECT CURRENT_DATE");
        this.ds = ds;
    }

    /**
     * 取得子节点值
     * 
     * @param string
     * @return
     */
    private String getString(String string) {
        // Returns the text of the child element with this name only when exactly one such child
        // exists. No child or duplicate children give null, and the caller then skips that
        // optional setting.
        if (node == null) {
            return null;
        }
        List<IXMLNode> nodes = node.getChilds(string);
        if (1 == nodes.size()) {
            return nodes.get(0).getText();
        }
        return null;
    }

    /**
     * 取得数据库连接池
     * 
     * @return
     */
    public static DBPool getInstance() {
        return pool;
    }

    /**
     * 取得数据库连接
     * 
     * @return
     * @throws SQLException
     */
    public synchronized Connection getConnection() throws SQLException {

        // Auto-commit is set on every borrow because a pooled connection can come back in whatever
        // mode its last user left. synchronized serializes borrowing across threads.
        Connection conn = ds.getConnection();
        conn.setAutoCommit(autoCommit);
        return conn;
    }

    private static Properties getProperties() {
        Properties p = new Properties();
        // Reads db.properties from the classpath root. An IOException is printed, and whatever was
        // loaded so far, possibly nothing, is returned.
        InputStream in = DBPool.class.getResourceAsStream("/db.properties");
        try {
            p.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p;
    }
}
