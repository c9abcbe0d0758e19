package app.taskqueue;

import java.util.Date;

/**
 * One queue. The type picks its TaskQueueManager, the key is the queue name.
 */
public class QueueTask {
	private String type;
	// key - queue name
	private String key;
	private boolean durable;
	private boolean temporary;
	private int batchSize;
	private int maxThreads;
	// 생성 시각으로 시작하므로 worker의 idle 체크에서 null이 되지 않는다.
	private Date lastRunTime = new Date();

	public QueueTask(String type, String key, boolean durable, boolean temporary, int batchSize, int maxThreads) {
		this.type = type;
		this.key = key;
		this.durable = durable;
		this.temporary = temporary;
		this.batchSize = batchSize;
		this.maxThreads = maxThreads;
	}

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getQueueName() {
		return key;
	}

	public boolean isDurable() {
		return durable;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public Date getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(Date lastRunTime) {
		this.lastRunTime = lastRunTime;
	}
}
