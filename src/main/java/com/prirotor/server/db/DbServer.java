package com.prirotor.server.db;

import com.prirotor.bootstrap.AbstractServer;
import com.prirotor.server.db.client.mysql.MysqlDbConfig;
import com.prirotor.server.db.client.mysql.MysqlDbConnectionPool;
import com.prirotor.server.db.client.mysql.MysqlDbExecutorPool;
import com.prirotor.server.db.sync.RedisReadThread;
import com.prirotor.util.LogUtil;
import com.prirotor.util.jediscalls.pool.JedisPool;

import java.util.List;

/**
 * 数据同步服务器: 把Redis中FLUSH_LIST的数据写入mysql
 */
public class DbServer extends AbstractServer {

    public DbServer() {
        super("db");
    }

    @Override
    public void start() throws Exception {
        LogUtil.init();
        JedisPool jedisPool = JedisPool.build(ConfigLoader.loadJedisPoolConfig(Config.REDIS_SYNC_PATH));
        List<MysqlDbConfig> mysqlDbConfigs = ConfigLoader.loadMysqlDbConfig(Config.MYSQL_DB_PATH);
        RedisReadThread readThread = new RedisReadThread(jedisPool, MysqlDbConnectionPool.create(mysqlDbConfigs),
                MysqlDbExecutorPool.create(mysqlDbConfigs));
        readThread.setDaemon(true);
        readThread.start();
        setStartTimestamp();
        LogUtil.info("数据同步服务启动成功");
    }

    @Override
    public void stop() {
        LogUtil.info("数据同步服务停止");
    }
}
