package com.lorleno.core.utils.thread;

/**
 * 异步任务，由线程池执行
 * <p>
 * 线程池先在调用线程上调用 onPreExecute，然后在工作线程上调用 doInBackground，其结果保存后交给
 * onPostExecute；任何异常交给 onException。
 * 
 * @param <Params>
 * @param <Result>
 */
public abstract class AsyncTask<Params, Result> {

	public enum Status {
		RUNNING, FINISHED
	}

	/**
	 * Pool used by execute. No threads are made until tasks arrive.
	 */
	private static final IThreadPool pool = new BaseThreadPool(0, 100, 60000);

	/**
	 * Set by the pool while it runs the task.
	 */
	volatile Status status;
	private Params[] params;
	private Result result;

	protected abstract Result doInBackground(Params... params) throws Throwable;

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onException(Throwable e) {
		e.printStackTrace();
	}

	protected void onCancelled() {
	}

	/**
	 * 将任务放入默认线程池执行
	 * 
	 * @param params
	 * @return
	 */
	public AsyncTask<Params, Result> execute(Params... params) {
		setParams(params);
		try {
			pool.putTask(this);
		} catch (WaitingQueueToBigException e) {
			e.printStackTrace();
		}
		return this;
	}

	public Params[] getParams() {
		return params;
	}

	public void setParams(Params... params) {
		this.params = params;
	}

	public Result getResult() {
		return result;
	}

	protected void setResult(Result result) {
		this.result = result;
	}

}
