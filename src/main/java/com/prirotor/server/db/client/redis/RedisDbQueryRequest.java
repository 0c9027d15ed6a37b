/*
 * Holds one query's row class, database key, Redis hash key, response key and SQL.
 * RedisDbQueryTask reads these to try Redis first and fall back to MySQL.
 */
package com.prirotor.server.db.client.redis;

import com.prirotor.util.uid.IdHelper;

public class RedisDbQueryRequest {
	private Class<? extends DbRow>			clazz;
	private String							dbKey;
	private String                          redisFirstKey;
	private String							respKey;
	private String							sql;
	
	public RedisDbQueryRequest(Class<? extends DbRow> clazz, long roleId, String redisFirstKey, String respKey, String sql) {
		// The roleId form takes the database key from IdHelper.analyzeDbId(roleId), converted to a
		// string.
		this(clazz, String.valueOf(IdHelper.analyzeDbId(roleId)), redisFirstKey, respKey, sql);
	} 
	public RedisDbQueryRequest(Class<? extends DbRow> clazz, String dbKey, String redisFirstKey, String respKey, String sql) {
		this.clazz = clazz;
		this.dbKey = dbKey;
		this.redisFirstKey = redisFirstKey;
		this.respKey = respKey;
		this.sql = sql;
	}
	
	public Class<? extends DbRow> getClazz() {
		return clazz;
	}
	
	public String getDbKey() {
		return dbKey;
	}
	
	public String getRedisFirstKey() {
		return redisFirstKey;
	}
	
	public String getRespKey() {
		return respKey;
	}

	public String getSql() {
		return sql;
	}
}
