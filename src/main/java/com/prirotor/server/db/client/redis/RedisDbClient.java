/*
 * Declares a client that runs queries asynchronously, queues row inserts, updates and deletes, and
 * flushes pending rows to Redis. Query results arrive through RedisDbQueryCallback. flushAsync
 * with a callback reports success or failure, and RedisDbFlushCallback reports false once its
 * 10000 ms timeout passes.
 */
package com.prirotor.server.db.client.redis;

import java.util.List;

//线程安全
public interface RedisDbClient {
	/*
	 * 异步查询
	 */
	public void queryAsync(RedisDbQueryCallback callback, RedisDbQueryRequest ... requests) throws Exception;
	/**
	 * Same query as the varargs form, with the requests given as a list.
	 */
	public void queryAsync(RedisDbQueryCallback callback, List<RedisDbQueryRequest> requests) throws Exception;
	
	/********************************************************************************/
	/*
	 * 更新dbrow
	 */
	// 线程阻塞，不用负责多线程并发，内部有线程安全措施
	public void updateAsync(DbRow dbRow) throws Exception;
	public void deleteAsync(DbRow dbRow) throws Exception;
	public void insertAsync(DbRow dbRow) throws Exception;
	
	/********************************************************************************/
	/*
	 * flush到redis&保存至db
	 */
	/*
	 * 返回true,flush无数据缓存至redis
	 */
	public boolean isFlushDone();
	
	/*
	 * 将数据写入redis
	 */
	public void flushAsync() throws Exception;
	/*
	 * 将数据写入redis
	 * success true
	 * fail false
	 * 单位10s
	 */
	public void flushAsync(RedisDbFlushCallback callback) throws Exception;
	
}
