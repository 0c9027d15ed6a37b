/*
 * Holds a pool configuration and a thread count for a Redis database as plain settable properties.
 */
package com.prirotor.util.jediscalls.pool;

public class RedisDbConfig {
    private JedisPoolConfig jedisPoolConfig;
    /**
     * Stays 0 until setThreadNum is called.
     */
    private int threadNum;

    public JedisPoolConfig getJedisPoolConfig() {
        return jedisPoolConfig;
    }

    public void setJedisPoolConfig(JedisPoolConfig jedisPoolConfig) {
        this.jedisPoolConfig = jedisPoolConfig;
    }

    public int getThreadNum() {
        return threadNum;
    }

    public void setThreadNum(int threadNum) {
        this.threadNum = threadNum;
    }
}
