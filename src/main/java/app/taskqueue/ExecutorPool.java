package app.taskqueue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;

/**
 * Lends each queue its own executor for one pass at a time. The shared pool is where the callers
 * run their TaskQueueWorkers.
 */
public class ExecutorPool<T extends ThreadPoolExecutor> {
	private ThreadPoolExecutor pool;
	private Function<QueueTask, T> executorFactory;
	// key - queue name, value - the queue's executor
	private Map<String, T> executors = new HashMap<String, T>();
	// 지금 worker가 빌려 간 executor의 queue name
	private Set<String> lentKeys = new HashSet<String>();

	public ExecutorPool(ThreadPoolExecutor pool, Function<QueueTask, T> executorFactory) {
		this.pool = pool;
		this.executorFactory = executorFactory;
	}

	public synchronized T getExecutor(QueueTask task) throws TaskQueueException {
		String queueName = task.getQueueName();

		// 한 queue를 두 worker가 동시에 돌리지 않는다.
		if (lentKeys.contains(queueName))
			throw new TaskQueueException("Executor of queue '" + queueName + "' is in use.");

		T executor = executors.get(queueName);
		if (executor == null) {
			executor = executorFactory.apply(task);
			executors.put(queueName, executor);
		}
		lentKeys.add(queueName);
		return executor;
	}

	public synchronized void releaseExecutor(QueueTask task, T executor) {
		lentKeys.remove(task.getQueueName());
	}

	public ThreadPoolExecutor getPool() {
		return pool;
	}

	/**
	 * Shuts down and drops the executors that no worker holds now.
	 */
	public synchronized void trimPool() {
		Iterator<Map.Entry<String, T>> iter = executors.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, T> entry = iter.next();

			if (!lentKeys.contains(entry.getKey())) {
				entry.getValue().shutdown();
				iter.remove();
			}
		}
	}
}
