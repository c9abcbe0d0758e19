/*
 * Drains one queue per run. It borrows an executor for the task, polls up to the task's batch size
 * of jobs from the type's TaskQueueManager, submits them, and waits on each future for up to five
 * minutes. It then checks the executor every 30 seconds until it is idle, and releases both the
 * executor and the task in the store. When the run found no job, it may remove the task from the
 * manager.
 */
package app.taskqueue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TaskQueueWorker implements Runnable {
	private static final Log log = LogFactory.getLog(TaskQueueWorker.class);
	private TaskStore store;
	private QueueTask task;
	private ExecutorPool<ThreadPoolExecutor> executorPool;

	public TaskQueueWorker(TaskStore store,
			ExecutorPool<ThreadPoolExecutor> executorPool, QueueTask task) {
		this.task = task;
		this.store = store;
		this.executorPool = executorPool;
	}

	@Override
	public void run() {
		ThreadPoolExecutor executor = null;
		try {
			executor = executorPool.getExecutor(task);
			boolean isOutOfMemory = false;
			boolean isTaskEmpty = true;

			TaskQueueManager taskQueue = store.getManager(task.getType());

			TaskJob taskJob;
			List<Future<?>> futures = new ArrayList<Future<?>>();

			log.info("Queue:" + task.getQueueName() + ", Task count:" + taskQueue.getTaskCount(task));
			
			int batchSize = task.getBatchSize();
			for (int i = 0; i < batchSize; i++) {
				taskJob = taskQueue.pollJob(task);
				
				// A null job ends the batch early, so isTaskEmpty stays true only when the very
				// first poll returns nothing.
				if (null == taskJob){
					break;
				}
				
				isTaskEmpty = false;
				try {
					futures.add(executor.submit(taskJob));
				} catch (OutOfMemoryError e) {
					isOutOfMemory = true;
					log.error(
							"java.lang.OutOfMemoryError, Queue task thread total:" + 
							executorPool.getPool().getMaximumPoolSize()
									+ ", Queue task thread executor total:"
									+ executorPool.getPool().getActiveCount() 
									+ ", Task queue '"
									+ task.getQueueName() 
									+ "', msg:" + e.getMessage());

					// The unsubmitted job goes back through returnJob, which keeps it in the
					// bucket or saves it to the repository.
					taskQueue.returnJob(task, taskJob);
					// Shrinks the shared pool by this task's thread share: for example, a maximum
					// of 20 with getMaxThreads of 4 becomes 16 before trimPool.
					int maxThreads = executorPool.getPool().getMaximumPoolSize() - task.getMaxThreads();
					executorPool.getPool().setMaximumPoolSize(maxThreads);
					executorPool.trimPool();
					break;
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					taskQueue.returnJob(task, taskJob);
				}
			}

			for (Future<?> future : futures) {
				try {
					// A timeout or failure is only logged; the loop below still waits for the
					// executor to drain.
					future.get(5, TimeUnit.MINUTES);
				} catch (InterruptedException | ExecutionException e) {
					log.error("future.get", e);
				} catch (TimeoutException e) {
					log.error("future.get timeout", e);
				}
			}

			// Leaves only once the executor has no active or queued work, so releaseExecutor and
			// releaseTask never run while jobs are still executing.
			while (true) {
				int activeCount = executor.getActiveCount();
				int waitingCount = executor.getQueue().size();
				
				if (activeCount == 0 && waitingCount == 0) {
					executorPool.releaseExecutor(task, executor);
					// Clearing executor keeps the Throwable handler from releasing it a second
					// time.
					executor = null;
					boolean reset = store.releaseTask(task.getKey());

					// The else branch also runs when releaseTask returns false, so only an empty
					// run with a reset can remove the task.
					if (isTaskEmpty && reset) {
						long taskCount = store.getCount(task.getKey());

						if (taskCount == 0 || isOlderThan(task.getLastRunTime(), store.getIdleMinutes())) {
							if (!task.isDurable())
							{
								try{
									// non durable queue의 task를 다시 조회한다.
									store.findTask(task.getKey());
								} catch(Exception e){
									log.error(e.getMessage(), e);
								}
							}
							
							taskQueue.removeTask(task);
						}
					} else {
						task.setLastRunTime(new Date());
					}

					if (isOutOfMemory) {
						try {
							// OutOfMemoryError 이후 2분 대기한다.
							Thread.sleep(1000 * 60 * 2L);
						} catch (InterruptedException e) {
							break;
						}
					}

					break;
				}

				try {
					// 5분이 지나도 끝나지 않으면 계속 기다린다.
					Thread.sleep(1000 * 30L);
				} catch (InterruptedException e) {
				}
			}
		} catch (TaskQueueException ex) {
			log.error(task.getQueueName() + " error, " + ex.getMessage());
			
			try {
				Thread.sleep(1000 * 60 * 2L);
			} catch (InterruptedException e) {
			}
		}catch (Throwable t) {
			log.error(task.getQueueName() + " error", t);
			if (executor != null)
				executorPool.releaseExecutor(task, executor);
		}
	}

	/**
	 * Returns true when date is strictly before now minus olderMinute: at 10:30 with 15 minutes
	 * the cutoff is 10:15, so 10:10 is older.
	 */
	private boolean isOlderThan(Date date, int olderMinute) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date());

		gc.add(Calendar.MINUTE, -olderMinute);
		Date removedDate = gc.getTime();

		if (date.before(removedDate)) {
			return true;
		}
		return false;
	}
}
