/*
 * Maps each dbKey to a Druid DataSource and hands out connections by key. create builds one
 * DataSource per config entry and registers it under every dbKey that entry lists, so several keys
 * can share one pool of connections; get looks a key up and asks its DataSource for a connection.
 */
package com.prirotor.server.db.client.mysql;

import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MysqlDbConnectionPool {
	private static Logger logger = LogManager.getLogger("db");
	
	private Map<String, DataSource> dataSources=new HashMap<String, DataSource>();//避免出现同一配置里同一个key对应多个dataSource

	private MysqlDbConnectionPool() {
	}
	
	public Connection get(String dbKey) throws Exception{
		try {
			DataSource dataSource = dataSources.get(dbKey);
			if(dataSource == null){
				// An unknown key is raised as a NullPointerException, which the catch below logs
				// with the key before rethrowing it.
				throw new NullPointerException("没有"+dbKey+"对应连接池");
			}
			return dataSource.getConnection();
		} catch (Exception e) {
			logger.error(MessageFormat.format("获取{0}对应连接池错误",dbKey),e);
			throw e;
		}
	}
	
	public static MysqlDbConnectionPool create(List<MysqlDbConfig> list) throws Exception{
		try {
			MysqlDbConnectionPool connectionPool = new MysqlDbConnectionPool();
			for (MysqlDbConfig config : list) {
				DataSource dataSource = DruidDataSourceFactory.createDataSource(config.toProperties());
				if(dataSource==null)
					throw new NullPointerException("create dataSource is null");
				for(String dbKey:config.getDbKeys()){
					// A key already claimed by an earlier config entry aborts the whole build with
					// an exception, even if both entries name the same database.
					if(connectionPool.dataSources.containsKey(dbKey)){
						throw new Exception("dbKey重复，dbKey:"+dbKey);
					}
					connectionPool.dataSources.put(dbKey, dataSource);
				}
			}
			return connectionPool;
		} catch (Exception e) {
			logger.error("创建Mysql连接池错误",e);
			throw e;
		}
	}
}
