/*
 * Abstract base for a row that is cached as one field of a Redis hash and stored in MySQL:
 * subclasses give the hash key, the field key, the database key and the SQL text. The transient
 * flags and version mark pending insert, update or delete work, are skipped by Gson's default
 * serialization, and are copied into DbRowSnap. executeSql, dbKey and clientId are plain fields,
 * so they are serialized with the row.
 */
package com.prirotor.server.db.client.redis;

import java.util.List;

/**
 * 描述 数据库行
 */
public abstract class DbRow {

	/*******************redis database*******************/
	// key
	public abstract String firstKey();
	
	// sub key
	public abstract String secondKey();
	/*******************mysql database*******************/
	// mysql dbKey
	public abstract String dbKey();
	
	// 插入mysql
	public abstract String insertSql();
	
	// 更新mysql
	public abstract String updateSql();
	
	// 删除mysql
	public abstract String deleteSql();
	/*******************database*******************/
	/**
	 * 不用持久化至数据库
	 */
	private transient boolean				isInsert;	// 是否插入
	private transient boolean				isUpdate;	// 是否更新
	private transient boolean				isDelete;	// 是否删除
	/**
	 * Copied into DbRowSnap together with the three flags, so a snapshot keeps the version the row
	 * had when it was taken.
	 */
	private transient long 					version;	// 版本，服务器做冲突处理
	
	/**
	 * 需要持久化道数据库
	 */
	private List<String>					executeSql;	// sql
	private String							dbKey;		// dbKey
	private long							clientId;	// clientId
	
	/**
	 * Resets the version and all three flags together, leaving executeSql, dbKey and clientId
	 * unchanged.
	 */
	final void clearState(){
		version = 0;
		isDelete = false;
		isUpdate = false;
		isInsert = false;
	}
	
	final long getClientId() {
		return clientId;
	}

	final void setClientId(long clientId) {
		this.clientId = clientId;
	}

	final String getDbKey() {
		return dbKey;
	}

	final void setDbKey(String dbKey) {
		this.dbKey = dbKey;
	}
	
	final List<String> getExecuteSql() {
		return executeSql;
	}

	final void setExecuteSql(List<String> executeSql) {
		this.executeSql = executeSql;
	}
	
	final long getVersion() {
		return version;
	}

	final void setVersion(long version) {
		this.version = version;
	}

	final boolean isInsert() {
		return isInsert;
	}

	final void setInsert(boolean isInsert) {
		this.isInsert = isInsert;
	}

	final boolean isUpdate() {
		return isUpdate;
	}

	final void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
	
	final boolean isDelete() {
		return isDelete;
	}

	final void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
}
