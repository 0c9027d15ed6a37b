/*
 * init builds the shared RedisClient from a properties file, then runs ServerIdManager.init;
 * getClient returns that client.
 */
package com.prirotor.util.jediscalls;

import com.prirotor.util.jediscalls.client.RedisClientImpl;
import com.prirotor.util.jediscalls.func.ServerIdManager;

public class RedisClientUtil {
    /**
     * Volatile, so a client set by init is visible to other threads.
     */
    private volatile static RedisClient redisClient;

    public static void init() throws Exception{
        redisClient = new RedisClientImpl("config/redis.properties");
        ServerIdManager.init();
    }

    public static RedisClient getClient() {
        return redisClient;
    }
}
