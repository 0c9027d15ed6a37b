/*
 * Maps each dbKey to a DbTaskExecutorGroup sized by its config entry's thread count. Keys listed
 * by one entry share one group, and get narrows that group to a single executor chosen from the
 * client id.
 */
package com.prirotor.server.db.client.mysql;

import com.prirotor.server.db.executor.DbTaskExecutor;
import com.prirotor.server.db.executor.DbTaskExecutorGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MysqlDbExecutorPool {

	private Map<String, DbTaskExecutorGroup> executorGroups = new HashMap<String, DbTaskExecutorGroup>();

	private MysqlDbExecutorPool(){
		
	}
	
	public DbTaskExecutor get(String dbKey,long clientId){
		DbTaskExecutorGroup executors = getDbTaskExecutorGroup(dbKey);
		return executors.getByClientId(clientId);
	}
	
	public DbTaskExecutorGroup getDbTaskExecutorGroup(String dbKey){
		DbTaskExecutorGroup executors=executorGroups.get(dbKey);
		if(executors==null)
			throw new NullPointerException("不存在"+dbKey+"的数据库线程池");
		return executors;
	}
	
	public static MysqlDbExecutorPool create(List<MysqlDbConfig> list) throws Exception{
		MysqlDbExecutorPool pool = new MysqlDbExecutorPool();
		for(MysqlDbConfig config:list){
			// threadNum is held as text and parsed here, so a non-numeric value stops creation
			// with a NumberFormatException.
			DbTaskExecutorGroup group = new DbTaskExecutorGroup(Integer.parseInt(config.getThreadNum()),config.getDbName());
			for(String dbKey:config.getDbKeys()){
				if(pool.executorGroups.containsKey(dbKey)){
					throw new Exception("MysqlDbExecutorPool create fail dbKey repeated "+dbKey);
				}
				pool.executorGroups.put(dbKey, group);
			}
		}
		return pool;
	}
}
