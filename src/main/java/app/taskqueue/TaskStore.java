package app.taskqueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the saved queue tasks, the queue names added for work, and one TaskQueueManager per
 * type, all sharing one repository.
 */
public class TaskStore {
	private TaskRepository repository;
	private int intervalMinutes;
	private int idleMinutes;
	// key - queue name, value - saved queue task (TaskStoreRegistry가 기록한다)
	private Map<String, QueueTask> tasks = new ConcurrentHashMap<String, QueueTask>();
	// worker를 돌리기 전에 추가되는 queue name
	private Set<String> addedKeys = ConcurrentHashMap.<String>newKeySet();
	// key - type, value - manager
	private Map<String, TaskQueueManager> managers = new HashMap<String, TaskQueueManager>();

	public TaskStore(TaskRepository repository, int intervalMinutes, int idleMinutes) {
		this.repository = repository;
		this.intervalMinutes = intervalMinutes;
		this.idleMinutes = idleMinutes;
	}

	public Map<String, QueueTask> getTasks() {
		return tasks;
	}

	public QueueTask findTask(String key) {
		return tasks.get(key);
	}

	public void addTask(String type, String key) {
		addedKeys.add(key);
	}

	public boolean releaseTask(String key) {
		return addedKeys.remove(key);
	}

	/**
	 * The jobs the queue holds in memory, 0 when the key has no saved task.
	 */
	public int getCount(String key) {
		QueueTask task = tasks.get(key);

		if (task == null)
			return 0;

		return getManager(task.getType()).getTaskCount(task);
	}

	public synchronized TaskQueueManager getManager(String type) {
		TaskQueueManager manager = managers.get(type);

		if (manager == null) {
			manager = new TaskQueueManager(this, repository);
			managers.put(type, manager);
		}
		return manager;
	}

	public int getIntervalMinutes() {
		return intervalMinutes;
	}

	public int getIdleMinutes() {
		return idleMinutes;
	}
}
