package com.prirotor.server.db.client.redis;

import com.prirotor.server.db.executor.Timeout;

/**
 * Flush callback that reports failure by calling onCalled(false) when its 10000 ms timeout fires.
 */
public abstract class RedisDbFlushCallback implements Timeout {
	public abstract void onCalled(boolean success); //执行结果
	
	@Override
	public void timeout() {
		onCalled(false);
	}

	@Override
	public long timeoutMs() {
		return 10000;
	}
}
