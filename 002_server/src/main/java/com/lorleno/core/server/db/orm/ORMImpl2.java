/*
 * Maps one bean class to its database table through reflection and prepared statements, and
 * carries inserts, updates, deletes and finds over to related child beans through middle tables
 * whose C1 column holds the parent id and C2 the child id. Writes bind the bean's mapping fields
 * in table order, turning key and id-annotated values into 16-byte arrays and date fields into
 * Date; setObjValue runs the reverse on reads. Each cascade walks the table's child classes, picks
 * the bean's mapping fields that hold that child type directly or as collection elements, and
 * checks that field's cascade flag before acting. Child rows go through their own ORM from
 * ORMFactory on the same connection, so a cascade can recurse into grandchildren. Beans
 * implementing AutoVersionControl also get a version check and increment in update.
 */
package com.lorleno.core.server.db.orm;

import com.lorleno.core.orm.AutoVersionControl;
import com.lorleno.core.orm.DBColumn;
import com.lorleno.core.orm.ORM;
import com.lorleno.core.orm.TableUtil;
import com.lorleno.core.orm.exception.ORMException;
import com.lorleno.core.orm.exception.ORMNotDBTableException;
import com.lorleno.core.orm.exception.ORMParamNotRecognitionException;
import com.lorleno.core.orm.exception.VersionFieldTypeException;
import com.lorleno.core.utils.TypeArgFinder;
import com.lorleno.core.utils.plain.BeanUtils;
import com.lorleno.core.utils.plain.UUIDUtils;
import com.lorleno.core.utils.plain.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 提供具体实现功能 1、从数据库获取对象 2、按对象编写sql 3、取值和绑定属性
 * 
 * @param <T>
 */
class ORMImpl2<T> extends ORMSImpl implements ORM<T> {
    /**
     * 对应的数据表
     */
    private final BaseDBTable table;
    /**
     * 具体实现的 class
     */
    private final Class<T> beanClass;
    
    /**
     * Shared table helper from TableUtilFactory for the constructor's connection, used here only
     * through valiTableExist, so every middle-table insert, select or delete first skips names
     * that have no existing table.
     */
    private final TableUtil btu;

    /**
     * ORMImpl 构造函数
     * 
     * @param conn
     *            数据库连接
     * @param c
     *            实现类class类型
     * @throws ORMNotDBTableException
     *             当未按ORM 规则编写的VO 不是数据表对象
     * @throws ORMException
     */
    public ORMImpl2(Connection conn, Class<T> c) throws ORMNotDBTableException, ORMException {
        // The connection goes to ORMSImpl, whose getConnection and prepare helpers every method
        // here uses; table metadata is then built from c, and autoCreateTable runs before
        // updateTable on conn, both before this instance issues any statement of its own.
        super(conn);
        this.beanClass = c;
        this.table = BaseDBTable.getInstance(c);
        table.autoCreateTable(conn);
        table.updateTable(conn);
        btu = TableUtilFactory.instance(conn);
    }

