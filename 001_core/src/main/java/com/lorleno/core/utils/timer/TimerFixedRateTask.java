package com.lorleno.core.utils.timer;

/**
 * 每间隔period进行一次的定时任务
 * 
 * @param <Params>
 * @param <Result>
 * 
 */
public abstract class TimerFixedRateTask<Params, Result> extends TimerTask<Params, Result> {
	@Override
	public TimerFixedRateTask<Params, Result> execute(Params... params) {
		setParams(params);
		return execute();
	}

	@Override
	public TimerFixedRateTask<Params, Result> execute() {
		// Registers with the shared FixedRateTimer; the first run comes one period after the
		// timer first sees the task.
		FixedRateTimer.instance().add(this);
		return this;
	}

	@Override
	protected void onCancelled() {
		FixedRateTimer.instance().remove(this);
		super.onCancelled();
	}
}
