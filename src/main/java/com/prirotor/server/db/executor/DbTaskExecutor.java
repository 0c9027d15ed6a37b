/*
 * A named worker thread takes DbTask objects from a blocking queue in the order they arrive and
 * runs them one at a time, so tasks sent to one executor never overlap. A Throwable thrown by a
 * task is logged, and the loop goes on with the next task.
 */
package com.prirotor.server.db.executor;

import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 执行DbTask的线程抽象
 */
public class DbTaskExecutor extends Thread {

	private static Logger logger = LogManager.getLogger("db");

	private BlockingQueue<DbTask> taskQueue;

	public DbTaskExecutor(String name){
		this(name, new LinkedBlockingQueue<DbTask>());
	}

	public DbTaskExecutor(String name, BlockingQueue<DbTask> taskQueue){
		super(name);
		this.taskQueue = taskQueue;
	}

	public void submit(final DbTask task){
		// On the default unbounded LinkedBlockingQueue, add does not block. A bounded queue passed
		// to the constructor makes add throw once it is full.
		this.taskQueue.add(task);
	}

	/**
	 * 循环从队列中取出任务并执行
	 * */
	@Override
	public void run() {
		try {
			while (true){
				DbTask task = null;
				try {
					task = taskQueue.take();
					task.execute();
				}
				//中断
				catch (InterruptedException ie){
					logger.error(MessageFormat.format("DbTaskExecutor {0} interrupted", getName()));
					this.interrupted();
				}
				catch (Throwable throwable) {
					logger.error(MessageFormat.format("DbTaskExecutor {0} execute task {1} fail in loop, throwable ", getName(), task), throwable);
				}
			}
		}
		catch (Throwable throwable){
			logger.error(MessageFormat.format("DbTaskExecutor {0} run fail, throwable", getName()), throwable);
		}
	}

}
