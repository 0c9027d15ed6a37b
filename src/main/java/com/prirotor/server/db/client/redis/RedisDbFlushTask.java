/*
 * Writes one flush's row snapshots into Redis and queues a key for each row on the flush list.
 * Live rows are stored in a hash named by the first key, which then gets an expiry. Deleted rows
 * are removed from that hash, and their JSON is recorded in the delete hash instead. flushSuccess
 * is reported after each row, then flushDone runs once with the overall outcome.
 */
package com.prirotor.server.db.client.redis;

import com.prirotor.server.db.Config;
import com.prirotor.server.db.executor.DbTask;
import com.prirotor.util.jediscalls.pool.JedisPool;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class RedisDbFlushTask implements DbTask {
	private static Logger logger = LogManager.getLogger("db");
	
	private List<DbRowSnap>			snapList;
	private RedisDbClientImp		redisDbClientImp;
	private JedisPool				pool;
	private RedisDbFlushCallback    callback;
	
	public RedisDbFlushTask(JedisPool pool, RedisDbClientImp redisDbClientImp, List<DbRowSnap> snapList) {
		this.pool = pool;
		this.redisDbClientImp = redisDbClientImp;
		this.snapList = snapList;
	}
	
	public RedisDbFlushTask(RedisDbFlushCallback callback, JedisPool pool, RedisDbClientImp redisDbClientImp, List<DbRowSnap> snapList) {
		this.callback = callback;
		this.pool = pool;
		this.redisDbClientImp = redisDbClientImp;
		this.snapList = snapList;
	}
	
	
	@Override
	public void execute() {
		Jedis jedis = null;
		boolean success = false;
		try {
			jedis = pool.getResource();
			// success becomes true only once a connection is obtained, so a failure in getResource
			// leaves it false. A failed row also sets it false, but the loop goes on to the
			// remaining rows.
			success = true;
			for (DbRowSnap dbRowSnap : snapList) {
				try {
					String firstKey = dbRowSnap.getDbRow().firstKey().trim();
					String secondKey = dbRowSnap.getDbRow().secondKey().trim();
					
					// dbRow set
					String flushKey;
					if (dbRowSnap.isDelete()) {
						flushKey = Config.DELETE_PREFIX + "." + firstKey + "." + secondKey;
						jedis.hdel(firstKey, secondKey);
						jedis.hset(Config.DELETE_PREFIX, flushKey, dbRowSnap.getJson());
					}
					else {
						flushKey = firstKey + "." + secondKey;
						jedis.hset(firstKey, secondKey, dbRowSnap.getJson());
						jedis.expire(firstKey, Config.CACHE_TIME_OUT_SECOND);
					}
					// go flush
					jedis.rpush(Config.FLUSH_LIST, flushKey);
					
					// Reached only when every Redis call for this row succeeded, so a failed row
					// stays pending for a later flush.
					redisDbClientImp.flushSuccess(dbRowSnap);
				} 
				catch (Exception e) {
					logger.error(e);
					success = false;
				}
			}
		} 
		catch(Throwable e) {
			logger.error("flush task ", e);
		} 
		finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		// Runs after the connection is closed, including when getResource threw.
		redisDbClientImp.flushDone(callback, success);
	}
}
