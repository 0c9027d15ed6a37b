package com.prirotor.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 逻辑线程, 网络收到的数据包在此线程上分发给业务
 */
public class ExecuteManager {
	private static ExecutorService executor;

	public static synchronized void init() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
	}

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
