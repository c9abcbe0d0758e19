/*
 * Fills one queue with PrintJobs, then repeatedly adds the queue's key and runs one
 * TaskQueueWorker on the shared pool, waiting for each pass, until the store no longer has the
 * queue's task. After each pass it prints how many jobs ran, how many are in memory and whether
 * the repository still holds more. It then calls shutdown, trimPool and pool.shutdown in that
 * order.
 */
package app.taskqueue.example;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import app.taskqueue.ExecutorPool;
import app.taskqueue.QueueTask;
import app.taskqueue.TaskJob;
import app.taskqueue.TaskQueueManager;
import app.taskqueue.TaskQueueWorker;
import app.taskqueue.TaskRepository;
import app.taskqueue.TaskStore;

/**
 * A caller's part: jobs into one queue, worker passes until the queue is removed, then shutdown.
 */
public class TaskQueueExample {
	/**
	 * Static and atomic because the jobs run on executor threads.
	 */
	private static final AtomicInteger ranCount = new AtomicInteger();

	static class PrintJob implements TaskJob {
		private static final long serialVersionUID = 1L;
		private int number;

		PrintJob(int number) {
			this.number = number;
		}

		@Override
		public void run() {
			System.out.println("job " + number + " on " + Thread.currentThread().getName());
			ranCount.incrementAndGet();
		}
	}

	public static void main(String[] args) throws Exception {
		// Optional arguments are the repository file, the job count and the batch size; the
		// defaults are a new temporary file, 15 and 10.
		File file = args.length > 0 ? new File(args[0]) : File.createTempFile("taskqueue", ".jobs");
		int jobCount = args.length > 1 ? Integer.parseInt(args[1]) : 15;
		int batchSize = args.length > 2 ? Integer.parseInt(args[2]) : 10;

		TaskRepository repository = new TaskRepository(file, false);
		TaskStore store = new TaskStore(repository, 5, 10);
		ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		ExecutorPool<ThreadPoolExecutor> executorPool = new ExecutorPool<ThreadPoolExecutor>(pool,
				new Function<QueueTask, ThreadPoolExecutor>() {
					@Override
					public ThreadPoolExecutor apply(QueueTask task) {
						return new ThreadPoolExecutor(task.getMaxThreads(), task.getMaxThreads(), 0, TimeUnit.SECONDS,
								new LinkedBlockingQueue<Runnable>());
					}
				});

		QueueTask task = new QueueTask("example", "example-queue", false, false, batchSize, 2);
		TaskQueueManager manager = store.getManager(task.getType());
		// With five interval minutes the first 11 jobs stay in memory and the rest go to the
		// repository, as TaskQueueManagerTest checks.
		for (int i = 1; i <= jobCount; i++)
			manager.returnJob(task, new PrintJob(i));

		for (int pass = 1; store.findTask(task.getKey()) != null; pass++) {
			// Each pass needs the key added; a pass on an added queue with no jobs removes its
			// task, which ends the loop.
			store.addTask(task.getType(), task.getKey());
			// get() blocks until the pass ends, so no two workers run the queue at once and the
			// printed counts show the finished pass.
			executorPool.getPool().submit(new TaskQueueWorker(store, executorPool, task)).get();
			System.out.println("pass " + pass + ": " + ranCount.get() + " jobs run, " + store.getCount(task.getKey())
					+ " in memory, repository holds more: " + repository.isPersisted(task.getKey()));
		}

		manager.shutdown();
		executorPool.trimPool();
		pool.shutdown();
	}
}
