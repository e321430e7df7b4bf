/*
 * Keeps one mapping description per class annotated with DBTable, holding its columns, its primary
 * key, its child classes and ready-made SQL text for that table. getInstance caches one instance
 * per class name. The private constructor rejects classes without the annotation and calls
 * initSql, which turns each mapped instance field into a column for the create, insert and update
 * statements. It also records the single primary key that the delete, find and update-by-id
 * statements bind last. The where/set helpers wrap caller fragments around the table name, and
 * updateTable and autoCreateTable pass schema work to a TableUtil at most once per instance.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.DBTable;
import com.lorleno.core.orm.TableUtil;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBColumnException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.orm.exception.ORMTableParmaryRepeatException;
import com.lorleno.core.utils.TypeArgFinder;
import com.lorleno.core.utils.plain.BeanUtils;
import com.lorleno.core.utils.plain.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDBTable {
    private final Class<?> tableClass;//映射类
    private final DBTable dbLable;//映射描述
    /**
     * Set by initSql from the single field whose column reports isPaimaryId; it stays null when no
     * field does.
     */
    private BaseDBColumn parmaryId;//映射主键
    /**
     * Mapped scalar columns in the order they were met, which is also the order of the insert and
     * update placeholders.
     */
    private List<BaseDBColumn> mappingFields = new ArrayList<BaseDBColumn>();//映射字段

    /**
     * Element types of Collection-typed mapped fields; these become related tables, not columns.
     */
    private List<Class<?>> childClasses = new ArrayList<Class<?>>();
    private boolean ifCreateTable = false;
    private boolean ifUpdateTable = false;
    private boolean ifCreateChildTable = false;

    private String createTableSql;//创建主表
    private String insertSql;
    private String updateSql;
    private String dropTableSql;
    private String deleteSql;
    private String findSql;


    /**
     * The check and the put happen under the map's lock, so concurrent callers get the same
     * instance for a class name. If the constructor throws, nothing is stored and the exception
     * reaches the caller. initSql declares no checked exceptions, so its column errors leave here
     * unchecked.
     */
    public static BaseDBTable getInstance(Class<?> c) throws ORMNotDBTableException {
        synchronized (map) {
            if (!map.containsKey(c.getName())) {
                map.put(c.getName(), new BaseDBTable(c));
            }
        }
        return map.get(c.getName());
    }

    /**
     * True once initSql has met at least one mapped Collection field.
     */
    public boolean hasChild() {
        return !childClasses.isEmpty();
    }

    /**
     * 更新表结构
     * @param conn
     * @throws com.lorleno.core.orm.exception.ORMException
     */
    public void updateTable(Connection conn) throws ORMException {
        // Skipped for ORMDBTable itself and for any type it extends or implements. Runs once per
        // class: a later call on this instance does nothing.
        if (!ifUpdateTable && !tableClass.isAssignableFrom(ORMDBTable.class)) {
            // A new TableUtil bound to conn is made on each call; the flag is set only after
            // updateTable returns, so a failed attempt can be retried.
            TableUtil btu = BaseTableUtil.getInstance(conn);
            btu.updateTable(tableClass);
            ifUpdateTable = true;
        }
    }

    /**
     * 自动创建中间表
     * @param c
     * @param conn
     * @throws com.lorleno.core.orm.exception.ORMException
     */
    public void autoCreateMiddleTable(Class<?> c, Class<?> childClass, Connection conn) throws ORMException {
        // BaseTableUtil creates the link table only when neither order of the two names from
        // getMiddleTableNames already exists.
        if (!ifCreateChildTable) {
            TableUtil btu = BaseTableUtil.getInstance(conn);
            btu.createMiddleTable(c, childClass);
        }
    }

    /**
     * Delegates to the TableUtil from TableUtilFactory, which decides between creating the table
     * and upgrading it.
     */
    private void autoValiTable(Connection conn) throws SQLException, ORMException {
        TableUtil tableUtil = TableUtilFactory.instance(conn);
        tableUtil.autoUpdateTable(tableClass);
    }

    /**
     * 自动创建表
     * @param conn
     */
    public void autoCreateTable(Connection conn) {
        if (!ifCreateTable) {
            // The flag is set before the attempt, so an error is only printed and this instance
            // never tries again.
            ifCreateTable = true;
            try {
                autoValiTable(conn);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (ORMException e) {
                e.printStackTrace();
            }
        }
    }

    private BaseDBTable(Class<?> c) throws ORMNotDBTableException {
        tableClass = c;
        dbLable = c.getAnnotation(DBTable.class);
        // Only annotated classes get an instance; getInstance passes this exception on and caches
        // nothing.
        if (dbLable == null) {
            throw new ORMNotDBTableException();
        }
        initSql();
    }

    public BaseDBColumn getParmaryId() {
        return parmaryId;
    }

    public DBTable getDBTable() {
        return dbLable;
    }


    public List<BaseDBColumn> getMappingFields() {
        return mappingFields;
    }


    public String getTableName() {
        // An empty annotation name falls back to the text after the last dot of the class name,
        // e.g. com.a.UserInfo gives UserInfo.
        if ("".equals(dbLable.name())) {
            return tableClass.getName().substring(tableClass.getName().lastIndexOf(".") + 1);
        } else {
            return dbLable.name();
        }
    }

    public Class<?> getTableClass() {
        return tableClass;
    }

    /**
     * Builds all six statements in one pass over the class's fields, so every statement lists its
     * columns in the same order.
     */
    private void initSql() {
        // Resetting parmaryId lets a rerun find the key again without tripping the duplicate-key
        // check.
        clear();
        Field[] fields = BeanUtils.getAllFields_Cache(tableClass);
        StringBuilder creatTableSql = new StringBuilder("create table ");
        StringBuilder dropTableSql = new StringBuilder(" DROP TABLE ");
        StringBuilder insertDataSql = new StringBuilder("insert into ");
        StringBuilder iValues = new StringBuilder(" ( ");
        StringBuilder updateDataSql = new StringBuilder("update ");
        StringBuilder deleteDataSql = new StringBuilder(" delete from ");
        StringBuilder findDataSql = new StringBuilder(" select * from ");
        String tableName = getTableName();
        creatTableSql.append(tableName);
        creatTableSql.append(" ( ");
        dropTableSql.append(tableName);
        insertDataSql.append(tableName);
        insertDataSql.append("(");
        updateDataSql.append(tableName);
        updateDataSql.append(" set \n");
        deleteDataSql.append(tableName);
        deleteDataSql.append(" where ");
        findDataSql.append(tableName);
        findDataSql.append(" where ");
        boolean isFirst = true;//第一个在构造的时候不需要加","分割
        String primaryKeyColumn = "";
        for (Field f : fields) {
            // Only instance fields whose names contain no "$" can map to columns.
            if (f.getName().contains("$")) {
                continue;
            }
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            BaseDBColumn column = BaseDBColumn.getInstance(f);
            if (column.isMapping()) {
                // Collection fields take no column; their generic element type is recorded as a
                // child class instead.
                if (Collection.class.isAssignableFrom(f.getType())) {
                    childClasses.add(TypeArgFinder.getFieldClassGenricType(f));
                } else {
                    // Maps and reference arrays (e.g. String[]) are refused with an unchecked
                    // exception, which aborts the constructor.
                    if (Map.class.isAssignableFrom(f.getType()) || Object[].class.isAssignableFrom(f.getType())) {
                        throw new ORMNotDBColumnException("暂时不支持此类型自动映射:【" + f.getName() + "】" + f.getType().getName());
                    }
                    if (column.isPaimaryId()) {
                        primaryKeyColumn = column.getColumnName();
                        // A second primary-key field throws, naming the earlier column and the new
                        // field.
                        if (parmaryId != null) {
                            throw new ORMTableParmaryRepeatException(" old:" + parmaryId.getColumnName() + ",now:" + f.getName());
                        }
                        parmaryId = column;
                        deleteDataSql.append(column.getColumnName());
                        deleteDataSql.append("=?");
                        findDataSql.append(column.getColumnName());
                        findDataSql.append("=?");
                    }
                    String columnType = column.getColumnType();
                    String columnName = column.getColumnName();

                    // A separator goes in only after the first column, and only when this column
                    // has both a name and a type. For columns id and name this gives "create table
                    // T (  id T1 , \n  name T2".
                    if (!(isFirst || "".equals(columnType) || "".equals(columnName))) {
                        creatTableSql.append(" , \n ");
                    }
                    creatTableSql.append(" ");
                    creatTableSql.append(columnName);
                    creatTableSql.append(" ");
                    creatTableSql.append(columnType);
                    if (!(isFirst || "".equals(columnType) || "".equals(columnName))) {
                        insertDataSql.append(" , ");
                    }
                    insertDataSql.append(columnName);
                    if (!(isFirst || "".equals(columnType) || "".equals(columnName))) {
                        iValues.append(" , ");
                    }
                    // Each placeholder matches a listed insert column, so the values bound must
                    // follow mappingFields order.
                    if (!("".equals(columnType) || "".equals(columnName))) {
                        iValues.append(" ? ");
                    }
                    // Every mapped column, the key included, is set by the update; the trailing
                    // comma is trimmed after the loop.
                    updateDataSql.append(columnName);
                    updateDataSql.append("=?, ");
                    // Opened here so later reflective reads and writes of the field work even when
                    // it is private.
                    f.setAccessible(true);
                    mappingFields.add(column);
                    isFirst = false;
                }
            }
        }
        // The key clause is always written, followed by each raw definition from the annotation's
        // keys().
        creatTableSql.append(" ,PRIMARY KEY (" + primaryKeyColumn + ") \n");
        for (String key : dbLable.keys()) {
            creatTableSql.append(" ,");
            creatTableSql.append(key);
            creatTableSql.append("\n");
        }
        creatTableSql.append(")");
        iValues.append(" ) ");
        insertDataSql.append(" ) ");
        insertDataSql.append(" values ");
        insertDataSql.append(iValues);
        String s = updateDataSql.toString();
        // Cuts from the last comma to the end. "update T set \nid=?, name=?, " becomes "update T
        // set \nid=?, name=?", and then " where id = ?" is added, so the key value is bound last.
        if (s.contains("=?,")) {
            updateDataSql.delete(s.lastIndexOf(","), updateDataSql.length());
        }
        updateDataSql.append(" where " + primaryKeyColumn + " = ?");
        createTableSql = creatTableSql.toString();
        insertSql = insertDataSql.toString();
        updateSql = updateDataSql.toString();
        this.dropTableSql = dropTableSql.toString();
        this.deleteSql = deleteDataSql.toString();
        this.findSql = findDataSql.toString();
    }

    private void clear() {
        parmaryId = null;
    }

    /**
     * Returns the live list, so changes by the caller change this mapping.
     */
    public List<Class<?>> getChildClasses() {
        if (hasChild()) {
            return childClasses;
        } else {
            return childClasses;
        }
    }

    /**
     * The constructor already fills every statement, so initSql only runs here if the field is
     * still null.
     */
    public String getCreateTableSql() {
        if (this.createTableSql == null) {
            initSql();
        }
        return createTableSql;
    }


    public String getDropTableSql() {
        if (this.dropTableSql == null) {
            initSql();
        }
        return dropTableSql;
    }

    public String getInsertSql() {
        if (this.insertSql == null) {
            initSql();
        }
        return insertSql;

    }

    public String getUpdateSqlByPID() {
        if (this.updateSql == null) {
            initSql();
        }
        return updateSql;
    }

    public String getDeleteSqlByPID() {
        if (this.deleteSql == null) {
            initSql();
        }
        return deleteSql;
    }

    public String getFindSqlByPID() {
        if (this.findSql == null) {
            initSql();
        }
        return findSql;
    }

    /**
     * The prefix test trims and lower-cases first. For table T, "age>1" and "WHERE age>1" both
     * become "select * from T where age>1". Text starting with "select" is returned unchanged, and
     * empty text yields the bare select.
     */
    public String getQuerySql(String where) {
        String head = "select * from " + getTableName();
        if (StringUtils.isEmpty(where, true)) {
            return head;
        } else {
            if (where.trim().toLowerCase().startsWith("select")) {
                return where;
            }
            if (where.trim().toLowerCase().startsWith("where")) {
                return head + " " + where;
            }
            return head + " where " + where;
        }
    }

    /**
     * Counts primary-key values, so this needs parmaryId to be set; otherwise getColumnName is
     * called on null.
     */
    public String getQueryRowSql(String where) {
        String head = "select count("
                + parmaryId.getColumnName()
                + ") from " + getTableName();
        if (StringUtils.isEmpty(where, true)) {
            return head;
        } else {
            if (where.trim().toLowerCase().startsWith("select")) {
                return where;
            }
            if (where.trim().toLowerCase().startsWith("where")) {
                return head + " " + where;
            }
            return head + " where " + where;
        }
    }

    /**
     * Unlike the other helpers, empty input gives an empty string rather than a statement. "a=1"
     * becomes "update T  set a=1", "set a=1" becomes "update T set a=1", and text starting with
     * "update" is passed through.
     */
    public String getModifySql(String set) {
        String head = "update " + getTableName() + " ";
        if (StringUtils.isEmpty(set, true)) {
            return "";
        } else {
            if (set.trim().toLowerCase().startsWith("update")) {
                return set;
            }
            if (set.trim().toLowerCase().startsWith("set")) {
                return head + set;
            }
            return head + " set " + set;
        }
    }

    /**
     * Empty input yields a delete with no condition, which matches every row. Text starting with
     * "select" is returned as is.
     */
    public String getDeleteSql(String where) {
        String head = "delete from " + getTableName();
        if (StringUtils.isEmpty(where, true)) {
            return head;
        } else {
            if (where.trim().toLowerCase().startsWith("select")) {
                return where;
            }
            if (where.trim().toLowerCase().startsWith("where")) {
                return head + " " + where;
            }
            return head + " where " + where;
        }
    }

    /**
     * Keyed by class name and shared by all threads; getInstance adds its own lock for the
     * check-then-put.
     */
    private static final Map<String, BaseDBTable> map = Collections.synchronizedMap(new HashMap<String, BaseDBTable>());
}
