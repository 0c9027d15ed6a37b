/*
 * Base for asynchronous update callbacks; a timeout reaches onCalled as a failure, with the limit
 * taken from the update timeout setting.
 */
package com.prirotor.server.db.client.mysql;

import com.prirotor.server.db.Config;
import com.prirotor.server.db.executor.Timeout;

public abstract class MysqlDbUpdateCallback implements Timeout {
	
	/**
	 * 异步操作回调
	 */
	public abstract void onCalled(boolean success);

	@Override
	public void timeout() {
		onCalled(false);
	}
	
	@Override
	public long timeoutMs() {
		return Config.MYSQL_UPDATE_TIMEOUT;
	}
}
