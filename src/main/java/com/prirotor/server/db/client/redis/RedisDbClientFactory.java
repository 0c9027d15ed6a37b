/*
 * Builds RedisDbClientImp instances that share one executor group and one Jedis pool. Unless the
 * caller passes a checker, they also share one timeout checker. init must run before any create
 * call, because all four static fields start null: create() then throws NullPointerException on
 * the generator, and the other two overloads pass nulls into the client.
 */
package com.prirotor.server.db.client.redis;

import com.prirotor.server.db.Config;
import com.prirotor.server.db.ConfigLoader;
import com.prirotor.server.db.executor.DbTaskExecutorGroup;
import com.prirotor.server.db.executor.TimeoutChecker;
import com.prirotor.util.jediscalls.pool.JedisPool;
import com.prirotor.util.jediscalls.pool.RedisDbConfig;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 描述 redisDbClient factory
 */
public class RedisDbClientFactory {
	private static AtomicLong 					generator;
	private static DbTaskExecutorGroup			executorGroup;
	private static JedisPool					jedisPool;
	private static TimeoutChecker				timeoutChecker;
	
	public static RedisDbClient create() {
		// Generated ids count up from 1: the first create() after init gets 1, the next gets 2.
		return new RedisDbClientImp(generator.incrementAndGet(), executorGroup, jedisPool, timeoutChecker);
	}
	
	/**
	 * Uses the given id as is; it is not checked against ids the generator has handed out.
	 */
	public static RedisDbClient create(long clientId) {
		return new RedisDbClientImp(clientId, executorGroup, jedisPool, timeoutChecker);
	}

	public static RedisDbClient create(TimeoutChecker timeoutChecker) {
		return new RedisDbClientImp(generator.incrementAndGet(), executorGroup, jedisPool, timeoutChecker);
	}
	
	public static void init() throws Exception{
		generator = new AtomicLong();
		
		// timeout checker
		timeoutChecker = new TimeoutChecker("default_redis_timeoutChecker");
		timeoutChecker.start();
		
		// JedisPoolConfig
		RedisDbConfig config = ConfigLoader.loadRedisDbConfig(Config.REDIS_DB_PATH);
		// A thread count of zero stops init before the executor group or the pool is built.
		if (config.getThreadNum() == 0) {
			throw new IllegalArgumentException("redis config threadNum is 0");
		}
		
		// DbTaskExecutorGroup
		executorGroup = new DbTaskExecutorGroup(config.getThreadNum(), "default_redis_executorGroup");
		
		// JedisPool
		jedisPool = JedisPool.build(config.getJedisPoolConfig());
	}
}
