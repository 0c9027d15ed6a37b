package com.prirotor.util.callback;

import com.prirotor.util.log.CoreLogger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 回调管理, 定时检查超时的回调
 */
public class CallbackManager {
	private ConcurrentMap<Long, CallbackRecord> records = new ConcurrentHashMap<>();
	private long checkTimeout;

	/**
	 * @param checkTime 检查间隔, 毫秒
	 * @param checkTimeout 默认超时时间, 毫秒
	 */
	public CallbackManager(long checkTime, long checkTimeout) {
		this.checkTimeout = checkTimeout;
		ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "callback-timeout-checker");
				t.setDaemon(true);
				return t;
			}
		});
		checker.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				checkTimeout();
			}
		}, checkTime, checkTime, TimeUnit.MILLISECONDS);
	}

	public void submit(int id, Callback callback) {
		records.put((long) id, new CallbackRecord(id, callback, System.currentTimeMillis()));
	}

	/**
	 * @return 移除的回调, 不存在(已超时)时为null
	 */
	public Callback finish(int id) {
		CallbackRecord record = records.remove((long) id);
		return record == null ? null : record.callback;
	}

	private void checkTimeout() {
		long now = System.currentTimeMillis();
		Iterator<CallbackRecord> it = records.values().iterator();
		while (it.hasNext()) {
			CallbackRecord record = it.next();
			long timeout = record.callback instanceof Callback2 ? ((Callback2) record.callback).getTimeout() : checkTimeout;
			if (now - record.timestamp < timeout || !records.remove(record.callbackId, record)) {
				continue;
			}
			try {
				if (record.callback instanceof Callback2) {
					((Callback2) record.callback).onTimeout();
				} else {
					record.callback.onCalled(new CallbackContext(CallbackResult.TIMEOUT, null, null));
				}
			} catch (Exception e) {
				CoreLogger.error("回调超时处理异常", e);
			}
		}
	}
}
