/*
 * Checks TaskQueueManager against a real TaskStore and a TaskRepository on a temporary file. The
 * tests cover how returnJob splits jobs between the in-memory bucket and the repository, the order
 * in which pollJob hands them back, and what removeTask, shutdown and restoreTasks leave in the
 * store and the file. NumberJob records each run number in a static list that TaskQueueWorkerTest
 * also reads, so any test that counts runs must clear it first.
 */
package app.taskqueue;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskQueueManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class NumberJob implements TaskJob {
		private static final long serialVersionUID = 1L;
		/**
		 * Static and shared by all tests; CopyOnWriteArrayList because the worker test runs these
		 * jobs on executor threads.
		 */
		static final List<Integer> ran = new CopyOnWriteArrayList<Integer>();
		final int number;

		NumberJob(int number) {
			this.number = number;
		}

		@Override
		public void run() {
			ran.add(number);
		}
	}

	/**
	 * Batch size 10 and two threads; the worker test uses this through a static import.
	 */
	static QueueTask queue(String key) {
		return new QueueTask("mail", key, false, false, 10, 2);
	}

	/**
	 * Numbers the jobs 0 to count-1 in the order they are returned, so later polls can check
	 * oldest-first by number.
	 */
	static void returnJobs(TaskQueueManager manager, QueueTask task, int count) {
		for (int i = 0; i < count; i++)
			manager.returnJob(task, new NumberJob(i));
	}

	private TaskStore newStore(File file, boolean preloadEnabled, int intervalMinutes) throws Exception {
		return new TaskStore(new TaskRepository(file, preloadEnabled), intervalMinutes, 10);
	}

	@Test
	public void returnJobKeepsElevenInTheBucketThenSpills() throws Exception {
		TaskStore store = newStore(folder.newFile(), false, 5);
		TaskQueueManager manager = store.getManager("mail");
		QueueTask task = queue("q");

		// Eleven returned jobs stay in memory with nothing in the repository, and returning a job
		// also saves the queue's task in the store.
		returnJobs(manager, task, 11);
		assertEquals(11, manager.getTaskCount(task));
		assertFalse(manager.getRepository().isPersisted("q"));
		assertSame(task, store.findTask("q"));

		// The twelfth job goes to the repository, so the in-memory count stays at 11.
		manager.returnJob(task, new NumberJob(11));
		assertEquals(11, manager.getTaskCount(task));
		assertTrue(manager.getRepository().isPersisted("q"));

		// interval minutes above 10 raise maxTaskCount
		TaskQueueManager larger = newStore(folder.newFile(), false, 30).getManager("mail");
		// With 30 interval minutes the test expects 31 of the 40 jobs in memory, against 11 at
		// five minutes.
		returnJobs(larger, task, 40);
		assertEquals(31, larger.getTaskCount(task));
	}

	@Test
	public void temporaryQueuesAndPreloadingSendJobsToTheRepository() throws Exception {
		TaskQueueManager manager = newStore(folder.newFile(), false, 5).getManager("mail");
		QueueTask temporary = new QueueTask("mail", "tmp", false, true, 10, 2);
		// A temporary queue keeps nothing in memory: its job goes to the repository, and pollJob
		// returns null rather than loading it.
		manager.returnJob(temporary, new NumberJob(0));
		assertEquals(0, manager.getTaskCount(temporary));
		assertTrue(manager.getRepository().isPersisted("tmp"));
		assertNull(manager.pollJob(temporary));

		TaskStore preloading = newStore(folder.newFile(), true, 5);
		TaskQueueManager preloaded = preloading.getManager("mail");
		QueueTask task = queue("q");
		// With preloading on, all 15 jobs go to the repository and none go to the bucket, so the
		// first poll has to load a batch.
		returnJobs(preloaded, task, 15);
		assertEquals(0, preloaded.getTaskCount(task));
		assertEquals(0, ((NumberJob) preloaded.pollJob(task)).number);
		// 10 loaded, 1 polled
		assertEquals(9, preloaded.getTaskCount(task));
	}

	@Test
	public void pollJobReturnsOldestFirstThenLoadsFromTheRepository() throws Exception {
		TaskQueueManager manager = newStore(folder.newFile(), false, 5).getManager("mail");
		QueueTask task = queue("q");
		// Jobs 0 to 10 sit in the bucket and job 11 in the repository, so the twelfth poll must
		// load from the repository.
		returnJobs(manager, task, 12);

		for (int i = 0; i < 12; i++)
			assertEquals(i, ((NumberJob) manager.pollJob(task)).number);
		assertNull(manager.pollJob(task));
		// A queue that never had jobs gives null, not an exception.
		assertNull(manager.pollJob(queue("never-saved")));
	}

	@Test
	public void removeTaskReleasesNonDurableQueuesAndKeepsTheirJobs() throws Exception {
		File file = folder.newFile();
		TaskStore store = newStore(file, false, 5);
		TaskQueueManager manager = store.getManager("mail");
		QueueTask task = queue("q");
		QueueTask durable = new QueueTask("mail", "d", true, false, 10, 2);
		returnJobs(manager, task, 3);
		store.addTask("mail", "q");
		store.addTask("mail", "d");

		// Removing the non-durable queue drops its saved task and its added key, while the durable
		// queue's key stays until releaseTask takes it.
		manager.removeTask(task);
		manager.removeTask(durable);
		assertNull(store.findTask("q"));
		assertFalse(store.releaseTask("q"));
		assertTrue(store.releaseTask("d"));

		// no bucket is left, yet shutdown writes the drained jobs
		manager.shutdown();
		// A new repository reading the same file shows that all three jobs were written.
		assertEquals(3, new TaskRepository(file, false).loadJobs("q", "mail", 10, 0).size());
	}

	@Test
	public void shutdownRemovesQueuesAndWritesTheRepositoryFile() throws Exception {
		File file = folder.newFile();
		TaskStore store = newStore(file, false, 5);
		TaskQueueManager manager = store.getManager("mail");
		QueueTask task = queue("q");
		returnJobs(manager, task, 12);

		// All twelve jobs, eleven from the bucket and one already in the repository, must end up
		// in the file.
		manager.shutdown();
		assertNull(store.findTask("q"));
		assertEquals(12, new TaskRepository(file, false).loadJobs("q", "mail", 20, 0).size());
	}

	@Test
	public void restoreTasksAddsTheSavedQueues() throws Exception {
		TaskStore store = newStore(folder.newFile(), false, 5);
		TaskQueueManager manager = store.getManager("mail");
		// returnJob saves the task but does not add its key; restoreTasks adds it, which
		// releaseTask then confirms.
		manager.returnJob(queue("q"), new NumberJob(0));
		assertFalse(store.releaseTask("q"));

		manager.restoreTasks();
		assertTrue(store.releaseTask("q"));
	}
}
