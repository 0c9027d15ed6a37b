/*
 * Gathers the results of a query that has several requests, keyed by response key. setNum sets how
 * many results are expected. Each messageReceived stores one list and counts down, and it returns
 * true on the call that reaches zero. A timeout after 1000 ms calls onCalled(false, null) instead.
 */
package com.prirotor.server.db.client.redis;

import com.prirotor.server.db.executor.Timeout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class RedisDbQueryCallback implements Timeout {
	private static Logger 									logger = LogManager.getLogger("db");
	private int 											num;
	private Map<String, List<? extends DbRow>> 				resultMap;

	public RedisDbQueryCallback() {
		resultMap = new HashMap<String, List<? extends DbRow>>();
	}
	
	final void setNum(int num) {
		this.num = num;
	}
	
	final boolean messageReceived(String resp,  List<? extends DbRow> result) {
		if (resultMap.containsKey(resp)) {
			logger.error("查询多个数据resp重复，resp " + resp);
		}
		// A repeated resp is logged but still replaces the earlier list and still counts down. For
		// example, with num 2 and the same key twice, the query finishes with one map entry.
		resultMap.put(resp, result);
		return --num == 0;
	}
	
	final void onCalled() {
		onCalled(true, resultMap);
	}
	
	public abstract void onCalled(boolean success, Map<String, List<? extends DbRow>> resultMap);

	@Override
	public void timeout() {
		onCalled(false, null);
	}

	@Override
	public long timeoutMs() {
		return 1000;
	}
}
