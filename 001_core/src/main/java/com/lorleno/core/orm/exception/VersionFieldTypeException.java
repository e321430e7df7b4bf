/*
 * Checked, so callers must catch or declare it. Its constructors take nothing, a cause, a message,
 * or both, and hand them to Exception.
 */
package com.lorleno.core.orm.exception;

public class VersionFieldTypeException extends Exception {

    private static final long serialVersionUID = 1822574049466872266L;

    public VersionFieldTypeException() {
        super();
    }

    public VersionFieldTypeException(Throwable e) {
        super(e);
    }

    public VersionFieldTypeException(String msg) {
        super(msg);
    }

    public VersionFieldTypeException(String msg, Throwable e) {
        super(msg, e);
    }
}
