/*
 * Transaction contract: commit, roll back or close, each possibly throwing.
 */
package com.lorleno.core.server.service;

public interface ITransaction {

	public void commit() throws Exception;

	public void rollback() throws Exception;

	public void close() throws Exception;

}
