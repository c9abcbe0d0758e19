/*
 * Wraps one store and writes queue tasks into its saved-task map by key, so a later save with the
 * same key replaces the earlier task.
 */
package app.taskqueue;

/**
 * Writes queue tasks into a store's saved tasks.
 */
public class TaskStoreRegistry {
	private TaskStore store;

	private TaskStoreRegistry(TaskStore store) {
		this.store = store;
	}

	public static TaskStoreRegistry forStore(TaskStore store) {
		return new TaskStoreRegistry(store);
	}

	public void save(QueueTask task) {
		store.getTasks().put(task.getKey(), task);
	}

	public void removeKey(String key) {
		store.getTasks().remove(key);
	}
}
