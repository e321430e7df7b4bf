/*
 * Subclass of ORMException with only the implicit no-argument constructor, so it has no message.
 */
package com.lorleno.core.orm.exception;

/**
 * 当前操作类非数据库表映射Bean类。
 */
public class ORMNotDBTableException extends ORMException {

	private static final long serialVersionUID = 5361716623219474907L;

}
