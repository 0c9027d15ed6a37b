/*
 * Builds MysqlDbClient instances that share one connection pool, one executor pool and one timeout
 * checker, all made from the MySQL config file by init. init must run first: until then the static
 * fields are null, so the overloads without explicit pools pass nulls to the client, and the
 * id-generating overloads fail on the null counter.
 */
package com.prirotor.server.db.client.mysql;

import com.prirotor.server.db.Config;
import com.prirotor.server.db.ConfigLoader;
import com.prirotor.server.db.executor.TimeoutChecker;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class MysqlDbClientFactory {
	private static MysqlDbConnectionPool connectionPool;
	private static MysqlDbExecutorPool executorPool;
	private static TimeoutChecker timeoutChecker;
	private static AtomicLong generatorId;
	
	public static void init() throws Exception {
		List<MysqlDbConfig> defaultConfig= ConfigLoader.loadMysqlDbConfig(Config.MYSQL_DB_PATH);
		connectionPool = MysqlDbConnectionPool.create(defaultConfig);
		executorPool = MysqlDbExecutorPool.create(defaultConfig);
		timeoutChecker = new TimeoutChecker("default_mysql_timeoutChecker");
		timeoutChecker.start();
		generatorId = new AtomicLong();
	}
	
	public static MysqlDbClient create(){
		return MysqlDbClientFactory.create(connectionPool,executorPool,timeoutChecker);
	}
	
	public static MysqlDbClient create(long clientId){
		return MysqlDbClientFactory.create(clientId,connectionPool,executorPool,timeoutChecker);
	}
	
	public static MysqlDbClient create(TimeoutChecker timeoutChecker){
		return MysqlDbClientFactory.create(connectionPool,executorPool,timeoutChecker);
	}
	
	public static MysqlDbClient create(long clientId,TimeoutChecker timeoutChecker){
		return MysqlDbClientFactory.create(clientId,connectionPool,executorPool,timeoutChecker);
	}
	
	public static MysqlDbClient create(MysqlDbConnectionPool connectionPool,MysqlDbExecutorPool executorPool,TimeoutChecker timeoutChecker){
		// Ids come from a shared counter that starts at zero, so the first generated id is 1, the
		// next 2, and so on across all callers.
		return MysqlDbClientFactory.create(generatorId.incrementAndGet(),connectionPool,executorPool,timeoutChecker);
	}
	
	public static MysqlDbClient create(long clientId,MysqlDbConnectionPool connectionPool,MysqlDbExecutorPool executorPool,TimeoutChecker timeoutChecker){
		// Negative ids are made positive, so -7 and 7 give clients the same id.
		return new MysqlDbClientImp(Math.abs(clientId),connectionPool,executorPool,timeoutChecker);
	}
	
}
