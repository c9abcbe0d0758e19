package app.taskqueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the jobs that are not in a bucket, per queue name, oldest first. close() writes them to
 * the file and a new repository on that file reads them back.
 */
public class TaskRepository {
	private File file;
	private boolean preloadEnabled;
	// key - queue name, value - jobs
	private HashMap<String, LinkedList<TaskJob>> jobs = new HashMap<String, LinkedList<TaskJob>>();

	@SuppressWarnings("unchecked")
	public TaskRepository(File file, boolean preloadEnabled) throws IOException, ClassNotFoundException {
		this.file = file;
		this.preloadEnabled = preloadEnabled;

		// 파일이 없거나 비어 있으면 읽을 job이 없다.
		if (file.length() > 0) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				jobs = (HashMap<String, LinkedList<TaskJob>>) in.readObject();
			}
		}
	}

	public boolean isPreloadEnabled() {
		return preloadEnabled;
	}

	public synchronized void saveJob(String queueName, String type, TaskJob job) {
		LinkedList<TaskJob> queueJobs = jobs.get(queueName);

		if (queueJobs == null) {
			queueJobs = new LinkedList<TaskJob>();
			jobs.put(queueName, queueJobs);
		}
		queueJobs.add(job);
	}

	/**
	 * Takes out up to count of the queue's oldest jobs. The jobs are in memory, so there is never
	 * anything to wait for.
	 */
	public synchronized List<TaskJob> loadJobs(String queueName, String type, int count, long timeoutMillis) {
		List<TaskJob> loaded = new ArrayList<TaskJob>();
		LinkedList<TaskJob> queueJobs = jobs.get(queueName);

		while (queueJobs != null && !queueJobs.isEmpty() && loaded.size() < count)
			loaded.add(queueJobs.poll());

		if (queueJobs != null && queueJobs.isEmpty())
			jobs.remove(queueName);

		return loaded;
	}

	public synchronized boolean isPersisted(String queueName) {
		return jobs.containsKey(queueName);
	}

	public synchronized void close() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(jobs);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
