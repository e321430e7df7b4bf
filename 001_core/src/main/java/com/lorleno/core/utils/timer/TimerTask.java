package com.lorleno.core.utils.timer;

import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.BaseThreadPool;
import com.lorleno.core.utils.thread.IThreadPool;
import com.lorleno.core.utils.thread.WaitingQueueToBigException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 定时任务：execute 后等待 delay() 毫秒执行一次，period() 大于0时之后每间隔 period() 毫秒再执行
 * <p>
 * onCancelled 取消以后的执行
 * 
 * @param <Params>
 * @param <Result>
 */
public abstract class TimerTask<Params, Result> extends AsyncTask<Params, Result> {
	/**
	 * Pool that runs the tasks when they come due; FixedTimeTask shares it.
	 */
	static final IThreadPool btp = new BaseThreadPool(0, 100, 60000);
	/**
	 * One daemon thread that only counts the time down and hands due tasks to btp.
	 */
	private static final ScheduledExecutorService timer = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "TimerTask");
					t.setDaemon(true);
					return t;
				}
			});
	/**
	 * 记录最后一次执行的时间
	 */
	long lastRunTime = 0;
	/**
	 * 记录执行次数
	 */
	long runCount = 0;
	private ScheduledFuture<?> future;
	private boolean cancelled;

	/**
	 * @return 第一次执行前等待的毫秒数
	 */
	protected long delay() {
		return 0;
	}

	/**
	 * @return 重复执行的间隔毫秒数，小于等于0只执行一次；每次执行后重新读取
	 */
	protected long period() {
		return 0;
	}

	void executeNow() {
		try {
			btp.putTask(this);
		} catch (WaitingQueueToBigException e) {
			e.printStackTrace();
		}
	}

	@Override
	public TimerTask<Params, Result> execute(Params... params) {
		setParams(params);
		return execute();
	}

	public synchronized TimerTask<Params, Result> execute() {
		cancelled = false;
		schedule(delay());
		return this;
	}

	private synchronized void schedule(long time) {
		if (cancelled) {
			return;
		}
		future = timer.schedule(new Runnable() {
			public void run() {
				try {
					lastRunTime = System.currentTimeMillis();
					runCount += 1;
					executeNow();
				} finally {
					long period = period();
					if (period > 0) {
						schedule(period);
					}
				}
			}
		}, time, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onCancelled() {
		synchronized (this) {
			cancelled = true;
			if (null != future) {
				future.cancel(false);
			}
		}
		btp.removeTask(this);
		super.onCancelled();
	}

}
