/*
 * Repeatedly drains the Redis flush list into MySQL writes. Each round reads a bounded range of
 * keys and merges duplicates into counted FlushTasks. It then loads each task's JSON (clientId,
 * dbKey, executeSql) from Redis hashes and groups the tasks by dbKey and by the executor index
 * derived from clientId. It submits one MysqlWriteTask per group to that executor and waits on a
 * shared latch until all of them finish, so rounds never overlap. Keys whose data is missing,
 * malformed or has no executor are removed from the list. Missing plain keys are also tracked in
 * lostKeyMap until handleLostKey reports them.
 */
package com.prirotor.server.db.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirotor.server.db.Config;
import com.prirotor.server.db.client.mysql.MysqlDbConnectionPool;
import com.prirotor.server.db.client.mysql.MysqlDbExecutorPool;
import com.prirotor.server.db.executor.DbTaskExecutor;
import com.prirotor.server.db.executor.DbTaskExecutorGroup;
import com.prirotor.util.jediscalls.pool.JedisPool;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 从redis中读数据发到线程池中处理
 * 调用{@link com.prirotor.server.db.sync.MysqlWriteTask}处理
 */
public class RedisReadThread extends Thread{

    private static Logger logger = LogManager.getLogger("db");
    private JedisPool jedisPool;
    private JsonParser jsonParser;
    private MysqlDbExecutorPool executorPool;
    private MysqlDbConnectionPool connectionPool;
    /**
     * Used only by this thread; an entry stays until a later round's increase() returns 2, or
     * until a DELETE key for the same plain key finds its value.
     */
    private Map<String, LostKey> lostKeyMap;

    public RedisReadThread(JedisPool jedisPool, MysqlDbConnectionPool connectionPool, MysqlDbExecutorPool executorPool) {
        super("RedisReadThread");
        this.jedisPool = jedisPool;
        jsonParser = new JsonParser();
        this.connectionPool = connectionPool;
        this.executorPool = executorPool;
        lostKeyMap = new HashMap<>();
    }

    @Override
    public void run() {
        // The loop never exits; every failure is logged and the loop retries after a short pause.
        while (true){
            Jedis jedis = null;
            try {
                logger.info("请求redis获取需要执行的sql任务");
                jedis = jedisPool.getResource();
                // The lrange end index is inclusive, so up to SYNC_LIST_MAX_NUM + 1 entries are
                // read, starting from the head.
                List<String> keys = jedis.lrange(Config.FLUSH_LIST, 0, Config.SYNC_LIST_MAX_NUM);

                // Runs before query, so a key recorded as lost in this round is first aged at the
                // start of the next round.
                handleLostKey();

                if (keys.size() == 0){
                    logger.info(MessageFormat.format("redis没有需要执行的sql任务，线程休眠{0}秒", Config.SYNC_INTERVAL_SECOND));
                    Thread.sleep(Config.SYNC_INTERVAL_SECOND * 1000);
                    continue;
                }

                List<FlushTask> flushTasks = createFlushTaskList(keys);

                //查询内容
                Map<String, Map<Integer, List<FlushTask>>> flushTaskMap = query(flushTasks, jedis);
                //统计flushTask的个数
                int count = count(flushTaskMap);
                // Zero means query dropped every key read; the short sleep, rather than the full
                // interval, lets the loop quickly reach entries that may lie behind the removed
                // ones.
                if (count == 0){
                    Thread.sleep(100);
                    continue;
                }
                //初始化计数器
                CountDownLatch latch = new CountDownLatch(count);
                //分派任务给线程池
                for (Map.Entry<String, Map<Integer, List<FlushTask>>> dbEntry : flushTaskMap.entrySet()){
                    String dbKey = dbEntry.getKey();
                    //获取这个dbKey对应的线程池
                    DbTaskExecutorGroup group = executorPool.getDbTaskExecutorGroup(dbKey);
                    for (Map.Entry<Integer, List<FlushTask>> taskEntry : dbEntry.getValue().entrySet()){
                        DbTaskExecutor executor = group.getByIndex(taskEntry.getKey());
                        executor.submit(new MysqlWriteTask(latch, dbKey, taskEntry.getValue(), jedisPool, connectionPool));
                    }
                }
                logger.info(MessageFormat.format("分派{0}个任务到线程池处理，等待处理完成", latch.getCount()));
                //阻塞
                latch.await();
                logger.info("任务执行完成，循环继续");

            }catch (Throwable e){
                logger.error("run() error ", e);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {}
            }finally {
                try {
                    if (jedis != null)
                        jedis.close();
                } catch (Throwable throwable) {
                    logger.error("jedis close error", throwable);
                }
            }
        }
    }


