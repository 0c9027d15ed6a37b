/*
 * Writes the SQL of a group of FlushTasks for one dbKey to MySQL, then removes their entries from
 * the Redis flush list. execute first runs every statement of every task as one batch in a single
 * transaction. If that commits, each task is removed from Redis; if not, each task is replayed on
 * its own. A replayed task is removed only when its statements ran or failed with a primary-key or
 * syntax error. In every case execute counts down the shared latch, so the thread waiting on it
 * can continue.
 */
package com.prirotor.server.db.sync;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;
import com.prirotor.server.db.Config;
import com.prirotor.server.db.client.mysql.MysqlDbConnectionPool;
import com.prirotor.server.db.executor.DbTask;
import com.prirotor.util.jediscalls.pool.JedisPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 将数据更新到数据库
 * 调用方能保证：
 * 1.每次更新的FlushTask用一次MysqlWriteTask
 * 2.每个FlushTask包含的sql语句都只能同数据库一起操作
 */
public class MysqlWriteTask implements DbTask {

    private static Logger logger = LogManager.getLogger("db");
    private MysqlDbConnectionPool mysqlDbConnectionPool;
    private JedisPool jedisPool;
    private List<FlushTask> flushTasks;
    private String dbKey;
    /**
     * Shared by all tasks dispatched in one round; each MysqlWriteTask counts it down exactly
     * once.
     */
    private CountDownLatch countDownLatch;

    public MysqlWriteTask(CountDownLatch countDownLatch, String dbKey, List<FlushTask> flushTasks, JedisPool jedisPool, MysqlDbConnectionPool mysqlDbConnectionPool){
        this.countDownLatch = countDownLatch;
        this.dbKey = dbKey;
        this.flushTasks = flushTasks;
        this.jedisPool = jedisPool;
        this.mysqlDbConnectionPool = mysqlDbConnectionPool;
    }



    @Override
    public void execute() {
        try {
            //尝试批处理更新
            boolean batchOk = batchExecute();
            //如果批处理更新不成功，尝试单个sql执行
            if (batchOk){
                // The batch committed, so every task's SQL is in the database and its flush-list
                // entries can go.
                for (FlushTask flushTask : flushTasks){
                    this.removeFlushTaskInRedis(flushTask);
                }
            }else {
                // The batch was rolled back, so nothing from it persisted; replaying per task
                // means one bad statement only holds back its own task.
                for (FlushTask flushTask : flushTasks){
                    singleExecute(flushTask);
                }
            }
        }catch (Exception e){
            // Mainly reached when rollback inside batchExecute throws; nothing is removed or
            // retried, so the entries stay in Redis for a later round.
            logger.error("MysqlWriteTask execute() error", e);
        }finally {
            // In finally so the latch still reaches zero after a failure; otherwise the waiting
            // reader would block forever.
            countDownLatch.countDown();
        }

    }

    private boolean batchExecute() throws SQLException {
        Connection connection = null;
        Statement statement = null;
        try {
            //获取mysql连接
            connection = mysqlDbConnectionPool.get(dbKey);
            // With autocommit off, the batch and the commit are atomic: either all statements of
            // all tasks land or the rollback undoes them.
            connection.setAutoCommit(false); //不自动提交事务

            statement = connection.createStatement();

            for (FlushTask flushTask : flushTasks){
                List<String> executeSql = flushTask.getExecuteSql();
                for (String sql : executeSql){
                    statement.addBatch(sql);
                }
            }
            statement.executeBatch();
            connection.commit();

        }catch (Exception e){
            // The connection is null if the pool call failed; rollback can itself throw, and that
            // SQLException escapes to execute.
            if (connection != null)
                connection.rollback();
            logger.error("批处理更新数据库失败", e);
            return false;
        }finally {
            close(statement);
            close(connection);
        }
        return true;
    }

    private void removeFlushTaskInRedis(FlushTask flushTask){
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            //根据count先删除以前的老数据
            jedis.lrem(Config.FLUSH_LIST, flushTask.getCount(), flushTask.getKey());
        }catch (Exception e){
            // The failure is only logged, so the entry stays in the list and its SQL runs again in
            // a later round.
            logger.error(e);
        }finally {
            if (jedis != null)
                jedis.close();
        }
    }

    private void singleExecute(FlushTask flushTask){
        //批处理失败，单个sql更新
        Connection connection = null;
        try{
            connection = mysqlDbConnectionPool.get(dbKey);
            List<String> list = flushTask.getExecuteSql();
            for (String sql : list){
                Statement statement = null;
                try {
                    statement = connection.createStatement();
                    statement.executeUpdate(sql);
                }catch (Exception e){
                    //主键冲突异常
                    if (e instanceof MySQLIntegrityConstraintViolationException && e.getMessage().endsWith("'PRIMARY'")){
                        logger.error("sql主键冲突," + sql);
                        continue;
                    }else if (e instanceof MySQLSyntaxErrorException){
                        logger.error("sql解析错误," + sql, e);
                        continue;
                    }else {
                        //未知错误时保留Redis中的flushTask
                        logger.error("未知错误", e);
                        // Returning before removeFlushTaskInRedis keeps the task in Redis so a
                        // later round retries it.
                        return;
                    }
                }finally {
                    close(statement);
                }
            }

            //将此flushTask从Redis中删除
            removeFlushTaskInRedis(flushTask);

        }catch (Exception e){
            // For example, no connection could be obtained; the task is not removed and stays
            // queued.
            logger.error("单个FlushTask更新数据库失败", e);
        }finally {
            close(connection);
        }
    }

    /**
     * Both close helpers swallow errors so cleanup in finally never hides the method's outcome.
     */
    private void close(Statement statement){
        try {
            if (statement != null)
                statement.close();
        }catch (Exception e){
            logger.error("关闭statement异常", e);
        }
    }

    private void close(Connection connection){
        try {
            if (connection != null)
                connection.close();
        }catch (Exception e){
            logger.error("关闭connection异常", e);
        }
    }
}
