/*
 * Checked exception with no message, thrown by BaseThreadPool.putTask when the waiting list has
 * reached its limit.
 */
package com.lorleno.core.utils.thread;

/**
 * 
 * <p>
 * 1、等待队列太大异常类
 * 
 */
public class WaitingQueueToBigException extends Exception {
	private static final long serialVersionUID = -3570354468952466676L;
}
