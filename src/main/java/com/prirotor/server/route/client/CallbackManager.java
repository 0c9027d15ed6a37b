/*
 * Registers pending route callbacks under positive ids and, once startTimeoutChecker runs, checks
 * every second for any pending longer than four seconds, removing it and calling onCalled(false)
 * with the packets collected so far.
 */
package com.prirotor.server.route.client;

import com.prirotor.util.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *回调方法管理器
 */
public class CallbackManager {
	/** 回调方法池 */
	private static ConcurrentMap<Integer, RouteCallback> callbacks = new ConcurrentHashMap<>();
	/** 全局唯一id */
	private static AtomicInteger currentId = new AtomicInteger();
	/**
	 * Read and set under the callbacks monitor, so concurrent calls to startTimeoutChecker
	 * schedule only one checker thread.
	 */
	private static boolean isStart;
	
	public static RouteCallback getCallback(int id) {
		return callbacks.get(id);
	}
	public static RouteCallback removeCallback(int id) {
		return callbacks.remove(id);
	}

	public static int addCallback(RouteCallback callback) {
		int id = nextId();
		callback.setId(id);
		callback.setTimestamp(System.currentTimeMillis());
		callbacks.put(id, callback);
		return id;
	}

	private static int nextId() {
		int t = currentId.incrementAndGet();
		// After Integer.MAX_VALUE the counter wraps negative, and resetting it to 0 then
		// incrementing yields 1, so ids stay positive; the CAS lets only one thread do the reset.
		if (t < 0) {
			currentId.compareAndSet(t, 0);
			t = currentId.incrementAndGet();
		}
		return t;
	}
	
	public static void startTimeoutChecker() {
		synchronized (callbacks) {
			if (isStart) {
				return;
			} else {
				isStart = true;
			}
		}
		
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable() {

			private long TIMEOUT = 4 * 1000;//请求超时时间

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				for (Map.Entry<Integer, RouteCallback> entry : callbacks.entrySet()) {
					int id = entry.getKey();
					RouteCallback callback = entry.getValue();
					if (now - callback.getTimestamp() > TIMEOUT) {
						// Removal decides who completes: whichever of the timeout and
						// messageReceived removes the entry first is the only one to call
						// onCalled.
						if (CallbackManager.callbacks.remove(id) != null) {
							try {
								callback.onCalled(false, callback.copyResponseList());
							} catch (Exception e) {
								LogUtil.error("路由客户端请求超时处理异常 ckid<{}> exception {}", callback.getId(), e);
							}
						}
					}
				}
			}
		}, 0, 1, TimeUnit.SECONDS);
	}
}
