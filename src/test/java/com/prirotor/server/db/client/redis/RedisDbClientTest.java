package com.prirotor.server.db.client.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prirotor.server.db.Config;
import com.prirotor.server.db.client.mysql.MysqlDbClient;
import com.prirotor.server.db.client.mysql.MysqlDbClientFactory;
import com.prirotor.util.db.JedisConfig;
import com.prirotor.util.db.JedisUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RedisDbClientTest {
    static MysqlDbClient mysql;
    static Jedis jedis;

    static class Flush extends RedisDbFlushCallback {
        CompletableFuture<Boolean> done = new CompletableFuture<>();

        @Override
        public void onCalled(boolean success) {
            done.complete(success);
        }
    }

    static class Query extends RedisDbQueryCallback {
        CompletableFuture<Map<String, List<? extends DbRow>>> done = new CompletableFuture<>();

        @Override
        public void onCalled(boolean success, Map<String, List<? extends DbRow>> resultMap) {
            done.complete(resultMap);
        }
    }

    @BeforeClass
    public static void init() throws Exception {
        MysqlDbClientFactory.init();
        RedisDbClientFactory.init();
        mysql = MysqlDbClientFactory.create();
        mysql.updateSync("0", TestRow.CREATE);
        mysql.updateSync("0", "delete from " + TestRow.TABLE + " where role=512");
        JedisUtil.init(new JedisConfig("config/redis.properties"));
        jedis = JedisUtil.getInst().getJedis();
        jedis.del("prirotor_role_512", "prirotor_role_513", "prirotor_role_514", Config.FLUSH_LIST, Config.DELETE_PREFIX);
    }

    @Test
    public void queryReadsRedisFirstThenMysqlAndCachesRows() throws Exception {
        mysql.updateSync("0", "insert into " + TestRow.TABLE + " values (10, 512, 'x')");
        RedisDbClient client = RedisDbClientFactory.create();
        Query first = new Query();
        client.queryAsync(first, new RedisDbQueryRequest(TestRow.class, 512L, "prirotor_role_512", "rows",
                "select * from " + TestRow.TABLE + " where role=512"));
        assertEquals("x", ((TestRow) first.done.get(3, TimeUnit.SECONDS).get("rows").get(0)).getName());
        assertNotNull(jedis.hget("prirotor_role_512", "10"));

        mysql.updateSync("0", "update " + TestRow.TABLE + " set name='y' where id=10");
        Query second = new Query();
        client.queryAsync(second, new RedisDbQueryRequest(TestRow.class, 512L, "prirotor_role_512", "rows",
                "select * from " + TestRow.TABLE + " where role=512"));
        assertEquals("x", ((TestRow) second.done.get(3, TimeUnit.SECONDS).get("rows").get(0)).getName());
    }

    @Test
    public void flushWritesRowsAndFlushKeysToRedis() throws Exception {
        RedisDbClient client = RedisDbClientFactory.create();
        TestRow kept = new TestRow(20, 512, "new");
        TestRow gone = new TestRow(21, 512, "old");
        client.insertAsync(kept);
        client.insertAsync(gone);
        Flush inserted = new Flush();
        client.flushAsync(inserted);
        assertTrue(inserted.done.get(3, TimeUnit.SECONDS));

        kept.setName("changed");
        client.updateAsync(kept);
        client.deleteAsync(gone);
        Flush changed = new Flush();
        client.flushAsync(changed);
        assertTrue(changed.done.get(3, TimeUnit.SECONDS));
        assertTrue(client.isFlushDone());

        assertTrue(jedis.hget("prirotor_role_512", "20").contains("changed"));
        assertEquals(null, jedis.hget("prirotor_role_512", "21"));
        List<String> flushList = jedis.lrange(Config.FLUSH_LIST, 0, -1);
        assertTrue(flushList.contains("prirotor_role_512.20"));
        assertTrue(flushList.contains("DELETE.prirotor_role_512.21"));
        assertNotNull(jedis.hget(Config.DELETE_PREFIX, "DELETE.prirotor_role_512.21"));
    }

    @Test
    public void flushAnswersForAllItsRows() throws Exception {
        RedisDbClient client = RedisDbClientFactory.create();
        Flush empty = new Flush();
        client.flushAsync(empty);
        assertTrue(empty.done.get(3, TimeUnit.SECONDS));

        jedis.set("prirotor_role_513", "not a hash");
        client.insertAsync(new TestRow(24, 514, "ok"));
        client.insertAsync(new TestRow(25, 513, "refused"));
        Flush partly = new Flush();
        client.flushAsync(partly);
        assertFalse(partly.done.get(3, TimeUnit.SECONDS));
    }

    @Test(expected = Exception.class)
    public void repeatedInsertIsRefused() throws Exception {
        RedisDbClient client = RedisDbClientFactory.create();
        TestRow row = new TestRow(22, 512, "a");
        client.insertAsync(row);
        client.insertAsync(row);
    }

    @Test(expected = Exception.class)
    public void updateAfterDeleteIsRefused() throws Exception {
        RedisDbClient client = RedisDbClientFactory.create();
        TestRow row = new TestRow(23, 512, "a");
        client.deleteAsync(row);
        client.updateAsync(row);
    }
}
