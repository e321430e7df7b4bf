/*
 * Contract for a closable transaction that owns a JDBC Connection and can have further
 * transactions attached through addCase.
 */
package com.lorleno.core.transaction;

import java.sql.Connection;

public interface ITransaction {
	public void commit() throws Exception;

	public void rollback() throws Exception;

	public void close() throws Exception;

	public void addCase(ITransaction transaction)
			throws TransactionException;

	public Connection getConnection() throws TransactionException;
}
