package app.taskqueue;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps one in-memory TaskBucket per queue name. Jobs spill to the repository when the bucket is
 * full, preloading is on, or the queue is going away.
 */
public class TaskQueueManager {
	private static final Log log = LogFactory.getLog(TaskQueueManager.class);
	// key - queue name, value - task bucket
	private Map<String, TaskBucket> buckets = new ConcurrentHashMap<String, TaskBucket>();

	// 거의 로컬 캐시와 같은 역할을 하고, 속도 향상을 위해 어느정도 task를 메모리에 가지고 있기 위함.
	private int maxTaskCount = 10;

	// true이면 bucket이 비었을 때 repository에서 task를 로드한다.
	private boolean preloadEnabled = false;
	
	private TaskStore store;
	private TaskRepository repository;
	private volatile boolean shutdown = false;
	/**
	 * Gives one lock object per queue name, so per-queue blocks lock the same instance even when
	 * callers pass different but equal Strings.
	 */
	private Interner<String> keyInterner = Interners.newWeakInterner();

	public TaskQueueManager(TaskStore taskStore, TaskRepository taskRepository) {
		this.store = taskStore;
		this.repository = taskRepository;

		int intervalMinutes = taskStore.getIntervalMinutes();
		// maxTaskCount never drops below 10. An interval of 30 raises it to 30, while 5 leaves it
		// at 10.
		if (intervalMinutes > maxTaskCount)
			this.maxTaskCount = intervalMinutes;

		preloadEnabled = taskRepository.isPreloadEnabled();
	}

	/**
	 * store에 저장되어 있는 queue들을 다시 등록한다.
	 */
	public void restoreTasks(){
		Map<String,QueueTask> persistedTasks = store.getTasks();
		Iterator<String> iter = persistedTasks.keySet().iterator();

		while (iter.hasNext()) {
			QueueTask task = persistedTasks.get(iter.next());
			store.addTask(task.getType(), task.getKey());
		}
	}

	public void shutdown() {
		this.shutdown = true;
		log.info("Shutting down task queue.");

		// Closed even with no bucket left: removeTask may have drained jobs into the repository.
		for (String queueName : buckets.keySet()) {
			QueueTask task = store.findTask(queueName);

			if (task != null)
				removeTask(task);
		}

		repository.close();
	}

	public void removeTask(QueueTask task) {
		String queueName = task.getQueueName();
		// This is the same per-queue lock that pollJob and returnJob take, so no job can be added
		// to the bucket while it is being drained here.
		synchronized (keyInterner.intern(queueName)) {
			TaskStoreRegistry.forStore(store).removeKey(queueName);
			
			if(!task.isDurable())
				store.releaseTask(queueName);

			// The bucket is removed before draining, so a later getOrCreateBucket builds a fresh
			// one.
			TaskBucket taskBucket = buckets.remove(queueName);

			// 남아 있는 job은 repository에 저장한다.
			if (taskBucket != null && taskBucket.size() > 0)
				while (true) {
					TaskJob nextJob = taskBucket.poll();
					if (nextJob == null) break;
					
					repository.saveJob(queueName, taskBucket.getType(), nextJob);
				}
		}
	}

	public TaskJob pollJob(QueueTask queue) {
		TaskJob job = null;
		String queueName = queue.getQueueName();
		QueueTask task = store.findTask(queueName);
		
		// Checked before locking, so a shut-down manager or a temporary queue never hands out
		// jobs.
		if (shutdown || task == null || task.isTemporary()) return null;
		
		synchronized (keyInterner.intern(queueName)) {
			TaskBucket taskBucket = this.getOrCreateBucket(task);
			
			if (taskBucket != null) {
				job = taskBucket.poll();
				// The repository is read only when the bucket is empty. An empty result clears the
				// loaded flag until returnJob sets it again.
				if (job == null && (preloadEnabled || taskBucket.needsLoad())) {
					List<TaskJob> jobs = repository.loadJobs(queueName, task.getType(), 10, 1000);

					if (jobs != null && !jobs.isEmpty()){
						taskBucket.loadJobs(jobs);
						job = taskBucket.poll();
					} else {
						taskBucket.setLoaded(false);
					}
				}
			}
		}

		return job;
	}
	
	public void returnJob(QueueTask queue, TaskJob job) {
		String queueName = queue.getQueueName();

		synchronized (keyInterner.intern(queueName)) {
			TaskBucket taskBucket = getOrCreateBucket(queue);
			
			// queue가 shutdown 중이거나 temporary queue인 경우
			// preload 설정이 true인 경우
			// maxTaskCount 사이즈가 0이거나 bucket size가 maxTaskCount 초과인 경우. 즉 queue bucket이 full 인 경우
			if (shutdown || queue.isTemporary() || preloadEnabled || maxTaskCount == 0 || taskBucket.size() > maxTaskCount)
			{
				// Marking the bucket loaded lets a later empty poll fetch this job back. Jobs are
				// added while size is at most maxTaskCount, so with 10 a bucket can hold 11.
				repository.saveJob(queue.getQueueName(), queue.getType(), job);
				taskBucket.setLoaded(true);
			} else {
				// 위의 if 문을 통과하면, 즉 temporary queue가 아니고 preloadEnabled가 false이고, taskBucket이 아직 max count 이하인 경우 이곳으로 들어옴.
				// queue task store의 taskBucket을 가져와서 해당 job을 추가함.
				taskBucket.addJob(job);
			}
			
			if (!shutdown && !queue.isTemporary()) {
				TaskStoreRegistry.forStore(store).save(queue);
			}
		}
	}

	public int getTaskCount(QueueTask queue) {
		// Creates the bucket as a side effect if none exists yet.
		TaskBucket taskBucket = getOrCreateBucket(queue);
		
		if (taskBucket != null)
			return taskBucket.size();
		
		return 0;
	}
	
	private TaskBucket getOrCreateBucket(QueueTask task) {
		String queueName = task.getQueueName();
		// The unlocked check skips the lock on the common path. The check under the lock stops two
		// callers from both creating a bucket.
		if (!buckets.containsKey(queueName)) {
			synchronized (keyInterner.intern(queueName)) {
				if (!buckets.containsKey(queueName)) {
					TaskBucket taskBucket = new TaskBucket();
					
					// repository에 해당 queue name의 task가 저장되어 있으면 true
					if (repository.isPersisted(queueName))
						taskBucket.setLoaded(true);
					
					taskBucket.setType(task.getType());
					buckets.put(queueName, taskBucket);
				}
			}
		}
		return buckets.get(queueName);
	}

	public TaskRepository getRepository() {
		return repository;
	}
}
