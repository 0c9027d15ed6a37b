/*
 * Holds one process-wide Jedis connection pool, which init builds from a JedisConfig and getInst
 * returns; getInst returns null until init has run. Callers borrow connections with getJedis and
 * hand each one back through recycleJedis, or through recycleBrokenJedis after a connection
 * failure, so the pool can reuse or discard it.
 */
package com.prirotor.util.db;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Jedis连接池管理器
 */
public class JedisUtil {
	private static JedisUtil poolUtil;

	private JedisPool pool;
	private JedisConfig config;
	private boolean open;

	/**
	 * 获得一个Jedis实例
	 * @return Jedis实例
	 */
	public Jedis getJedis() {
		if(isRedisOn()) {
			return pool.getResource();
		} else {
			// 未开启连接池时直接创建一个Jedis实例
			return new Jedis(config.getRedisIp(), config.getRedisPort());
		}
	}

	/**
	 * 归还一个Jedis实例 <br>
	 * @param jedis
	 */
	public void recycleJedis(Jedis jedis) {
		if(jedis != null) {
			if(isRedisOn()) {
				pool.returnResource(jedis);
			} else {
				jedis.close();
			}
		}
	}

	/**
	 * 节点失效而归还实例
	 * @param jedis
	 */
	public void recycleBrokenJedis(Jedis jedis) {
		if(jedis != null) {
			if(isRedisOn()) {
				pool.returnBrokenResource(jedis);
			} else {
				jedis.close();
			}
		}
	}
	
	/**
	 * 获得存活的Redis数量
	 * @return
	 */
	public int getActiveInstance() {
		// getNumActive counts connections currently borrowed from the pool, not Redis servers.
		if(isRedisOn())
			return pool.getNumActive();
		else
			return 0;
	}

	/**
	 * Redis功能是否开启
	 * @return
	 */
	public boolean isRedisOn() {
		return open;
	}

	public JedisConfig getConfig() {
		return config;
	}
	
	/**
	 * 按配置创建连接池管理器
	 * @param config
	 */
	public static void init(JedisConfig config) {
		JedisUtil util = new JedisUtil();
		util.config = config;
		util.pool = new JedisPool(config.newPoolConfig(), config.getRedisIp(), config.getRedisPort());
		util.open = true;
		// A second init replaces the manager without closing the previous pool.
		poolUtil = util;
	}

	public static JedisUtil getInst() {
		return poolUtil;
	}
}
