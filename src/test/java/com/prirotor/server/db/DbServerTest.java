package com.prirotor.server.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirotor.server.db.client.mysql.MysqlDbClient;
import com.prirotor.server.db.client.mysql.MysqlDbClientFactory;
import com.prirotor.server.db.client.redis.RedisDbClient;
import com.prirotor.server.db.client.redis.RedisDbClientFactory;
import com.prirotor.server.db.client.redis.RedisDbFlushCallback;
import com.prirotor.server.db.client.redis.TestRow;
import com.prirotor.util.db.JedisConfig;
import com.prirotor.util.db.JedisUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class DbServerTest {

    /** 插入语句写错的行 */
    public static class BadRow extends TestRow {
        public BadRow() {
        }

        BadRow(long id, long role, String name) {
            super(id, role, name);
        }

        @Override
        public String insertSql() {
            return "insert into";
        }
    }

    static void flush(RedisDbClient client) throws Exception {
        final CompletableFuture<Boolean> done = new CompletableFuture<>();
        client.flushAsync(new RedisDbFlushCallback() {
            @Override
            public void onCalled(boolean success) {
                done.complete(success);
            }
        });
        assertTrue(done.get(3, TimeUnit.SECONDS));
    }

    static MysqlDbClient mysql;
    static Jedis jedis;

    @BeforeClass
    public static void start() throws Exception {
        Config.SYNC_INTERVAL_SECOND = 1;
        MysqlDbClientFactory.init();
        RedisDbClientFactory.init();
        mysql = MysqlDbClientFactory.create();
        mysql.updateSync("0", TestRow.CREATE);
        mysql.updateSync("0", "delete from " + TestRow.TABLE + " where role in (768, 769)");
        JedisUtil.init(new JedisConfig("config/redis.properties"));
        jedis = JedisUtil.getInst().getJedis();
        jedis.del("prirotor_role_768", "prirotor_role_769", Config.FLUSH_LIST, Config.DELETE_PREFIX);
        new DbServer().start();
    }

    static void awaitSynced() throws Exception {
        for (int i = 0; i < 100 && jedis.llen(Config.FLUSH_LIST) > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(Long.valueOf(0), jedis.llen(Config.FLUSH_LIST));
    }

    @Test
    public void flushedRowsReachMysqlPastABadStatement() throws Exception {
        mysql.updateSync("0", "insert into " + TestRow.TABLE + " values (33, 768, 'd')");
        RedisDbClient client = RedisDbClientFactory.create();
        TestRow row = new TestRow(30, 768, "i");
        client.insertAsync(row);
        client.insertAsync(new BadRow(31, 768, "bad"));
        flush(client);
        row.setName("u");
        client.updateAsync(row);
        client.deleteAsync(new TestRow(33, 768, "d"));
        flush(client);

        awaitSynced();
        assertEquals("[{row=30:u}]", mysql.querySync("select concat(id, ':', name) as row from " + TestRow.TABLE + " where role=768", "0").toString());
    }

    /** 值不是json对象, 或dbKey没有对应线程池的flush任务被丢弃, 不挡住后面的任务 */
    @Test
    public void unusableEntriesAreDroppedAndTheRestSynced() throws Exception {
        jedis.hset("prirotor_role_769", "40", "[]");
        jedis.hset("prirotor_role_769", "41", "{\"clientId\":769,\"dbKey\":\"9\",\"executeSql\":[\"insert into "
                + TestRow.TABLE + " values (41, 769, 'x')\"]}");
        jedis.hset("prirotor_role_769", "42", "{\"clientId\":769,\"dbKey\":\"0\",\"executeSql\":[\"insert into "
                + TestRow.TABLE + " values (42, 769, 'ok')\"]}");
        jedis.rpush(Config.FLUSH_LIST, "prirotor_role_769.40", "prirotor_role_769.41", "prirotor_role_769.42");

        awaitSynced();
        assertEquals("[{row=42:ok}]", mysql.querySync("select concat(id, ':', name) as row from " + TestRow.TABLE + " where role=769", "0").toString());
    }
}
