/*
 * Records a row's version and its insert, update and delete flags when it is constructed, so later
 * changes to those values on the row don't alter the snapshot. The row itself is held by
 * reference, and the JSON is attached later through setJson.
 */
package com.prirotor.server.db.client.redis;

public class DbRowSnap {
	private DbRow 		dbRow;
	private long 		version;
	private String		json;
	private boolean		isInsert;	// 是否插入
	private boolean		isUpdate;	// 是否更新
	private boolean		isDelete;	// 是否删除
	
	public DbRowSnap(DbRow dbRow) {
		this.dbRow = dbRow;
		this.version = dbRow.getVersion();
		this.isUpdate = dbRow.isUpdate();
		this.isDelete = dbRow.isDelete();
		this.isInsert = dbRow.isInsert();
	}

	public void setJson(String json) {
		this.json = json;
	}

	public DbRow getDbRow() {
		return dbRow;
	}
	
	public String getJson() {
		return json;
	}

	public long getVersion() {
		return version;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public boolean isInsert() {
		return isInsert;
	}

	public boolean isUpdate() {
		return isUpdate;
	}
}
