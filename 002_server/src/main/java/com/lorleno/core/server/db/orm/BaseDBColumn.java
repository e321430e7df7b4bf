/*
 * Describes one entity field as a database column. It derives the column name and the SQL type
 * declaration from the field's Java type and optional DBColumn annotation, converts id values to
 * bytes for writing, and reads the matching value back from a ResultSet. Instances are cached per
 * Field through getInstance. The cascade and mapping flags default to true when no annotation is
 * present. Name, type, primary-id and read operations first check isMapping and throw
 * ORMNotDBColumnException for unmapped fields.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.RsAccessor;
import com.lorleno.core.orm.exception.ORMNotDBColumnException;
import com.lorleno.core.orm.exception.ORMParamNotRecognitionException;
import com.lorleno.core.utils.plain.UUIDUtils;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 数据库字段
 */
public class BaseDBColumn {

    private final Field field;

    /**
     * Null when the field has no DBColumn annotation; each accessor then falls back to its
     * default.
     */
    private DBColumn dbLable;

    /**
     * Shared cache keyed by Field and guarded by synchronizing on the map itself; the shown code
     * never removes entries.
     */
    private final static Map<Field, BaseDBColumn> map = new HashMap<Field, BaseDBColumn>();

    /**
     * Returns the single cached column for this Field, creating it on the first request; calling
     * the public constructor directly bypasses the cache.
     */
    public static BaseDBColumn getInstance(Field f) {
        synchronized (map) {
            if (!map.containsKey(f)) {
                map.put(f, new BaseDBColumn(f));
            }
            return map.get(f);
        }
    }

    public BaseDBColumn(Field f) {
        this.field = f;
        this.dbLable = field.getAnnotation(DBColumn.class);
    }

    public Field getField() {
        return field;
    }

    /**
     * True when there is no annotation; only an explicit cascadeAll=false turns it off, and that
     * also turns off every specific cascade flag and mapping below.
     */
    public boolean isCascadeAll() {
        if (dbLable != null && !dbLable.cascadeAll()) {
            return false;
        }
        return true;
    }

    /**
     * Each specific flag needs both cascadeAll and its own annotation flag; with no annotation all
     * of them are true.
     */
    public boolean isCascadeDelete() {
        if (!isCascadeAll()) {
            return false;
        }
        if (dbLable != null && !dbLable.cascadeDelete()) {
            return false;
        }
        return true;
    }

    public boolean isCascadeFind() {
        if (!isCascadeAll()) {
            return false;
        }
        if (dbLable != null && !dbLable.cascadeFind()) {
            return false;
        }
        return true;
    }

    public boolean isCascadeInsert() {
        if (!isCascadeAll()) {
            return false;
        }
        if (dbLable != null && !dbLable.cascadeInsert()) {
            return false;
        }
        return true;
    }

    public boolean isCascadeUpdate() {
        if (!isCascadeAll()) {
            return false;
        }
        if (dbLable != null && !dbLable.cascadeUpdate()) {
            return false;
        }
        return true;
    }

    /**
     * Used by valiColumn: a field with cascadeAll=false or mapping=false is not treated as a
     * column at all.
     */
    public boolean isMapping() {
        if (!isCascadeAll()) {
            return false;
        }
        if (dbLable != null && !dbLable.mapping()) {
            return false;
        }
        return true;
    }

