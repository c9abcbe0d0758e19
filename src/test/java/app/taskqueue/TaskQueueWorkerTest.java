/*
 * Runs TaskQueueWorker passes against a real store and manager and an ExecutorPool whose per-queue
 * executors have maxThreads fixed threads and can be made to throw OutOfMemoryError on submit. The
 * tests cover how many jobs one pass runs, when an empty queue is removed, a queue whose executor
 * is already lent, and the out-of-memory path. runInterrupted runs the worker on its own thread
 * and interrupts it at once, because in those cases the worker waits.
 */
package app.taskqueue;

import static app.taskqueue.TaskQueueManagerTest.queue;
import static app.taskqueue.TaskQueueManagerTest.returnJobs;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskQueueWorkerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One core thread and up to eight; the out-of-memory test expects the maximum to drop from
	 * eight to six.
	 */
	private ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private TaskStore store;
	private TaskQueueManager manager;
	private ExecutorPool<ThreadPoolExecutor> executorPool;
	/**
	 * Every executor the factory makes reads this field on each submit, so turning it on also
	 * affects executors that already exist.
	 */
	private boolean outOfMemory = false;

	@Before
	public void setUp() throws Exception {
		store = new TaskStore(new TaskRepository(folder.newFile(), false), 5, 10);
		manager = store.getManager("mail");
		executorPool = new ExecutorPool<ThreadPoolExecutor>(pool, new Function<QueueTask, ThreadPoolExecutor>() {
			@Override
			public ThreadPoolExecutor apply(QueueTask task) {
				return new ThreadPoolExecutor(task.getMaxThreads(), task.getMaxThreads(), 0, TimeUnit.SECONDS,
						new LinkedBlockingQueue<Runnable>()) {
					@Override
					public Future<?> submit(Runnable job) {
						if (outOfMemory)
							throw new OutOfMemoryError("test");
						return super.submit(job);
					}
				};
			}
		});
	}

	@After
	public void tearDown() {
		// Shuts down each executor that is not lent, then the shared pool.
		executorPool.trimPool();
		pool.shutdown();
	}

	private void runInterrupted(QueueTask task) throws InterruptedException {
		Thread worker = new Thread(new TaskQueueWorker(store, executorPool, task));
		worker.start();
		// 2분 대기를 끊는다.
		worker.interrupt();
		worker.join(10000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void passRunsUpToBatchSizeJobs() throws Exception {
		QueueTask task = new QueueTask("mail", "q", false, false, 2, 2);
		// An epoch time makes it visible afterwards that the pass moved lastRunTime forward.
		task.setLastRunTime(new Date(0));
		returnJobs(manager, task, 3);
		TaskQueueManagerTest.NumberJob.ran.clear();

		// Batch size 2 with 3 jobs: one pass runs two of them and leaves one.
		new TaskQueueWorker(store, executorPool, task).run();
		assertEquals(2, TaskQueueManagerTest.NumberJob.ran.size());
		assertEquals(1, manager.getTaskCount(task));
		assertTrue(task.getLastRunTime().after(new Date(0)));
		// Shutting the queue's executor down and handing it back leaves the next pass unable to
		// submit, and the test expects the leftover job to stay in memory.
		ThreadPoolExecutor executor = executorPool.getExecutor(task);
		executor.shutdown();
		executorPool.releaseExecutor(task, executor);
		new TaskQueueWorker(store, executorPool, task).run();
		assertEquals(1, manager.getTaskCount(task));
	}

	@Test
	public void idlePassRemovesOnlyAnAddedQueue() throws Exception {
		QueueTask added = queue("added");
		QueueTask notAdded = queue("not-added");
		notAdded.setLastRunTime(new Date(0));
		TaskStoreRegistry.forStore(store).save(added);
		TaskStoreRegistry.forStore(store).save(notAdded);
		store.addTask("mail", "added");

		// Neither queue has jobs. The test expects the added queue's task to be removed even
		// though it just ran, and the other queue to be kept despite an epoch time past the ten
		// idle minutes, with its time refreshed.
		new TaskQueueWorker(store, executorPool, added).run();
		new TaskQueueWorker(store, executorPool, notAdded).run();
		assertNull(store.findTask("added"));
		assertSame(notAdded, store.findTask("not-added"));
		assertTrue(notAdded.getLastRunTime().after(new Date(0)));
	}

	@Test
	public void lentExecutorTakesNoJob() throws Exception {
		QueueTask task = queue("q");
		returnJobs(manager, task, 1);
		// The executor stays lent, so the worker cannot take it and the job must stay in the
		// bucket.
		executorPool.getExecutor(task);

		runInterrupted(task);
		assertEquals(1, manager.getTaskCount(task));
	}

	@Test
	public void outOfMemoryShrinksThePoolTrimsAndReturnsTheJob() throws Exception {
		// Every submit now throws OutOfMemoryError.
		outOfMemory = true;
		QueueTask other = queue("other");
		// This executor is created and handed back, so trimPool is free to shut it down; the test
		// checks that it did.
		ThreadPoolExecutor idle = executorPool.getExecutor(other);
		executorPool.releaseExecutor(other, idle);
		QueueTask task = queue("q");
		returnJobs(manager, task, 1);

		runInterrupted(task);
		assertEquals(6, pool.getMaximumPoolSize());
		assertTrue(idle.isShutdown());
		assertEquals(1, manager.getTaskCount(task));
		// maxThreads 6 matches the reduced pool maximum. The job still stays in memory, and the
		// final getExecutor succeeds only if the pass released the executor.
		QueueTask whole = new QueueTask("mail", "whole", false, false, 10, 6);
		returnJobs(manager, whole, 1);
		new TaskQueueWorker(store, executorPool, whole).run();
		assertEquals(1, manager.getTaskCount(whole));
		executorPool.getExecutor(whole);
	}
}
