/*
 * Checks AsyncTask's call order and BaseThreadPool's waiting-queue cap and shutdown. The first
 * test runs two tasks, records which thread ran each hook in a shared array, and waits on a latch
 * counted down by onPostExecute and by onException. The second keeps the pool's only worker busy
 * behind a latch so that further tasks must wait, then caps the queue. The third starts the pool
 * as a thread and stops it by interrupt.
 */
package com.lorleno.core.utils.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncTaskTest {

	@Test
	public void preOnCallerThenBackgroundThenPostOrException() throws Exception {
		final Thread caller = Thread.currentThread();
		// Slots: 0 is the thread of onPreExecute, 1 the thread of doInBackground, 2 the result,
		// and 3 the exception.
		final Object[] seen = new Object[4];
		final CountDownLatch done = new CountDownLatch(2);
		new AsyncTask<Integer, Integer>() {
			protected void onPreExecute() {
				seen[0] = Thread.currentThread();
			}

			protected Integer doInBackground(Integer... params) {
				seen[1] = Thread.currentThread();
				return params[0] * 2;
			}

			protected void onPostExecute(Integer result) {
				seen[2] = result;
				done.countDown();
			}
		}.execute(21);
		new AsyncTask<Void, Void>() {
			protected Void doInBackground(Void... params) {
				throw new IllegalStateException("坏了");
			}

			protected void onException(Throwable e) {
				seen[3] = e;
				done.countDown();
			}
		}.execute();

		// The latch only shows that both callbacks ran. The thread checks show onPreExecute ran on
		// the caller's thread and doInBackground elsewhere, and 21 doubled gives 42.
		assertTrue(done.await(3, TimeUnit.SECONDS));
		assertSame(caller, seen[0]);
		assertNotSame(caller, seen[1]);
		assertEquals(42, seen[2]);
		assertEquals("坏了", ((Throwable) seen[3]).getMessage());
	}

	@Test
	public void waitingQueueCapRejects() throws Exception {
		BaseThreadPool pool = new BaseThreadPool(0, 1, 200);
		final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		pool.putTask(new AsyncTask<Void, Void>() {
			protected Void doInBackground(Void... params) throws Throwable {
				started.countDown();
				release.await();
				return null;
			}
		});
		// Waits until the first task is running, so the pool's worker is occupied and later tasks
		// have to wait.
		assertTrue(started.await(3, TimeUnit.SECONDS));
		pool.setMaxWaitingQueue(1);
		AsyncTask<Void, Void> waiting = new AsyncTask<Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
		pool.putTask(waiting);
		try {
			// The same task object is put a second time; with one task already waiting, this
			// exceeds the cap of 1 and must be refused.
			pool.putTask(waiting);
			fail("a second waiting task passed a cap of 1");
		} catch (WaitingQueueToBigException expected) {
		} finally {
			// Released in finally so the blocked worker can finish even when an assertion fails.
			release.countDown();
		}
		assertEquals(1, pool.getThreadCount());
	}

	@Test
	public void interruptStopsAStartedPool() throws Exception {
		BaseThreadPool pool = new BaseThreadPool(0, 1, 200);
		pool.setDaemon(true);
		pool.start();
		Thread.sleep(100);
		pool.interrupt();
		// The join is bounded at 2 s, so the test fails rather than hangs if interrupt does not
		// end the pool thread.
		pool.join(2000);
		assertFalse(pool.isAlive());
	}
}
