package com.prirotor.server.db.client.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirotor.server.db.client.redis.TestRow;
import com.prirotor.util._HashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class MysqlDbClientTest {
    static MysqlDbClient client;

    static class Query<T> extends MysqlDbQueryCallback<T> {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        List<T> value;
        long timeout = 8000;

        @Override
        public void onCalled(boolean success, List<T> value) {
            this.value = value;
            done.complete(success);
        }

        @Override
        public long timeoutMs() {
            return timeout;
        }
    }

    @BeforeClass
    public static void init() throws Exception {
        MysqlDbClientFactory.init();
        client = MysqlDbClientFactory.create();
        client.updateSync("0", TestRow.CREATE);
        client.updateSync("0", "delete from " + TestRow.TABLE);
        client.updateSync("0", "insert into " + TestRow.TABLE + " values (1, 256, 'a'), (2, 256, 'b')");
    }

    @Test
    public void syncQueriesToRowsBeansAndMaps() throws Exception {
        List<_HashMap> rows = client.querySync("select * from " + TestRow.TABLE + " order by id", "0");
        assertEquals(2, rows.size());
        assertEquals("b", rows.get(1).get("name"));

        List<TestRow> beans = client.queryBeanSync("select * from " + TestRow.TABLE + " order by id", "0", TestRow.class);
        assertEquals("a", beans.get(0).getName());

        Map<Long, TestRow> byId = client.queryBeanMapSync("select * from " + TestRow.TABLE, "0", TestRow.class, "id", HashMap.class);
        assertEquals("b", byId.get(2L).getName());
    }

    @Test(expected = Exception.class)
    public void beanMapRefusesDuplicateKey() throws Exception {
        client.queryBeanMapSync("select * from " + TestRow.TABLE, "0", TestRow.class, "role", HashMap.class);
    }

    @Test
    public void asyncQueriesAndUpdates() throws Exception {
        Query<_HashMap> rows = new Query<>();
        client.queryAsync("select * from " + TestRow.TABLE, "0", rows);
        assertTrue(rows.done.get(5, TimeUnit.SECONDS));
        assertEquals(2, rows.value.size());

        Query<TestRow> beans = new Query<>();
        client.queryBeanAsync("select * from " + TestRow.TABLE + " where id=2", "0", TestRow.class, beans);
        assertTrue(beans.done.get(5, TimeUnit.SECONDS));
        assertEquals("b", beans.value.get(0).getName());

        final CompletableFuture<Boolean> updated = new CompletableFuture<>();
        client.updateAsync("0", "update " + TestRow.TABLE + " set name='c' where id=2", new MysqlDbUpdateCallback() {
            @Override
            public void onCalled(boolean success) {
                updated.complete(success);
            }
        });
        assertTrue(updated.get(5, TimeUnit.SECONDS));
        assertEquals("c", client.querySync("select name from " + TestRow.TABLE + " where id=2", "0").get(0).get("name"));
        client.updateSync("0", "update " + TestRow.TABLE + " set name='b' where id=2");
    }

    @Test
    public void asyncCallOutlivingItsTimeoutGetsFalse() throws Exception {
        Query<_HashMap> slow = new Query<>();
        slow.timeout = 100;
        client.queryAsync("select sleep(3)", "0", slow);
        assertFalse(slow.done.get(5, TimeUnit.SECONDS));
    }
}