    /**
     * Type.toString() is "int" for primitives, which have no space and skip the check. For other
     * types it is like "class java.lang.String". A List field gives "interface java.util.List",
     * passes the java test, fails the Collection test and returns "". A class outside java.* also
     * returns "" unless it is a byte array.
     */
    public String getColumnName() {
        valiColumn();
        String fieldType = field.getType().toString();
        String[] temp = fieldType.split(" ");
        if (temp.length > 1) {
            if (temp[1].startsWith("java") || byte[].class.isAssignableFrom(field.getType())
                || Byte[].class.isAssignableFrom(field.getType())) {
                // Empty branch: java.* types that are not collections, and byte arrays, fall
                // through to the naming below.
                if (!Collection.class.isAssignableFrom(field.getType())) {
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
        // An empty annotation name means the Java field name is used.
        if (dbLable != null && !"".equals(dbLable.name())) {
            return this.dbLable.name();// 优先使用配置的NAME
        }
        return this.field.getName();
    }

    /**
     * 获取dblable
     */
    public DBColumn getDBColumn() {
        return dbLable;
    }

    /**
     * Checks isMapping first, so an unmapped field throws instead of returning false.
     */
    public boolean isPaimaryId() {
        valiColumn();
        if (dbLable != null && dbLable.primaryId()) {
            return true;
        }
        return false;
    }

    /**
     * 生成字段类型+Column其他信息
     */
    public String getColumnType() {
        valiColumn();
        String type = "";
        // Id columns are stored as 16 raw bytes, and this early return skips getColumnOther, so no
        // NULL/NOT NULL or comment suffix is added.
        if (dbLable != null && (dbLable.primaryId() || dbLable.id())) {
            return "binary(16)";
        }
        if (dbLable != null && !"".equals(dbLable.type())) {
            type = dbLable.type();// 优先使用配置的TYPE
        } else if (dbLable == null || "".equals(dbLable.type())) {
            Class<?> fieldType = this.field.getType();
            // A long field with date=true becomes a timestamp; this test must precede the plain
            // bigint branch below, which would otherwise match first.
            if (isIn(fieldType.getName(), "java.lang.Long", "long")
                && field.getAnnotation(DBColumn.class) != null && field.getAnnotation(DBColumn.class).date()) {
                type = "timestamp";
            } else if (isIn(fieldType.getName(), "java.lang.Long", "long")) {
                type = "bigint(20)";
            } else if (isIn(fieldType.getName(), "java.lang.Double", "double")) {
                type = "decimal(17,5)";
            } else if (isIn(fieldType.getName(), "java.lang.Integer", "int")) {
                type = "int";
            } else if (isIn(fieldType.getName(), "java.lang.Float", "float")) {
                type = "float";
            } else if (isIn(fieldType.getName(), "java.util.Date", "Date")) {
                type = "timestamp";
            } else if (isIn(fieldType.getName(), "java.sql.Date", "Date")) {
                type = "timestamp";
            }  else {
                // Length is used only for byte and String fields; without an annotation
                // DBColumn.DefaultLength applies.
                int length = dbLable == null ? DBColumn.DefaultLength : dbLable.length();
                if (isIn(fieldType.getName(), "java.lang.Byte", "byte")) {
                    type = "binary(" + length + ")";
                } else if (isIn(fieldType.getName(), "java.lang.Short", "short")) {
                    type = "smallint";
                } else if (isIn(fieldType.getName(), "java.lang.Boolean", "boolean")) {
                    type = "boolean";
                } else if(isIn(fieldType.getName(), "java.util.UUID")) {
                    type = "binary(16)";
                } else if (isIn(fieldType.getName(), "java.lang.String")) {
                    type = "varchar(" + length + ")";
                } else if (isIn(fieldType.getName(), "[B", "[Ljava.lang.Byte;")) {
                    type = DBColumn.Longblob;
                } else if (String.class.isAssignableFrom(field.getType())
                        || UUID.class.isAssignableFrom(field.getType())
                    || field.getType().isPrimitive()) {
                    type = "";
                } else {
                    type = "";
                }
            }
        }
        // Example: a String field with length 64 and comment "name" gives "varchar(64) CHARACTER
        // SET utf8 DEFAULT NULL COMMENT 'name'". Unmatched types leave type empty, so only the
        // suffix is returned.
        return type + getColumnOther(this.field, this.dbLable, type, getColumnName());
    }

    /**
     * 生成字段的默认值、是否可空及注释
     */
    private String getColumnOther(Field f, DBColumn lable, String columnType, String columnName) {
        String result;
        // The order sets precedence. A varchar column always gets DEFAULT NULL, whatever canNull
        // or its name says. A column named RECID in any letter case is NOT NULL before canNull is
        // consulted.
        if (columnType.contains("varchar")) {
            result = " CHARACTER SET utf8 DEFAULT " + getColumnDefault(lable);
        } else if (columnName.toUpperCase().equals("RECID")) {
            result = " NOT NULL";
        } else if (lable != null && !lable.canNull()) {
            result = " NOT Null";
        } else if("timestamp".equals(columnType)){
            result = " NULL";
        } else {
            result = " NULL";
        }
        // The comment text is placed between single quotes as given; blank comments are skipped.
        if (lable != null && lable.comment() != null && !"".equals(lable.comment().trim())) {
            result += " COMMENT '" + lable.comment() + "'";
        }
        return result;
    }

    /**
     * Ignores the annotation and returns "NULL" for every column.
     */
    private static String getColumnDefault(DBColumn lable) {
        return "NULL";
    }

    /**
     * Prepares a field value for writing. Null stays null, and non-id values are returned
     * unchanged. Id columns turn a UUID, or its string form, into bytes through UUIDUtils. Any
     * other id value type throws ORMParamNotRecognitionException.
     */
    public Object getFormatObj(Object obj) {
        if (obj == null) {
            return null;
        }
        if (dbLable != null && (dbLable.primaryId() || dbLable.id())) {
            if (obj instanceof UUID) {
                return UUIDUtils.getBytes((UUID)obj);
            }
            else if (obj instanceof String) {
                return UUIDUtils.getBytes((String)obj);
            }
            else {
                throw new ORMParamNotRecognitionException("guid类型:" + obj);
            }
        }
        return obj;
    }

    /**
     * Writes through reflection; Field.set throws if the field is not accessible or the value does
     * not fit its type.
     */
    public void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException {
        this.field.set(obj, value);
    }

    private void valiColumn() throws ORMNotDBColumnException {
        if (!isMapping()) {
            throw new ORMNotDBColumnException();
        }
    }

    /**
     * Identity is the wrapped Field alone, matching the cache key, so two instances built for the
     * same Field are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((field == null) ? 0 : field.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BaseDBColumn other = (BaseDBColumn) obj;
        if (field == null) {
            if (other.field != null)
                return false;
        } else if (!field.equals(other.field))
            return false;
        return true;
    }

    public Object getValue(ResultSet rs) {
        return getFieldValue(this, rs);
    }

    /**
     * Reads one column by name, choosing the JDBC getter from the field's Java type. When a getter
     * throws, primitive fields get 0, 0.0 or false and wrapper fields get null. getColumnName runs
     * outside every try, so unmapped fields still throw.
     */
    private static Object getFieldValue(BaseDBColumn column, ResultSet rs) {
        Object obj = null;
        String name = column.getColumnName();
        Class<?> fieldType = column.getField().getType();
        DBColumn lable = column.getDBColumn();
        // String id fields: the stored 16 bytes are turned back into a UUID and then its string;
        // any failure yields null.
        if (lable != null && (lable.id() || lable.primaryId())
                && isIn(fieldType.getName(), "java.lang.String")) {
            try {
                obj = UUIDUtils.getUUID(rs.getBytes(name)).toString();
            } catch (Throwable e) {
                return null;
            }
        } else if (isIn(fieldType.getName(), "java.lang.Long", "long")) {
            // For a SQL NULL, getTimestamp returns null and getTime throws; the catch then reads
            // the column again as a plain long.
            if (lable != null && column.getField().getAnnotation(DBColumn.class).date()) {
                try {
                    obj = rs.getTimestamp(name).getTime();
                } catch (Exception e) {
                    obj = getLong(rs, obj, name, fieldType);
                }
            } else {
                obj = getLong(rs, obj, name, fieldType);
            }
        } else if (isIn(fieldType.getName(), "java.lang.Double", "double")) {
            try {
                // JDBC getters such as getDouble and getInt return 0 for SQL NULL without
                // throwing, so wrapper fields like Double or Integer also receive 0. The null
                // branch is reached only when the getter throws.
                obj = rs.getDouble(name);
            } catch (Throwable e) {
                if (fieldType.getName().equals("double")) {
                    obj = 0.0d;
                } else {
                    return null;
                }
            }
        } else if (isIn(fieldType.getName(), "java.lang.Integer", "int")) {
            try {
                obj = rs.getInt(name);
            } catch (Throwable e) {
                if (fieldType.getName().equals("int")) {
                    obj = 0;
                } else {
                    return null;
                }
            }
        } else if (isIn(fieldType.getName(), "java.lang.Float", "float")) {
            try {
                obj = rs.getFloat(name);
            } catch (Throwable e) {
                if (fieldType.getName().equals("float")) {
                    obj = 0f;
                } else {
                    return null;
                }
            }
        } else if (isIn(fieldType.getName(), "java.lang.Byte", "byte")) {
            try {
                // Unlike the other numeric types there is no primitive fallback: byte and Byte
                // fields both get null on error.
                obj = rs.getByte(name);
            } catch (Throwable e) {
                return null;
            }
        } else if (isIn(fieldType.getName(), "java.lang.Short", "short")) {
            try {
                obj = rs.getShort(name);
            } catch (Throwable e) {
                if (fieldType.getName().equals("short")) {
                    obj = (short)0;
                } else {
                    return null;
                }
            }
        } else if (isIn(fieldType.getName(), "java.lang.Boolean", "boolean")) {
            try {
                obj = rs.getBoolean(name);
            } catch (Throwable e) {
                if (fieldType.getName().equals("boolean")) {
                    obj = false;
                } else {
                    return null;
                }
            }
        }  else if(isIn(fieldType.getName(), "java.util.UUID")) {
            try {
                obj = UUIDUtils.getUUID(rs.getBytes(name));
            } catch (Throwable e) {
                return null;
            }
        }
        else if (isIn(fieldType.getName(), "java.lang.String")) {
            try {
                obj = rs.getString(name);
            } catch (Throwable e) {
                return null;
            }
        } else if (fieldType.isArray() && isIn(fieldType.getName(), "[B", "[Ljava.lang.Byte;")) {
            try {
                obj = rs.getBytes(name);
            } catch (Throwable e) {
                return null;
            }
        } else if (isIn(fieldType.getName(), "java.math.BigInteger")) {
            try {
                // The value is parsed from the column's string form; a NULL column makes the
                // BigInteger constructor throw, giving null.
                obj = new BigInteger(rs.getString(name));
            } catch (Throwable e) {
                return null;
            }
        } else {
            // Any other type is left to the driver's getObject, with null on error.
            try {
                obj = rs.getObject(name);
            } catch (Throwable e) {
                obj = null;
            }
        }
        return obj;
    }

    /**
     * Shared long read for plain long fields and the date fallback: errors give 0L for primitive
     * long and null for Long.
     */
    private static Object getLong(ResultSet rs, Object obj, String name, Class<?> fieldType) {
        try {
            obj = rs.getLong(name);
        } catch (Throwable e) {
            if (fieldType.getName().equals("long")) {
                obj = 0l;
            } else {
                return null;
            }
        }
        return obj;
    }

    /**
     * Same fallback rule as above, reading by column index through RsAccessor.
     */
    private static Object getLong(RsAccessor rs, Object obj, int index, Class<?> fieldType) {
        try {
            obj = rs.getLong(index);
        } catch (Throwable e) {
            if (fieldType.getName().equals("long")) {
                obj = 0l;
            } else {
                return null;
            }
        }
        return obj;
    }

    /**
     * Exact, case-sensitive match against any candidate; with no candidates it returns false, for
     * example isIn("int", "java.lang.Integer", "int") is true.
     */
    public static boolean isIn(String target, String... candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to getColumnName, so an unmapped column throws ORMNotDBColumnException and a
     * collection field prints as an empty string.
     */
    @Override
    public String toString() {
        return getColumnName();
    }
}
