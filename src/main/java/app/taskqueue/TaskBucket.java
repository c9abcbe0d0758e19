package app.taskqueue;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One queue's jobs in memory, oldest first.
 */
public class TaskBucket {
	// getTaskCount는 lock 없이 size()를 읽는다.
	private Queue<TaskJob> jobs = new ConcurrentLinkedQueue<TaskJob>();
	private String type;
	// true이면 repository에 이 queue의 job이 더 있을 수 있다.
	private boolean loaded = false;

	public void addJob(TaskJob job) {
		jobs.add(job);
	}

	public void loadJobs(List<TaskJob> loadedJobs) {
		jobs.addAll(loadedJobs);
	}

	public TaskJob poll() {
		return jobs.poll();
	}

	public int size() {
		return jobs.size();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean needsLoad() {
		return loaded;
	}
}
