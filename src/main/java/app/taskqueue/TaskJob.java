package app.taskqueue;

import java.io.Serializable;

/**
 * The caller's unit of work. It runs on the queue's executor and is serialized when the
 * repository writes its file.
 */
public interface TaskJob extends Runnable, Serializable {
}
