/*
 * Thread pool that keeps AsyncTask objects in a shared list and grows its worker threads on
 * demand. putTask rejects work once the list reaches maxTaskCount, runs onPreExecute on the
 * caller's thread, queues the task, wakes one worker and adds a worker while tasks outnumber
 * threads, up to maxThreadCount. Each worker takes tasks from the front of the list, runs
 * doInBackground and then onPostExecute or onException, and leaves the pool after two idle waits
 * in a row. The tasks monitor guards both the queue and, apart from the constructor, every change
 * to the threads list.
 */
package com.lorleno.core.utils.thread;

import com.lorleno.core.utils.jmx.base.ThreadPoolManagerMBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseThreadPool extends Thread implements IThreadPool {
	private final int maxThreadCount;
	private final long maxFreeTime;
	/**
	 * Starts at IThreadPool.DefaultWaitCount and is changed by setMaxWaitingQueue.
	 */
	private int maxTaskCount = DefaultWaitCount;
	private final List<AsyncTask<?, ?>> tasks = Collections
			.synchronizedList(new ArrayList<AsyncTask<?, ?>>());
	/**
	 * A plain list: besides the constructor, it is changed only while the tasks monitor is held.
	 */
	private final List<BaseThread> threads = new ArrayList<BaseThread>();
	private final Object lock = new Object();

	private String groupName;

	public BaseThreadPool(int maxThreadCount, long maxFreeTime) {
		// Starts with a tenth of the maximum, rounded down: 25 gives 2 threads and 9 gives none.
		this(maxThreadCount / 10, maxThreadCount, maxFreeTime);
	}

	public BaseThreadPool(int initThreadCount, int maxThreadCount,
			long maxFreeTime) {
		this.maxFreeTime = maxFreeTime;
		this.maxThreadCount = maxThreadCount;
		for (int i = 0; i < initThreadCount; i++)
			createThread(maxFreeTime);
		// Registers this pool with ThreadPoolManagerMBean under a name built from its hash code.
		ThreadPoolManagerMBean.addManager(this, "BaseThreadPool-" + hashCode());
	}

	private void createThread(long maxFreeTime) {
		// At maxThreadCount this does nothing, and the queued task waits for a busy worker.
		if (getThreadCount() < maxThreadCount) {
			BaseThread t = new BaseThread(maxFreeTime);
			if (null != groupName) {
				// Threads get names only when groupName was set before they were created.
				t.setName(groupName + "-" + getThreadNameIndex());
			}
			this.threads.add(t);
			t.start();
		}
	}

	private int nameIndex = 0;

	/**
	 * Synchronized on the pool so that concurrent creations never share an index.
	 */
	private synchronized int getThreadNameIndex() {
		return nameIndex++;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	class BaseThread extends Thread {
		private long waitTime;
		private boolean busy = false;
		private boolean run = true;

		public BaseThread(long waitTime) {
			this.waitTime = waitTime;
		}

		public void interrupt() {
			super.interrupt();
		};

		public void run() {
			try {
				boolean firstIdleWait = true;
				// Stops once run is cleared or the interrupt flag is found set, which also clears
				// it.
				while (run & !interrupted()) {
					AsyncTask<Object, Object> task;
					synchronized (tasks) {
						if (tasks.size() == 0) {
							try {
								// Also wakes early on notify, but another worker may take the task
								// first, so the list can still be empty.
								tasks.wait(waitTime);
							} catch (InterruptedException e) {
							}
						}
						// Removing and checking happen under one lock, so each task goes to
						// exactly one worker.
						if (tasks.size() > 0) {
							firstIdleWait = true;
							task = (AsyncTask<Object, Object>) tasks.remove(0);
						} else {
							// stop only after a second idle wait in a row
							if (firstIdleWait) {
								firstIdleWait = false;
								continue;
							}
							setRun(false);
							// Removed under the tasks lock, so autoThread sees the lower count and
							// can create a replacement.
							threads.remove(this);
							interrupt();
							return;
						}
					}
					if (null == task)
						continue;
					try {
						this.busy = true;
						// Status moves from RUNNING to FINISHED whether the task returns or
						// throws.
						task.status = AsyncTask.Status.RUNNING;
						task.setResult(task.doInBackground(task.getParams()));
						task.onPostExecute(task.getResult());
					} catch (Throwable e) {
						task.onException(e);
					} finally {
						task.status = AsyncTask.Status.FINISHED;
						task = null;
						this.busy = false;
					}
				}
			} catch (Throwable e) {
				// Any throwable that escapes the loop restarts it on this same thread.
				run();
			}
		}

		public boolean isBusy() {
			return busy;
		}

		public void setRun(boolean run) {
			this.run = run;
		}
	}

	public synchronized void start() {
		super.start();
	};

	public void interrupt() {
		super.interrupt();
	};

	public boolean isInterrupted() {
		return super.isInterrupted();
	};

	public void run() {
		// Keeps the pool thread alive until interrupted; nothing in this class notifies lock, so
		// each wait ends by timeout or interrupt.
		while (!super.isInterrupted()) {
			synchronized (lock) {
				try {
					lock.wait(100000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The exception clears the flag; set it again so the loop ends.
					interrupt();
				}
			}
		}
	}

	public IThreadPool putTask(AsyncTask<?, ?> task)
			throws WaitingQueueToBigException {
		// The check happens before the lock is taken, so concurrent callers can push the count
		// slightly past maxTaskCount.
		if (getTaskCount() >= maxTaskCount)
			throw new WaitingQueueToBigException();
		task.onPreExecute();
		synchronized (tasks) {
			tasks.add(task);
			// Wakes one idle worker; autoThread then adds a thread if 3 tasks are waiting on 2
			// threads, for example.
			tasks.notify();
			autoThread();
		}
		return this;
	}

	private void autoThread() {
		if (getTaskCount() > getThreadCount()) {
			createThread(maxFreeTime);
		}
	}

	public int getTaskCount() {
		return tasks.size();
	}

	public int getThreadCount() {
		return threads.size();
	}

	public void setMaxWaitingQueue(int maxWaitingCount) {
		this.maxTaskCount = maxWaitingCount;
	}

	boolean remove(AsyncTask<?, ?> task) {
		return tasks.remove(task);
	}

	public boolean removeTask(AsyncTask<?, ?> task) {
		return remove(task);
	}

}