    /**
     * Counts groups rather than FlushTasks; for example, db1 with indexes {0, 2} and db2 with {1}
     * gives 3.
     */
    private int count(Map<String, Map<Integer, List<FlushTask>>> flushTaskMap){
        int count = 0;
        for (Map.Entry<String, Map<Integer, List<FlushTask>>> entry : flushTaskMap.entrySet()){
            count += entry.getValue().size();
        }
        return count;
    }

    /**
     * Collapses duplicate keys, keeps first-seen order and counts the occurrences; for example,
     * [a, b, a] gives [a(2), b(1)].
     */
    private List<FlushTask> createFlushTaskList(List<String> keys){
        Map<String,FlushTask> filter = new HashMap<String, FlushTask>();
        List<FlushTask> l = new LinkedList<FlushTask>();
        for (String k : keys){
            //初始化FlushTask
            FlushTask flushTask = filter.get(k);
            if (flushTask == null){
                flushTask = new FlushTask(1, k);
                filter.put(k, flushTask);
                l.add(flushTask);
            }else {
                flushTask.addCount(1);
            }
        }
        return l;
    }

    /**
     * 查询出对应dbKey的threadIndex以及executeSql
     * @param flushTasks
     * @param jedis
     * @return
     */
    private Map<String, Map<Integer, List<FlushTask>>> query(List<FlushTask> flushTasks, Jedis jedis){

        //先将flushTask分组
        Map<String, Map<Integer, List<FlushTask>>> temp = new HashMap<String, Map<Integer, List<FlushTask>>>();

        Iterator<FlushTask> it = flushTasks.iterator();
        //从redis中查询对应的执行sql
        while (it.hasNext()) {
            FlushTask flushTask = it.next();
            String key = flushTask.getKey();
            String json = null;
            // A plain key "x.y" is read from hash x, field y; a three-part key starting with
            // DELETE_PREFIX is read from the DELETE_PREFIX hash using the whole key as the field.
            String[] parts = key.split("\\.");
            //如果是DELETE开头的key
            if (parts.length == 3 && Config.DELETE_PREFIX.equals(parts[0])){
                String realKey = parts[1]+"."+parts[2];
                json = jedis.hget(Config.DELETE_PREFIX, key);
                if (json != null){
                    // The delete value was found, so any lost record for the same plain key is
                    // cleared.
                    lostKeyMap.remove(realKey);
                }else {
                    logger.error(MessageFormat.format("Redis找不到要删除的key指向的值，key {0}", key));
                }
            }else if (parts.length == 2 ){
                json = jedis.hget(parts[0], parts[1]);
                if (json == null){
                    //如果从Redis中找不到对应的值，记录下lostKey
                    LostKey lostKey = lostKeyMap.get(key);
                    if (lostKey == null){
                        // Only the first miss is recorded; an existing entry keeps its own round
                        // count.
                        lostKeyMap.put(key, new LostKey(key));
                    }
                }
            }else {
                logger.error(MessageFormat.format("Flush key 解析失败,{0}", key));
            }

            if (json == null){
                //如果拿不到数据，则删除掉这条flushTask
                jedis.lrem(Config.FLUSH_LIST, flushTask.getCount(), key);
                continue;
            }

            try {
                //解析json
                JsonObject jsonObject = jsonParser.parse(json).getAsJsonObject();
                if (!jsonObject.has("clientId") || !jsonObject.has("dbKey") || !jsonObject.has("executeSql")){
                    logger.error(MessageFormat.format("json缺少字段,{0}", json));
                    jedis.lrem(Config.FLUSH_LIST, flushTask.getCount(), key);
                    continue;
                }
                long clientId = jsonObject.get("clientId").getAsLong();
                String dbKey = jsonObject.get("dbKey").getAsString();
                JsonArray executeSql = jsonObject.get("executeSql").getAsJsonArray();
                // getAsString does not return null for a present JSON string, so the has() checks
                // above carry most of this validation.
                if (dbKey == null || executeSql== null){
                    logger.error(MessageFormat.format("json缺少字段,{0}", json));
                    jedis.lrem(Config.FLUSH_LIST, flushTask.getCount(), key);
                    continue;
                }
                // The capacity of 2 is only a sizing hint; the list grows to fit any number of
                // statements.
                List<String> sqlList = new ArrayList<String>(2);
                for (JsonElement jsonElement : executeSql) {
                    sqlList.add(jsonElement.getAsString());
                }

                //设置需要执行的sql
                flushTask.setExecuteSql(sqlList);
                // addFlushTask returns false when no executor group exists for the dbKey; such a
                // task could never run, so it is dropped.
                if (!addFlushTask(clientId, dbKey, flushTask, temp)){
                    //没有对应的线程池, 无法执行
                    jedis.lrem(Config.FLUSH_LIST, flushTask.getCount(), key);
                }
            } catch (RuntimeException e) {
                logger.error(MessageFormat.format("json解析失败,{0}", json), e);
                jedis.lrem(Config.FLUSH_LIST, flushTask.getCount(), key);
            }
        }

        return temp;
    }