    /**
     * 取得主键编号的数值
     * 
     * @param obj
     *            主键编号
     * @return
     */
    private byte[] getPaimaryIdValue(Object obj) {
        // Accepts a UUID, a byte array (used as is) or a String that UUIDUtils can parse. Any
        // other type throws ORMParamNotRecognitionException.
        if (obj instanceof UUID) {
            return UUIDUtils.getBytes((UUID) obj);
        } 
        else if(obj instanceof byte[] || obj instanceof Byte[]){
            return (byte[]) obj;
        } 
        else if(obj instanceof String){
            // Text must parse through UUIDUtils.valueOf, so a String id ends up in the same byte
            // form as the equivalent UUID.
            return UUIDUtils.getBytes(UUIDUtils.valueOf((String) obj));
        }
        else {
            throw new ORMParamNotRecognitionException(obj);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#insert(java.lang.Object)
     */
    @Override
    public int insert(T t) throws ORMException {
        // row doubles as the success flag for the finally block: it stays 0 unless executeUpdate
        // returned, so the child cascade is skipped after any caught failure.
        PreparedStatement ps = null;
        int row = 0;
        // The count assigned in the try is what the caller receives, because the finally block
        // ends without a return of its own; the trailing return 0 runs only after one of the
        // catches.
        try {
            // 生成sql
            String sql = table.getInsertSql();
            // 生成语句执行对象
            ps = getPrepareStatement(sql, t);
            // 执行语句
            return row = ps.executeUpdate();
        } catch (SQLException e) {
            // 插入失败时返回0
        } catch (IllegalArgumentException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalAccessException e) {
            Log.getLog(this.getClass()).e(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
            // The cascade runs only when the parent row was inserted. The returned count covers only
            // the parent row.
            if(row>0 && table.hasChild()){
                // Child classes come from the table metadata; for each one every field of the
                // bean, inherited ones included, is tested, and setAccessible lets private fields
                // be read.
                List<Class<?>> childClasses = table.getChildClasses();
                for (Class<?> childClass : childClasses) {
                    Field[] fields = BeanUtils.getAllFields_Cache(beanClass);
                    for (Field f : fields) {
                        f.setAccessible(true);
                        BaseDBColumn column = BaseDBColumn.getInstance(f);
                        // A field qualifies when it is a mapping field and either its type can
                        // hold the child class or it is a Collection whose generic element type
                        // can, since && binds tighter than || inside the outer parentheses.
                        if ((column.isMapping())
                                && (f.getType().isAssignableFrom(childClass)
                                || Collection.class.isAssignableFrom(f.getType())
                                && TypeArgFinder.getFieldClassGenricType(f).isAssignableFrom(childClass))) {
                            // Without the cascade-insert flag the field is skipped entirely, so
                            // its middle table is neither created nor written here.
                            if (!column.isCascadeInsert()) {
                                continue;
                            }
                            //自动添加中间数据表
                            table.autoCreateMiddleTable(beanClass, childClass,getConnection());
                            
                            List<Object> objList;
                            try {
                                // getChildObj picks the children from the bean by type; each one
                                // is upserted through its own ORM and then linked to t with one
                                // middle-table row.
                                objList = getChildObj(beanClass, childClass, t);
                                for (Object object : objList) {
                                    insertChildData(object, t);
                                }

                            } catch (IllegalArgumentException e) {
                                Log.getLog(this.getClass()).e(e);
                            } catch (IllegalAccessException e) {
                                Log.getLog(this.getClass()).e(e);
                            } 
                        }
                    }
                }
            }
        }
        // Reached only when a catch above ran, so any failure of the parent insert is reported as
        // 0.
        return 0;
    }
    /**
     * 取得一个新的插入sql
     * 
     * @param t
     * @return
     * @throws ORMException
     */
    private String getInsertSql(Object obj,T t) throws ORMException {
        // With one existing middle table named M this yields "insert into M(C1,C2) values (?,?)",
        // where parameter 1 is the parent key and 2 the child key as insertChildData binds them;
        // names come from the runtime classes of t and obj.
        StringBuilder sb = new StringBuilder("insert into ");
        List<String> tables = BaseTableUtil.getMiddleTableNames(t.getClass(), obj.getClass());
        for (String middleTableName : tables) {
            if(btu.valiTableExist(middleTableName)){
                sb.append(middleTableName+"(C1,C2");
            }
        }
        sb.append(") values (?,?)");
        return sb.toString();
    }
    
    /**
     * 取得对象主键的值
     * @param object
     * @return
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws ORMNotDBTableException
     */
    private byte[] getByteIdValue(Object object) throws IllegalArgumentException, IllegalAccessException, ORMNotDBTableException{
        // Metadata is taken from the runtime class of object rather than beanClass, so the same
        // helper reads parent and child keys; a class with no primary-key column gives null.
        BaseDBTable table = BaseDBTable.getInstance(object.getClass());
        BaseDBColumn column = table.getParmaryId();
        if(column!=null){
            Object id = column.getField().get(object);
            return  getPaimaryIdValue(id);
        }
        return null;
    }

    /**
     * 插入关联对象数据
     * @param obj
     * @param t
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    private void insertChildData(Object obj,T t) throws IllegalArgumentException, IllegalAccessException, ORMException{
        //先进行插入，如果插入出错(insert返回0)，可能是相同数据已经存插入.则进行更新操作
        try {
            // The child row is written by an ORM for the child's own class; insert reports SQL
            // failures as 0 instead of throwing, so a zero result, such as a key that already
            // exists, falls back to update and the stored child takes the object's current state.
            ORM orm = ORMFactory.instance(getConnection(), obj.getClass());
            if (orm.insert(obj) == 0) orm.update(obj);
        } catch (ORMException e1) {
            // An ORMException from building the child ORM or from its insert leads to an update on
            // a fresh instance; if that also fails only the first exception is logged and linking
            // still goes ahead.
            try {
                ORM orm = ORMFactory.instance(getConnection(), obj.getClass());
                orm.update(obj);
            } catch (ORMException e) {
                Log.getLog(this.getClass()).e(e1);
            }
        }
        PreparedStatement ps = null;
        try {
            // The link row is written after the child row; an SQLException here is rethrown
            // wrapped in ORMException, while an ORMException from building the SQL or reading a
            // key is only logged.
            String sql = getInsertSql(obj,t);
            ps = getConnection().prepareStatement(sql);
            // The parent key goes to C1 and the child key to C2; deleteMiddleData and the C2
            // selects in delete and find depend on this order.
            ps.setObject(1, getByteIdValue(t));
            ps.setObject(2, getByteIdValue(obj));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new ORMException(e);
        } catch (ORMException e) {
            Log.getLog(this.getClass()).e(e);
        }finally{
            if(ps!=null){
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
        }
    }
    
    /**
     * 获得相关子对象
     * 
     * @param cls
     *            主对象class
     * @param childClass
     *            子对象class
     * @param t
     *            主对象
     * @return 返回子对象
     * @throws ORMException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    private List<Object> getChildObj(Class<T> cls, Class<?> childClass, T t) throws ORMException, IllegalArgumentException,
            IllegalAccessException {
        // Scans the bean's fields in cached order and returns at the first non-null one that fits:
        // a field whose type can hold childClass gives a one-element list, a List or Set field
        // whose element type can hold it gives all its elements. Null fields are skipped and no
        // match gives an empty list; e.g. a null field of the child type followed by a filled Set
        // of children returns the Set's elements. The mapping flag is not checked here.
        Field[] fields = BeanUtils.getAllFields_Cache(cls);
        List<Object> list = new ArrayList<Object>();
        for (Field field : fields) {
            field.setAccessible(true);
            if (field.get(t) == null) {
                continue;
            }
            if (field.getType().isAssignableFrom(childClass)) {
                try {
                    list.add(field.get(t));
                    return list;
                } catch (IllegalArgumentException e) {
                    Log.getLog(this.getClass()).e(e);
                } catch (IllegalAccessException e) {
                    Log.getLog(this.getClass()).e(e);
                } 
            } else if (List.class.isAssignableFrom(field.getType())
                    && (ORMImpl2.getFieldClass(field).isAssignableFrom(childClass))) {
                list.addAll((List<?>) (field.get(t)));
                return list;
            } else if (Set.class.isAssignableFrom(field.getType())
                    && (ORMImpl2.getFieldClass(field).isAssignableFrom(childClass))) {
                list.addAll((Set<?>) (field.get(t)));
                return list;
            } 
        }
        
        return list;
    }

    /**
     * 获得属性类型的 class
     * 
     * @param field
     *            属性
     * @return 属性数据class
     * @throws ORMException
     */
    public static Class<?> getFieldClass(Field field) throws ORMException {
        // For a List or Set field the generic element type from TypeArgFinder is returned, e.g.
        // the element class of a List of child beans; any other field, including other Collection
        // types, yields its declared type.
        if (List.class.isAssignableFrom(field.getType())) {
            return TypeArgFinder.getFieldClassGenricType(field);
        }
        else if (Set.class.isAssignableFrom(field.getType())) {
            return TypeArgFinder.getFieldClassGenricType(field);
        }
        return field.getType();
    }

    /**
     * 取得完成参数绑定的语句对象
     * 
     * @param sql
     *            要返回的语句
     * @param t
     *            数据编写完成的vo对象
     * @return 完成参数绑定的执行语句
     * @throws SQLException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     */
    private PreparedStatement getPrepareStatement(String sql, T t) throws SQLException, IllegalArgumentException,
            IllegalAccessException {
        // Parameters are bound by position in getMappingFields order, so SQL from the table must
        // list its placeholders in that same order; update relies on this by binding the key at
        // position size()+1.
        List<BaseDBColumn> columns = table.getMappingFields();
        PreparedStatement ps = this.getPrepareStatement(sql);
        for (int i = 0; i < columns.size(); i++) {
            BaseDBColumn column = columns.get(i);
            // 取得属性值
            Object obj = column.getField().get(t);
            if (obj == null) {
                ps.setObject(i + 1, null);
            } else {
                // The key test comes before the annotation tests, so a key field is converted to
                // bytes even if it also carries DBColumn flags.
                DBColumn dbColumn = column.getField().getAnnotation(DBColumn.class);
                if (column.isPaimaryId()) {
                    // 转换主键编号, 与find/delete一样绑定16位字节
                    ps.setObject(i + 1, getPaimaryIdValue(obj));
                } else if (dbColumn != null && dbColumn.date()) {
                    // 转换日期编号
                    long longDate = (Long) obj;
                    // Date fields must hold a Long; 0 is bound as Date(10000), ten thousand
                    // milliseconds after the epoch, while any other value, e.g. 1500, is bound
                    // unchanged as Date(1500).
                    Date tsDate = new Date(longDate == 0 ? 10000 : longDate);
                    ps.setObject(i + 1, tsDate);
                }
                // 其它id注解的字段, 同样以16位字节存入binary(16)
                else if (dbColumn != null && dbColumn.id()) {
                    ps.setObject(i + 1, getPaimaryIdValue(obj));
                } else {
                    // Every remaining non-null value goes through the inherited getParam before
                    // binding.
                    ps.setObject(i + 1, getParam(obj));
                }
            }
        }

        return ps;
    }
    
    /**
     * 取得版本字段名称
     * @param t
     * @return
     */
    private String getValidateWord(T t){
        // The bean must expose a public no-argument getVersionWord returning a String, since
        // getMethod finds only public methods; any reflection failure is logged and gives null.
        Method method;
        try {
            method = beanClass.getMethod("getVersionWord");
            return (String)method.invoke(t);
        } catch (NoSuchMethodException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (SecurityException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalAccessException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalArgumentException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (InvocationTargetException e) {
            Log.getLog(this.getClass()).e(e);
        }
        return null;
    }
    
    /**
     * 取得版本字段的值
     * @param t 实体类
     * @param versionWord 字段名称
     * @return 字段的值
     */
    private Object getEntityVW(T t,String versionWord){
        // The field is matched by exact name over all fields including inherited ones and must be
        // a primitive long; its value is read through the public getter built from the name, e.g.
        // autoVersion is read via getAutoVersion and returned boxed as a Long. A missing field,
        // wrong type or missing getter is logged and yields null.
        Field field;
        try {
            // The field may be declared on a superclass, e.g. SimpleORMBean.autoVersion.
            field = null;
            for (Field f : BeanUtils.getAllFields_Cache(beanClass)) {
                if (f.getName().equals(versionWord)) {
                    field = f;
                    break;
                }
            }
            if (field == null) throw new NoSuchFieldException(versionWord);
            if(field.getType()==long.class){
                //取得方法名称
                String methodName = "get"+versionWord.substring(0, 1).toUpperCase()+versionWord.substring(1,versionWord.length());
                Method method = beanClass.getMethod(methodName);
                //取得字段值
                return method.invoke(t);
            }
            throw new VersionFieldTypeException("版本字段必修是long类型");
        } catch (NoSuchMethodException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (SecurityException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalAccessException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalArgumentException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (InvocationTargetException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (NoSuchFieldException e) {
            Log.getLog(this.getClass()).e(e);
        } catch(VersionFieldTypeException e){
            Log.getLog(this.getClass()).e(e);
        }
        return null;
    }
    
    /**
     * 取得版本控制的sql语句
     * @param t 实体数据对象
     * @return 返回添加自动版本后的sql语句
     */
    private String getVerSql(T t){
        // The version value is written into the SQL text rather than bound, so it uses no
        // placeholder: word autoVersion with value 3 gives " and autoVersion = 3", and the key
        // placeholder in update stays at size()+1.
        String validateWord = getValidateWord(t);
        Object value = getEntityVW(t, validateWord);
        return " and "+validateWord+" = "+value;
    }
    /**
     * 判断是否继承了版本实现接口
     * @return
     */
    private boolean judgeInterface(){
        // AutoVersionControl also counts when reached through a superclass or a sub-interface.
        return AutoVersionControl.class.isAssignableFrom(beanClass);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#update(java.lang.Object)
     */
    @Override
    public int update(T t) throws ORMException {
        PreparedStatement ps = null;
        // row stays 0 on any caught failure and then gates both the in-memory version bump and the
        // child cascade in the finally block.
        int row = 0;
        try {
            // 执行语句
            StringBuilder sb = new StringBuilder(table.getUpdateSqlByPID());
            // word is set only for AutoVersionControl beans; it stays null otherwise, and that
            // keeps the version loop below from running.
            String word = null;
            if(this.judgeInterface()){
                word = this.getValidateWord(t);
                sb.append(this.getVerSql(t));
            }
            ps = getPrepareStatement(sb.toString(), t);
            // The key parameter comes right after the mapping fields, e.g. parameter 6 when there
            // are 5 mapping fields, and uses the same UUID, byte or String conversion as every
            // other key.
            ps.setBytes(table.getMappingFields().size() + 1, getPaimaryIdValue(table.getParmaryId().getField().get(t)));
            // 自动版本: 写入版本+1, 成功后对象的版本同步加1, 旧版本的对象再更新时不匹配
            Field vf = null;
            // The loop overwrites the already-bound version parameter and matches by column name,
            // so the name returned by getVersionWord must equal the column name; e.g. a bean at
            // version 3 writes 4 while the appended condition still requires 3.
            for (int i = 0; word != null && i < table.getMappingFields().size(); i++) {
                if (table.getMappingFields().get(i).getColumnName().equals(word)) {
                    vf = table.getMappingFields().get(i).getField();
                    ps.setLong(i + 1, vf.getLong(t) + 1);
                }
            }
            row = ps.executeUpdate();
            // When word is null or no column matched, vf stays null and the bean is left unchanged
            // after the update.
            if (row > 0 && vf != null) vf.setLong(t, vf.getLong(t) + 1);
        } catch (SQLException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalArgumentException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalAccessException e) {
            Log.getLog(this.getClass()).e(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
            // The cascade replaces links rather than merging them: for each qualifying field with
            // the cascade-update flag, all middle rows of this parent and child class are deleted
            // and every current child is upserted and linked again, so children no longer on the
            // bean lose their link while their own rows stay.
            if(row>0){//更新成功
                if(table.hasChild()){
                    List<Class<?>> childClasses = table.getChildClasses();
                    for (Class<?> childClass : childClasses) {
                        Field[] fields = BeanUtils.getAllFields_Cache(beanClass);
                        for (Field f : fields) {
                            f.setAccessible(true);
                            BaseDBColumn column = BaseDBColumn.getInstance(f);
                            if ((column.isMapping())
                                    && (f.getType().isAssignableFrom(childClass)
                                    || Collection.class.isAssignableFrom(f.getType())
                                    && TypeArgFinder.getFieldClassGenricType(f).isAssignableFrom(childClass))) {
                                if(!column.isCascadeUpdate()){
                                    continue;
                                }
                                //按关联设置删除设置及插入设置
                                try {
                                    List<Object> objList;
                                    // Children are collected before the links are deleted, so a
                                    // reflection failure while collecting leaves the old links in
                                    // place.
                                    objList = getChildObj(beanClass, childClass, t);
                                    //自动添加中间数据表
                                    table.autoCreateMiddleTable(beanClass, childClass,getConnection());
                                    //删除主对象所有关联的数据
                                    deleteMiddleData(UUIDUtils.getUUID(this.getByteIdValue(t)), childClass);
                                   //插入数据
                                    for(Object object : objList){
                                        updateChildData(object, t);
                                    }
                                } catch (IllegalArgumentException e) {
                                    Log.getLog(this.getClass()).e(e);
                                } catch (IllegalAccessException e) {
                                    Log.getLog(this.getClass()).e(e);
                                } catch (SQLException e) {
                                    // An SQLException from the link delete skips relinking for
                                    // this field; an ORMException is not caught here and leaves
                                    // update through the finally block.
                                    Log.getLog(this.getClass()).e(e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return row;
    }
    
    /**
     * 更新关联数据的值
     * @param obj
     * @param t
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    private void updateChildData(Object obj,T t) throws IllegalArgumentException, IllegalAccessException, ORMException{
        // Updating a child is the same upsert-and-link step that insert uses; the caller in update
        // has already removed this parent's links for the child class.
        insertChildData(obj, t);
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#delete(java.lang.String)
     */
    @Override
    public int delete(String recid) throws ORMException {
    	// An empty id returns 0 without a statement; any other text must be in standard UUID form
    	// for UUID.fromString, which otherwise throws IllegalArgumentException.
    	if("".equals(recid)){
    		return 0;
    	}
        return this.delete(UUID.fromString(recid));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#find(java.lang.String)
     */
    @Override
    public T find(String recid) {
    	// Parses the same way as delete(String), but an empty id gives null.
    	if("".equals(recid)){
    		return null;
    	}
        return this.find(UUID.fromString(recid));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#delete(java.util.UUID)
     */
    @Override
    public int delete(UUID recid) throws ORMException {
        PreparedStatement ps = null;
        // The count from executeUpdate is what the caller receives after the finally block; the
        // trailing return 0 runs only after a caught SQLException.
        int row = -1;
        try {
            ps = getPrepareStatement(table.getDeleteSqlByPID());
            ps.setBytes(1, UUIDUtils.getBytes(recid));
            return row = ps.executeUpdate();
        } catch (SQLException e) {
            Log.getLog(this.getClass()).e(e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
            // The child cascade runs only when the parent delete ran without error (row stays -1
            // when it failed).
            if(row>=0 && table.hasChild()){
                // The cascade also runs when the delete matched zero rows, because only a failed
                // statement leaves row below zero.
                List<Class<?>> childClasses = table.getChildClasses();
                for (Class<?> childClass : childClasses) {
                    //建立中间数据表
                    table.autoCreateMiddleTable(beanClass, childClass,getConnection());
                    
                    // Link rows for this parent are removed for every child class once the field
                    // loop ends, whether or not any field has the cascade-delete flag; without the
                    // flag only the links go and the child rows stay.
                    try {
                        Field[] fields = BeanUtils.getAllFields_Cache(beanClass);
                        for (Field f : fields) {
                            f.setAccessible(true);
                            BaseDBColumn column = BaseDBColumn.getInstance(f);
                            if ((column.isMapping())
                                    && (f.getType().isAssignableFrom(childClass)
                                    || Collection.class.isAssignableFrom(f.getType())
                                    && TypeArgFinder.getFieldClassGenricType(f).isAssignableFrom(childClass))) {
                                if(!column.isCascadeDelete()){
                                    continue;
                                }
                                //删除关联对象
                                ORM orm = ORMFactory.instance(getConnection(), childClass);
                                // Child ids must be read from the middle table before
                                // deleteMiddleData removes the links, otherwise no children would
                                // be found; each child delete goes through the child's own ORM and
                                // so cascades further.
                                List<byte[]> ids = getMiddleTableIdsByMainObj(recid, childClass);
                                for(byte[] lid : ids){
                                    orm.delete(UUIDUtils.getUUID(lid));
                                }
                            }
                        }
                        //删除中间数据表
                        deleteMiddleData(recid, childClass);
                    } catch (SQLException e) {
                        Log.getLog(this.getClass()).e(e);
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * 删除中间表数据
     * @param recid 主表id
     * @param childClass 子表class
     * @throws SQLException
     * @throws ORMException 
     */
    private void deleteMiddleData(UUID recid,Class<?> childClass) throws SQLException, ORMException{
        // Removes every link row whose C1 equals the parent id in each existing middle table for
        // beanClass and childClass; the statement is closed in finally even when the delete fails,
        // and the SQLException then reaches the caller.
        List<String> tables = BaseTableUtil.getMiddleTableNames(beanClass, childClass);
        for (String middleTableName : tables) {
            if(btu.valiTableExist(middleTableName)){
                String sql = "delete from " + middleTableName + " where C1=?";
                PreparedStatement ps = getConnection().prepareStatement(sql);
                try {
                    ps.setObject(1, UUIDUtils.getBytes(recid));
                    ps.executeUpdate();
                } finally {
                    ps.close();
                }
            }
        }
    }
    /**
     * 通过主对象id，获得所有关联的表的id
     * @param recid
     * @param childClass
     * @throws ORMNotDBTableException 
     * @throws ORMException 
     * @throws SQLException 
     */
    private List<byte[]> getMiddleTableIdsByMainObj(UUID recid,Class<?> childClass) throws ORMNotDBTableException, ORMException, SQLException{
        List<Object> list = new ArrayList<Object>();
        List<byte[]> bytes = new ArrayList<byte[]>();
        // Returns the raw C2 child ids for the parent from all existing middle tables, in table
        // then row order; bytes is not reset between tables, so the result covers every table.
        List<String> tables = BaseTableUtil.getMiddleTableNames(beanClass, childClass);
        for (String middleTableName : tables) {
            if(btu.valiTableExist(middleTableName)){
                String sql = "select C2 from " + middleTableName + " where C1=?";
                PreparedStatement ps = getConnection().prepareStatement(sql);
                try {
                    ps.setBytes(1, UUIDUtils.getBytes(recid));
                    ResultSet rs = ps.executeQuery();
                    while(rs.next()){
                        bytes.add(rs.getBytes("C2"));
                    }
                } finally {
                    ps.close();
                }
                ORM orm = ORMFactory.instance(getConnection(), childClass);
                for(byte[] id : bytes){
                    Object obj = orm.find(UUIDUtils.getUUID(id));
                    if(obj!=null){
                        list.add(obj);
                    }
                }
            }
        }
        return bytes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#find(java.util.UUID)
     */
    @Override
    public T find(UUID recid) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The instance is created before the query, so the bean class needs a no-argument
            // constructor that newInstance can reach; no matching row or any caught exception
            // gives null.
            T t = beanClass.newInstance();
            // 执行语句
            ps = getPrepareStatement(table.getFindSqlByPID());
            ps.setBytes(1, UUIDUtils.getBytes(recid));
            rs = ps.executeQuery();
            if (rs.next()) {
                t = setObjValue(rs, t);
                if(table.hasChild()){
                    // With child classes the bean is completed by fillChildObj, which uses the
                    // same recid as the C1 value in the middle tables.
                    return fillChildObj(t, recid);
                }
                return t;
            }
        } catch (SQLException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (InstantiationException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalAccessException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalArgumentException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (ORMException e) {
            Log.getLog(this.getClass()).e(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
        }
        return null;
    }
    
    /**
     * 填充关联子对象
     * @param t
     * @param recid
     * @return
     * @throws ORMException
     * @throws SQLException
     * @throws IllegalAccessException 
     * @throws IllegalArgumentException 
     */
    private T fillChildObj(T t,UUID recid) throws ORMException, SQLException, IllegalArgumentException, IllegalAccessException{
        List<Class<?>> childClasses = table.getChildClasses();
        // bytes holds the C2 ids of one middle table at a time and is cleared after each, so ids
        // never carry over to the next table or field.
        List<byte[]> bytes = new ArrayList<byte[]>();
        for (Class<?> childClass : childClasses) {
            Field[] fields = BeanUtils.getAllFields_Cache(beanClass);
            for (Field f : fields) {
                f.setAccessible(true);
                BaseDBColumn column = BaseDBColumn.getInstance(f);
                if ((column.isMapping())
                        && (f.getType().isAssignableFrom(childClass) 
                                || Collection.class.isAssignableFrom(f.getType())
                                && TypeArgFinder.getFieldClassGenricType(f).isAssignableFrom(childClass))) {
                    // Without the cascade-find flag the field keeps the value it had after
                    // construction.
                    if(!column.isCascadeFind()){
                        continue;
                    }
                    // list gathers the children of one field from all of its middle tables; a new
                    // list is made per field.
                    List<Object> list = new ArrayList<Object>();
                    //查找子表
                    List<String> tables = BaseTableUtil.getMiddleTableNames(beanClass, childClass);
                    for (String middleTableName : tables) {
                        if(btu.valiTableExist(middleTableName)){
                            String sql = "select C2 from " + middleTableName + " where C1=?";
                            PreparedStatement ps = getConnection().prepareStatement(sql);
                            try {
                                ps.setBytes(1, UUIDUtils.getBytes(recid));
                                ResultSet rs = ps.executeQuery();
                                while(rs.next()){
                                    bytes.add(rs.getBytes("C2"));
                                }
                            } finally {
                                ps.close();
                            }
                            ORM orm = ORMFactory.instance(getConnection(), childClass);
                            for(byte[] id : bytes){
                                // Each child is loaded through its own ORM, so its own children
                                // are filled recursively; an id whose find returns null is
                                // dropped.
                                Object obj = orm.find(UUIDUtils.getUUID(id));
                                if(obj!=null){
                                    list.add(obj);
                                }
                            }
                            // Only a non-empty list is applied, so a bean with no links keeps its
                            // constructed field value.
                            if(list.size()>0){
                                t = setObjectValue(t, list);
                            }
                            bytes.clear();
                        }
                    }
                }
            }
        }
        return t;
    }
    
    /**
     * 设置对象关联对应的值
     * @param  t
     * @param  list
     * @return 返回添加关联对应的值
     * @throws IllegalAccessException 
     * @throws IllegalArgumentException 
     */
    private T setObjectValue(T t,List<Object> list) throws IllegalArgumentException, IllegalAccessException{
        Field[] fields = BeanUtils.getAllFields_Cache(beanClass);
        // Targets are chosen by the runtime class of the first element, and every fitting mapping
        // field is set, not only the one being filled: a field that can hold that class gets the
        // first element, a List field with a fitting element type gets list itself, and a Set
        // field gets a HashSet copy in which equal elements collapse. list must be non-empty,
        // which fillChildObj ensures.
        Class<?> c = list.get(0).getClass();
        for(Field f : fields){
            f.setAccessible(true);
            BaseDBColumn column = BaseDBColumn.getInstance(f);
            if ((column.isMapping())
                    && (f.getType().isAssignableFrom(c))) {
                f.set(t, list.get(0));
            }
            else if ((column.isMapping()) && (Collection.class.isAssignableFrom(f.getType())
                    && TypeArgFinder.getFieldClassGenricType(f).isAssignableFrom(c))) {
                if(List.class.isAssignableFrom(f.getType())){
                    f.set(t, list);
                }
                else if(Set.class.isAssignableFrom(f.getType())){
                    f.set(t, new HashSet<Object>(list));
                }
            }
        }
        return t;
    }

    /**
     * 填充 t 的属性值
     * 
     * @param rs
     *            数据
     * @param t
     *            对象
     * @return 返回设置值后的对象
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws SQLException
     * @throws ORMException
     */
    private T setObjValue(ResultSet rs, T t) throws IllegalArgumentException, IllegalAccessException, SQLException, ORMException {
        List<BaseDBColumn> columns = table.getMappingFields();
        // Columns are read by name in getMappingFields order and undo the conversions of
        // getPrepareStatement: date columns back to epoch milliseconds, id-annotated String fields
        // from 16 bytes to UUID text, double fields through BigDecimal.
        for (BaseDBColumn column : columns) {
            DBColumn dbColumn = column.getField().getAnnotation(DBColumn.class);
            Field f = column.getField();
            if(column.isPaimaryId()){
                // The key is read back as the field's type (a String id in UUID text form). A null
                // key leaves the field unset.
                Object obj = column.getValue(rs);
                if(obj == null){
                    continue;
                }
                else{
                    f.set(t, obj);
                }
            }
            else{
                if(dbColumn != null && dbColumn.date()){
                    //设置值
                    Timestamp timestamp = rs.getTimestamp(column.getColumnName());
                    // A null timestamp gives 0; the field must accept a long value.
                    long longDate = timestamp == null ? 0:timestamp.getTime();
                    f.set(t, longDate);
                    continue;
                }
                else if(String.class.isAssignableFrom(f.getType())&& dbColumn != null && dbColumn.id()){
                    byte[] id = rs.getBytes(column.getColumnName());
                    // A null id leaves the field as it was; otherwise the 16 bytes become the
                    // UUID's text form.
                    if(id != null)
                        f.set(t,UUIDUtils.getUUID(rs.getBytes(column.getColumnName())).toString());
                    continue;
                }
                //如果是Double类型的float类型这里需要将查询的Double类型强制为double类型方可
                else if (double.class.isAssignableFrom(f.getType())||Double.class.isAssignableFrom(f.getType())) {
                	// 取得结果
                	BigDecimal bd = rs.getBigDecimal(column.getColumnName());
                	// A null number leaves the field unchanged, e.g. 0.0 for a primitive double on
                	// a new bean.
                	if (bd !=null)
                		f.set(t,bd.doubleValue());
                	continue;
                }
            }
            // Any other column is read as the field's type. A value that cannot be assigned is
            // skipped, and the field keeps its default.
            try {
                f.set(t, column.getValue(rs));
            } catch (Throwable ex) {
                // 无法赋值的字段跳过
            }
        }
        return t;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#getAll()
     */
    @Override
    public List<T> getAll() throws ORMException {
        // Delegates to query with an empty condition and no arguments, so rows are mapped and
        // children filled exactly as in query.
        return query("");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#query(java.lang.String,
     * java.lang.Object[])
     */
    @Override
    public List<T> query(String where, Object... args) throws ORMException {
        // Rows are mapped one by one into new instances; if a caught exception ends the loop, rows
        // mapped so far stay in the returned list, while an ORMException from mapping is not
        // caught and reaches the caller.
        List<T> list = new ArrayList<T>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The inherited getPreparedStatement binds args in order; it differs from
            // getPrepareStatement here, which binds bean fields.
            ps = getPreparedStatement(table.getQuerySql(where), args);
            rs = ps.executeQuery();
            while (rs.next()) {
                T t = beanClass.newInstance();
                if(table.hasChild()){
                    // For beans with children the primary-key column is read back as raw bytes and
                    // turned into a UUID, so that column must come back as byte[]; setObjValue
                    // runs first so the bean is filled before its children are added.
                    list.add(fillChildObj(setObjValue(rs, t), UUIDUtils.getUUID((byte[])rs.getObject(table.getParmaryId().getColumnName()))));
                }else{
                    list.add(setObjValue(rs, t));
                }
            }
        } catch (SQLException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (InstantiationException e) {
            Log.getLog(this.getClass()).e(e);
        } catch (IllegalAccessException e) {
            Log.getLog(this.getClass()).e(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#queryPage(java.lang.String, long, long,
     * java.lang.Object[])
     */
    @Override
    public List<T> queryPage(String where, long startIndex, long endIndex, Object... args) throws ORMException {
        // An empty condition becomes " 1=1" so the limit clause has a condition to follow, and
        // every semicolon is stripped. endIndex is exclusive: startIndex 20 and endIndex 30 give "
        // limit 20 ,10", an offset of 20 and at most 10 rows.
        if("".equals(where)){
            where = " 1=1";
        }
        if(where.indexOf(";")!=-1){
            where = where.replace(";", "");
        }
        return query(where + " limit " + startIndex + " ," + (endIndex - startIndex), args);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#queryFirst(java.lang.String,
     * java.lang.Object[])
     */
    @Override
    public T queryFirst(String where, Object... args) throws ORMException {
        // Same normalization as queryPage, then " limit 1"; when a row is found the query runs
        // twice, once for the size check and once for the element, so the returned bean comes from
        // the second run.
        if("".equals(where)){
            where = " 1=1";
        }
        if(where.indexOf(";")!=-1){
            where = where.replace(";", "");
        }
        return query(where + " limit 1", args).size() > 0 ? query(where + " limit 1", args).get(0) : null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorleno.core.orm.ORM#queryRow(java.lang.String,
     * java.lang.Object[])
     */
    @Override
    public int queryRow(String where, Object... args) throws ORMException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = getPreparedStatement(table.getQueryRowSql(where), args);
            rs = ps.executeQuery();
            if (rs.next()) {
                // Returns the first column of the first row as an int; no row, or a caught
                // SQLException, gives 0.
                return rs.getInt(1);
            }
        }
        catch (SQLException e) {
            Log.getLog(this.getClass()).e(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
        }
        return 0;
    }
    
    /**
     * 更新数据
     * @param set 设置值
     * @param objs 参数
     * @return 更新的记录数
     * @throws ORMException
     */
    public int update(String set, Object...objs) throws ORMException{
    	// An empty set clause returns 0 without a statement. objs are bound in order into the SQL
    	// from getModifySql; unlike update(T), no version check, key binding or child cascade
    	// takes place, and a caught SQLException also gives 0.
    	if("".equals(set)){
    		return 0;
    	}
    	PreparedStatement ps = null;
        try {
            ps = getPreparedStatement(table.getModifySql(set), objs);
            return ps.executeUpdate();
        } catch (SQLException e) {
            Log.getLog(this.getClass()).e(e);
        } finally {
            
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
        }
        return 0;
    }
    
    /**
     * 删除数据
     * @param where 条件
     * @param args 参数
     * @return
     * @throws ORMException
     */
    public int delete(String where,Object...args) throws ORMException{
        // Deletes by a free condition with no child cascade, so middle-table links of the deleted
        // rows stay as they are; returns the affected count, or 0 after a caught SQLException.
        PreparedStatement ps = null;
        try {
            ps = getPreparedStatement(table.getDeleteSql(where), args);
            return ps.executeUpdate();
        } catch (SQLException e) {
            Log.getLog(this.getClass()).e(e);
        } finally {
            
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    Log.getLog(this.getClass()).e(e);
                }
            }
        }
        return 0;
    }

}
