package com.prirotor.util.jediscalls.client;

import static org.junit.Assert.assertEquals;

import com.prirotor.util.callback.CallbackResult;
import com.prirotor.util.jediscalls.RedisClientTest.Answer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 用本机redis-server在config/redis_cluster.properties的端口上启动单节点集群
 */
public class ClusterRedisTest {
    static Process redis;

    @BeforeClass
    public static void startCluster() throws Exception {
        File dir = Files.createTempDirectory("cluster").toFile();
        redis = new ProcessBuilder("redis-server", "--port", "7379", "--bind", "127.0.0.1", "--cluster-enabled", "yes",
                "--save", "", "--appendonly", "no", "--dir", dir.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "redis.log")).start();
        Jedis jedis = null;
        for (int i = 0; jedis == null; i++) {
            try {
                jedis = new Jedis("127.0.0.1", 7379);
                jedis.ping();
            } catch (Exception e) {
                jedis = null;
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        int[] slots = new int[16384];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        jedis.clusterAddSlots(slots);
        while (!jedis.clusterInfo().contains("cluster_state:ok")) {
            Thread.sleep(100);
        }
        jedis.close();
    }

    @AfterClass
    public static void stopCluster() {
        redis.destroy();
    }

    static Object await(Answer answer) throws Exception {
        return answer.get(3);
    }

    @Test
    public void asyncCallsRunAgainstCluster() throws Exception {
        ClusterRedis cluster = new ClusterRedis();
        Answer set = new Answer();
        cluster.setAsync("k", "v", set);
        assertEquals("OK", await(set));
        Answer get = new Answer();
        cluster.getAsync("k", get);
        assertEquals("v", await(get));

        Answer hset = new Answer();
        cluster.hsetAsync("h", "f", "1", hset);
        assertEquals(1L, await(hset));
        Answer hget = new Answer();
        cluster.hgetAsync("h", "f", hget);
        assertEquals("1", await(hget));

        Answer wrongType = new Answer();
        cluster.hgetAsync("k", "f", wrongType);
        assertEquals(CallbackResult.FAILURE, await(wrongType));

        Answer del = new Answer();
        cluster.delAsync(del, "k", "h");
        assertEquals(2L, await(del));
    }
}
