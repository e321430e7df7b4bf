/*
 * Receives an asynchronous outcome: a result, a failure, or a cancellation.
 */
package com.lorleno.core;

public interface IFutureCallback<T> {

	void completed(T result);

	void failed(Throwable exception);

	void cancelled();
}
