/*
 * Runs a task on wall-clock rules. execute registers it with the shared FixedTimeTimer, whose scan
 * calls canRun and, on a match, executeNow to hand the task to the pool btp. The timer then sets
 * lastRunTime and runCount, so a task fires at most once per minute.
 */
package com.lorleno.core.utils.timer;

import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.IThreadPool;
import com.lorleno.core.utils.thread.WaitingQueueToBigException;

import java.util.HashMap;
import java.util.Map;

/**
 * 按照固定时间执行的定时任务
 * 
 * @param <Params>
 * @param <Result>
 * 
 */
public abstract class FixedTimeTask<Params, Result> extends AsyncTask<Params, Result> {
	/**
	 * 每种计算时间的工具都只需要实例化一个，此处做缓存
	 */
	private static final Map<String, IFixedTimeUtil> TimeUtilMap = new HashMap<String, IFixedTimeUtil>();
	static final IThreadPool btp = TimerTask.btp;
	/**
	 * 记录最后一次执行的时间
	 */
	long lastRunTime = 0;
	/**
	 * 记录执行次数
	 */
	long runCount = 0;
	private String[] handlerTimes;

	/**
	 * 触发时间规则，每条规则由空格分隔的五段组成，依次为 分，时，日，月，周，任一条满足即执行
	 * 
	 * 每段可写为：* 表示任意；"3" 表示具体值；"3,7,9" 表示多个值；"3-8" 表示区间；"10-18/3" 表示区间内每间隔3
	 * 
	 * 例如：每天 12 15 18 点的第 0 分执行 "0 12,15,18 * * *"
	 * 
	 * 周的取值中 0 为周日，1 为周一，以此类推
	 * 
	 * @return
	 */
	protected abstract String[] handlerTimes();

	/**
	 * 任务编号
	 * 
	 * @return
	 */
	protected long id() {
		return hashCode();
	}

	/**
	 * Stores the current params again and queues the task. When the pool's waiting queue is too
	 * big, the exception is printed and this run is dropped.
	 */
	void executeNow() {
		setParams(getParams());
		try {
			btp.putTask(this);
		} catch (WaitingQueueToBigException e) {
			e.printStackTrace();
		}
	}

	@Override
	public FixedTimeTask<Params, Result> execute(Params... params) {
		setParams(params);
		return execute();
	}

	public FixedTimeTask<Params, Result> execute() {
		FixedTimeTimer.instance().add(this);
		return this;
	}

	@Override
	protected void onCancelled() {
		FixedTimeTimer.instance().remove(this);
		super.onCancelled();
	}

	/**
	 * 判断给定时间是否满足任一触发规则
	 * 
	 * @param thisTime
	 * @return
	 */
	synchronized boolean canRun(long thisTime) {
		// The rules are fetched once and kept. A null answer is asked for again on each check and
		// means the task never runs.
		if (null == handlerTimes) {
			handlerTimes = handlerTimes();
		}
		if (null == handlerTimes) {
			return false;
		}
		for (String t : handlerTimes) {
			IFixedTimeUtil util;
			// Each rule string is compiled once into a FixedTimeUtil2 that every task with the
			// same rule shares. Any one matching rule is enough.
			synchronized (TimeUtilMap) {
				util = TimeUtilMap.get(t);
				if (null == util) {
					util = new FixedTimeUtil2(t);
					TimeUtilMap.put(t, util);
				}
			}
			if (util.isOk(thisTime)) {
				return true;
			}
		}
		return false;
	}

}