    /**
     * 获取线程下标index
     * @param dbKey
     * @return
     */
    private int getExecutorId(String dbKey, long clientId){
        DbTaskExecutorGroup group = executorPool.getDbTaskExecutorGroup(dbKey);
        if (group == null){
            logger.error(MessageFormat.format("找不到对应的线程，dbKey {0}", dbKey));
            // -1 is the "no group" signal that addFlushTask checks for.
            return -1;
        }
        return group.getExecutorIndex(clientId);
    }


    /**
     * temp = {dbKey={ThreadId={flushTask}
     *              }
     *         }
     * @param clientId
     * @param dbKey
     * @param flushTask
     * @param temp
     */
    private boolean addFlushTask(long clientId, String dbKey, FlushTask flushTask, Map<String, Map<Integer, List<FlushTask>>> temp){
        //获取对应的线程的index
        int executorId = getExecutorId(dbKey, clientId);
        if (executorId == -1){
            return false;
        }

        // The nested maps are created lazily, one per dbKey and then one list per executor index.
        Map<Integer, List<FlushTask>> map = temp.get(dbKey);
        if (map == null){
            map = new HashMap<Integer, List<FlushTask>>();
            temp.put(dbKey, map);
        }

        List<FlushTask> flushTasks = map.get(executorId);
        if (flushTasks == null){
            flushTasks = new LinkedList<FlushTask>();
            map.put(executorId, flushTasks);
        }

        flushTasks.add(flushTask);
        return true;
    }

    /**
     * 处理Lostkey
     * 从Map中删除连续两轮找不到值的key
     */
    private void handleLostKey(){
        Iterator<Map.Entry<String, LostKey>> iterator = lostKeyMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, LostKey> e = iterator.next();
            LostKey lostKey = e.getValue();
            int round = lostKey.increase();
            //连续两轮没有在Redis中找到对应的key，记录错误日志
            if (round == 2){
                logger.warn(MessageFormat.format("Redis里找不到对应key值的value，key {0}", lostKey.getKey()));
                iterator.remove();
            }
        }
    }
}
