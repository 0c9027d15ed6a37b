/*
 * Gives one getResource call over either a Codis round-robin pool found through ZooKeeper or a
 * Jedis pool on a single host and port. build reads the config's useCodis flag and creates only
 * the matching pool, leaving the other field null, so getResource picks the same branch from the
 * same flag. Both kinds of pool cap total connections at the configured connection number.
 */
package com.prirotor.util.jediscalls.pool;

import io.codis.jodis.JedisResourcePool;
import io.codis.jodis.RoundRobinJedisPool;

import redis.clients.jedis.Jedis;

public class JedisPool {
    private boolean useCodis;
    private JedisResourcePool codisPool;
    private redis.clients.jedis.JedisPool jedisPool;

    public Jedis getResource() {
        return useCodis ? codisPool.getResource() : jedisPool.getResource();
    }

    public static JedisPool build(JedisPoolConfig poolConfig) {
        JedisPool p = new JedisPool();
        p.useCodis = poolConfig.isUseCodis();
        if (p.useCodis) p.codisPool = buildCodisPool(poolConfig);
        else p.jedisPool = buildJedisPool(poolConfig);
        return p;
    }


    /**
     * Codis连接池
     */
    private static JedisResourcePool buildCodisPool(final JedisPoolConfig jedisPoolConfig) {
        // The ZooKeeper address, the session timeout and the proxy directory let the pool find the
        // Codis proxies it rotates through.
        RoundRobinJedisPool.Builder builder = RoundRobinJedisPool.create();
        JedisPoolConfig.CodisConfig codisConfig = jedisPoolConfig.getCodisConfig();
        builder.curatorClient(codisConfig.getZkAddr(), codisConfig.getZkSessionTimeoutMs());
        builder.zkProxyDir(codisConfig.getZkProxyDir());
        // A zero timeout in the config skips the builder call, so the builder keeps its own
        // setting.
        if (codisConfig.getConnectionTimeoutMs() != 0)
            builder.connectionTimeoutMs(codisConfig.getConnectionTimeoutMs());
        if (codisConfig.getSoTimeoutMs() != 0)
            builder.soTimeoutMs(codisConfig.getSoTimeoutMs());

        redis.clients.jedis.JedisPoolConfig t = new redis.clients.jedis.JedisPoolConfig();
        t.setMaxTotal(jedisPoolConfig.getConnectionNum());
        builder.poolConfig(t);
        return builder.build();
    }

    /**
     * Jedis连接池
     */
    private static redis.clients.jedis.JedisPool buildJedisPool(final JedisPoolConfig config) {
        redis.clients.jedis.JedisPoolConfig jedisPoolConfig = new redis.clients.jedis.JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(config.getConnectionNum());
        // Only ip, port and max total come from the config, and every other pool setting keeps the
        // Jedis default.
        return new redis.clients.jedis.JedisPool(jedisPoolConfig, config.getRedisConfig().getIp(), config.getRedisConfig().getPort());
    }
}
