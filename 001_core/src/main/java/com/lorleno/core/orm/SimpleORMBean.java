/*
 * Base bean that gives each table row a string recid as its primary key, a creation timestamp in
 * milliseconds and an autoVersion counter, and names that counter through AutoVersionControl. It
 * is Serializable, and User builds on it.
 */
package com.lorleno.core.orm;

import com.lorleno.core.page.PageColumn;

import java.io.Serializable;
import java.util.UUID;

public class SimpleORMBean implements AutoVersionControl, Serializable {

    @DBColumn(mapping = false)
    private static final long serialVersionUID = -7511967894738463820L;

    /**
     * Null until one of the setRecid methods runs.
     */
    @DBColumn(primaryId = true)
    @PageColumn(title
            = "记录唯一标识", sortNum = 1001, width = 200)
    private String           recid;

    @PageColumn(title
            = "记录生成时间", formatter = "formatDateTime", sortable = true, sortNum = 1000)
    @DBColumn(date = true)
    private long             createDate;

    /**
     * Has a getter but no setter here.
     */
    private long             autoVersion;

    /**
     * Stamps createDate with the current time on construction.
     */
    public SimpleORMBean() {
        setCreateDate();
    }

    @Override
    public String getVersionWord() {
        // Must equal the name of the autoVersion field.
        return "autoVersion";
    }

    public String getRecid() {
        return recid;
    }

    public void setRecid(String recid) {
        this.recid = recid;
    }

    /**
     * 使用随机UUID字符串作为recid
     */
    public void setRecid() {
        recid = UUID.randomUUID().toString();
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setCreateDate() {
        this.createDate = System.currentTimeMillis();
    }

    public long getAutoVersion() {
        return autoVersion;
    }

}
