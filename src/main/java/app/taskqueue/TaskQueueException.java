package app.taskqueue;

/**
 * Thrown when a queue can't be worked on now, such as when its executor is lent to another worker.
 */
public class TaskQueueException extends Exception {
	public TaskQueueException(String message) {
		super(message);
	}
}
