/*
 * Base for asynchronous query callbacks with their own time limit.
 */
package com.prirotor.server.db.client.mysql;

import com.prirotor.server.db.Config;
import com.prirotor.server.db.executor.Timeout;

import java.util.List;

public abstract class MysqlDbQueryCallback<T> implements Timeout {

	/**
	 * 异步操作回调
	 * 
	 * @param success
	 *            是否执行成功
	 * @param value
	 *            执行结果
	 */
	public abstract void onCalled(boolean success, List<T> value);
	
	@Override
	public void timeout() {
		// A timeout is reported as a failure with a null result list, so onCalled must allow a
		// null value.
		onCalled(false,null);
	}

	@Override
	public long timeoutMs() {
		return Config.MYSQL_QUERY_TIMEOUT;
	}
}
