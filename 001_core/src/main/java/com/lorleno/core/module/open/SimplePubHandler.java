/*
 * Default request handler. It fetches the service, lazily creating a BasePubService whose invoke
 * returns null. When the service reports an async thread count above zero, the request is put into
 * servlet async mode and queued as an AsyncHandler on a shared pool; otherwise doRequest runs on
 * the calling thread. In both cases the result is written as JSON by PubUtils.returnResp. The
 * service and the pool are static, and the pool's thread count is fixed by the first async
 * request.
 */
package com.lorleno.core.module.open;

import com.lorleno.core.module.open.exception.PubDataStyleError;
import com.lorleno.core.module.open.impl.BasePubService;
import com.lorleno.core.module.open.impl.IPubService;
import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.IThreadPool;
import com.lorleno.core.utils.thread.BaseThreadPool;
import com.lorleno.core.utils.thread.WaitingQueueToBigException;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class SimplePubHandler implements IPubHandler {

	/**
	 * Shared by all handler instances; set through setPubService or filled lazily by
	 * getPubService.
	 */
	public static IPubService PubService;
	public static final Object PubServiceLock = new Object();
	/**
	 * Created once, sized by the thread count the service reported at that moment.
	 */
	public static IThreadPool pool;
	public static final Object AsyncPoolLock = new Object();
	/**
	 * 300000 ms, five minutes, passed to BaseThreadPool along with the thread count.
	 */
	private static long AsyncThreadMaxFreeTime = 300000L;

	@Override
	public void handler(String method, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		IPubService service = getPubService();
		// With no service, nothing is written to the response.
		if (null != service) {
			int asyncHandlerThreadCount = service.getAsyncHandlerThreadCount();
			if (asyncHandlerThreadCount > 0) {
				// The check outside the lock skips synchronizing once the pool exists; the check
				// inside stops two threads from each building one.
				if (null == pool) {
					synchronized (AsyncPoolLock) {
						if (null == pool) {
							pool = new BaseThreadPool(asyncHandlerThreadCount, AsyncThreadMaxFreeTime);
							pool.start();
						}
					}
				}
				try {
					// Async mode is started before queueing so the response stays open after this
					// method returns; the task completes it.
					final AsyncContext asyncContext = req.startAsync();
					pool.putTask(new AsyncHandler(req, resp, method, service, asyncContext));
				} catch (WaitingQueueToBigException e) {
					// A full queue is only printed, and nothing is written to the response here.
					e.printStackTrace();
				}
			} else {
				handler(req, resp, method, service);
			}
		}
	}

	/**
	 * Inner class, so it reaches the outer handler's private method for the request.
	 */
	class AsyncHandler extends AsyncTask<Object, Void> {

		private final HttpServletRequest req;
		private final HttpServletResponse resp;
		private final String method;
		private final IPubService service;
		private final AsyncContext asyncContext;

		public AsyncHandler(HttpServletRequest req, HttpServletResponse resp, String method, IPubService service, AsyncContext asyncContext) {
			this.req = req;
			this.resp = resp;
			this.method = method;
			this.service = service;
			this.asyncContext = asyncContext;

		}

		@Override
		protected Void doInBackground(Object... params) throws Throwable {
			try {
				SimplePubHandler.this.handler(req, resp, method, service);
			} catch (PubDataStyleError e) {
				PubServlet.returnDataStyleError(resp);
			} finally {
				// Completing in finally closes the async request even when the service throws.
				asyncContext.complete();
			}
			return null;
		}

		@Override
		public AsyncTask<Object, Void> execute(Object... params) {
			try {
				// Running through execute queues this same task on the shared pool.
				pool.putTask(this);
			} catch (WaitingQueueToBigException e) {
				e.printStackTrace();
			}
			return this;
		}

	}

	private void handler(HttpServletRequest req, HttpServletResponse resp, String method, IPubService service) throws IOException {
		Object result = service.doRequest(method, req, resp);
		// A null result from the service is written as an empty DefaultResult.
		PubUtils.returnResp(resp, result);
	}

	protected IPubService getPubService() {
		if (null == PubService) {
			synchronized (PubServiceLock) {
				if (null == PubService) {
					// Fallback service whose invoke returns null for every method.
					PubService = new BasePubService() {

						@Override
						protected Object invoke(String requestMethodName, BufferedReader reqBuffer, String accessToken, HttpServletRequest req, HttpServletResponse resp)
								throws IOException {
							return null;
						}
					};
				}
			}
		}
		return PubService;
	}

	final static IPubService setPubService(IPubService pubService) {
		// The previous service is read before the lock and returned to the caller.
		IPubService old = PubService;
		synchronized (PubServiceLock) {
			PubService = pubService;
		}
		return old;
	}
}
