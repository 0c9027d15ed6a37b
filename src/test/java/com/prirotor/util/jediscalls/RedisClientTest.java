package com.prirotor.util.jediscalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirotor.util.DbVersionManager;
import com.prirotor.util.callback.CallbackResult;
import com.prirotor.util.db.JedisConfig;
import com.prirotor.util.db.JedisUtil;
import com.prirotor.util.jediscalls.client.RedisClientImpl;
import com.prirotor.util.jediscalls.func.ServerIdManager;
import com.prirotor.util.jediscalls.msg.request.hash.HgetRequest;
import com.prirotor.util.jediscalls.msg.request.string.GetRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Response;

public class RedisClientTest {
    static final String P = "prirotor.test.";
    static RedisClient client;

    public static class Answer extends RedisCallback {
        CompletableFuture<Object> future = new CompletableFuture<>();

        @Override
        protected void onCalled0(Object response) {
            future.complete(response);
        }

        @Override
        protected void onFailed(CallbackResult result) {
            future.complete(result);
        }

        public Object get(int seconds) throws Exception {
            return future.get(seconds, TimeUnit.SECONDS);
        }
    }

    @BeforeClass
    public static void init() throws Exception {
        RedisClientUtil.init();
        client = RedisClientUtil.getClient();
        client.del(P + "s", P + "h", P + "n", P + "nx", P + "xx", P + "a", P + "b");
    }

    @Test
    public void synchronousCalls() {
        assertEquals("OK", client.set(P + "s", "v"));
        assertEquals("v", client.get(P + "s"));

        client.hset(P + "h", "f1", "1");
        Map<String, String> more = new HashMap<>();
        more.put("f2", "2");
        client.hmset(P + "h", more);
        assertEquals("1", client.hget(P + "h", "f1"));
        // 同步调用方与pipeline线程读取同一个Response, 每次都须得到结果
        for (int i = 0; i < 1000; i++) {
            assertEquals(2, client.hgetAll(P + "h").size());
        }
        client.hdel(P + "h", "f1");
        assertNull(client.hget(P + "h", "f1"));
        assertNull(client.get(P + "missing"));

        assertEquals(1, client.incr(P + "n"));
        assertEquals(5, client.hincrBy(P + "h", "c", 5));
        assertEquals(Long.valueOf(1), client.expire(P + "h", 60));

        assertEquals("OK", client.set(P + "nx", "1", "NX", "EX", 60));
        assertNull(client.set(P + "nx", "2", "NX", "EX", 60));
        assertEquals("1", client.get(P + "nx"));
        assertNull(client.set(P + "xx", "1", "XX", null, 0));
        assertNull(client.get(P + "xx"));

        String sha = client.scriptLoad("return redis.call('get', KEYS[1])");
        assertEquals("v", client.evalsha(sha, 1, P + "s"));
        assertEquals(2, client.time().size());
    }

    @Test
    public void asyncCallGetsAnswer() throws Exception {
        client.set(P + "a", "async");
        Answer answer = new Answer();
        client.getAsync(P + "a", answer);
        assertEquals("async", ((Response<?>) answer.get(3)).get());
    }

    @Test
    public void errorReplyFailsOnlyItsRequest() throws Exception {
        client.set(P + "a", "async");
        Answer wrongType = new Answer();
        client.hgetAsync(P + "a", "f", wrongType);
        Answer next = new Answer();
        client.getAsync(P + "a", next);
        assertEquals(CallbackResult.FAILURE, wrongType.get(3));
        assertEquals("async", ((Response<?>) next.get(3)).get());
    }

    @Test
    public void combinedRequestCallsBackOnceWithAllKeys() throws Exception {
        client.set(P + "a", "1");
        client.hset(P + "b", "f", "2");
        Map<String, RedisRequest> requests = new LinkedHashMap<>();
        requests.put("x", new GetRequest(P + "a"));
        requests.put("y", new HgetRequest(P + "b", "f"));
        Answer answer = new Answer();
        client.combineRequest(requests, answer);
        Map<?, ?> data = (Map<?, ?>) answer.get(3);
        assertEquals("1", data.get("x"));
        assertEquals("2", data.get("y"));
    }

    @Test
    public void asyncCallFailsWhenRedisDoesNotAnswer() throws Exception {
        File file = File.createTempFile("redis", ".properties");
        Files.write(file.toPath(), Arrays.asList("redis.ip=127.0.0.1", "redis.port=1", "jedis.pool.maxWaitMillis=100"));
        RedisClient.CHECK_TIME = 200;
        RedisClient.CHECK_TIME_OUT = 1000;
        RedisClient closed = new RedisClientImpl(file.getPath());
        Answer answer = new Answer();
        closed.getAsync(P + "a", answer);
        assertEquals(CallbackResult.TIMEOUT, answer.get(5));
    }

    @Test
    public void serverIdsByRoleAndAccount() {
        ServerIdManager.setServerId(90001L, "prirotor-test-account", 3);
        assertEquals(3, ServerIdManager.getServerId(90001L));
        assertEquals(3, ServerIdManager.getServerId("prirotor-test-account"));
        ServerIdManager.delServerId(90001L);
        ServerIdManager.delServerId("prirotor-test-account");
        assertEquals(0, ServerIdManager.getServerId(90001L));
        assertEquals(0, ServerIdManager.getServerId("prirotor-test-account"));
    }

    @Test
    public void dataVersionsGrow() {
        long comm = DbVersionManager.incCommVersion();
        assertTrue(DbVersionManager.incCommVersion() > comm);
        DbVersionManager.initRoleVersion(90002L);
        long base = DbVersionManager.getRoleVersion(90002L);
        long role = DbVersionManager.incRoleVersion(90002L);
        assertTrue(DbVersionManager.incRoleVersion(90002L) > role);
        // the sequence grows past 15 bits into the timestamp's lowest bit
        client.hset("inc", "90002", String.valueOf(Long.lowestOneBit(base) - 1));
        assertTrue(DbVersionManager.incRoleVersion(90002L) > role);
        DbVersionManager.clear(90002L);
        assertEquals(0, DbVersionManager.getRoleVersion(90002L));

        // a role never initialised
        long first = DbVersionManager.incRoleVersion(90003L);
        assertTrue(DbVersionManager.incRoleVersion(90003L) > first);
        DbVersionManager.clear(90003L);
    }

    @Test
    public void jedisUtilLendsAndTakesBack() {
        JedisUtil.init(new JedisConfig("config/redis.properties"));
        Jedis jedis = JedisUtil.getInst().getJedis();
        assertNotNull(jedis.ping());
        assertEquals(1, JedisUtil.getInst().getActiveInstance());
        JedisUtil.getInst().recycleJedis(jedis);
        assertEquals(0, JedisUtil.getInst().getActiveInstance());
    }
}
