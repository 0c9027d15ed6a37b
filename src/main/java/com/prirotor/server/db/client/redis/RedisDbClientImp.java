/*
 * Buffers row changes in memory and hands them to Redis through tasks run on this client's
 * executor. Insert, update and delete flag a DbRow, stamp it with a new version from a shared
 * counter and keep it in a set guarded by setLock. A flush serializes every pending row into a
 * snapshot list for a RedisDbFlushTask, which reports each written row back through flushSuccess.
 * Each query request becomes its own RedisDbQueryTask, and all of them share one callback.
 */
package com.prirotor.server.db.client.redis;

import com.google.gson.Gson;
import com.prirotor.server.db.client.mysql.MysqlDbClient;
import com.prirotor.server.db.client.mysql.MysqlDbClientFactory;
import com.prirotor.server.db.executor.DbTask;
import com.prirotor.server.db.executor.DbTaskExecutorGroup;
import com.prirotor.server.db.executor.TimeoutChecker;
import com.prirotor.util.jediscalls.pool.JedisPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 描述 redisDbClient 实现
 */
public class RedisDbClientImp implements RedisDbClient{
	private static Logger				logger = LogManager.getLogger("db");
	
	private long						clientId;
	private DbTaskExecutorGroup			executorGroup;
	private JedisPool					jedisPool;
	private TimeoutChecker				timeoutChecker;
	
	private MysqlDbClient				mysqlDbClient;
	/**
	 * Counter incremented under setLock on every insert, update or delete; a row's stamped value
	 * lets flushSuccess tell whether the row changed after its snapshot.
	 */
	private long                        version;
	private Set<DbRow>                  dbRowSet;
	private Object                     	setLock;
	
	private Gson						gson;
	
	
	RedisDbClientImp(long clientId, DbTaskExecutorGroup executorGroup, JedisPool jedisPool, TimeoutChecker timeoutChecker) {
		this.clientId = clientId;
		this.executorGroup = executorGroup;
		this.jedisPool = jedisPool;
		this.timeoutChecker = timeoutChecker;
		
		this.mysqlDbClient = MysqlDbClientFactory.create(clientId);
	    this.version = 0;
	    this.dbRowSet = new HashSet<DbRow>();
	    this.gson = new Gson();
		this.setLock = new Object();
	}
	
	@Override
	public void queryAsync(RedisDbQueryCallback callback, RedisDbQueryRequest... requests) throws Exception {
		if (callback == null) {
			throw new NullPointerException("RedisDbQueryCallback");
		}
		if (requests == null || requests.length == 0) {
			throw new NullPointerException("RedisDbQueryRequest");
		}
		queryAsync(callback, Arrays.asList(requests));
	}

	@Override
	public void queryAsync(RedisDbQueryCallback callback, List<RedisDbQueryRequest> requests) throws Exception {
		if (callback == null) {
			throw new NullPointerException("RedisDbQueryCallback");
		}
		if (requests == null || requests.size() == 0) {
			throw new NullPointerException("RedisDbQueryRequest");
		}
		// Sets the expected result count to the number of requests and registers the callback for
		// timeout tracking before any per-request task is submitted.
		callback.setNum(requests.size());
		timeoutChecker.submit(callback);
		
		for (RedisDbQueryRequest redisDbQueryRequest : requests) {
			executeAsync(new RedisDbQueryTask(callback, timeoutChecker, jedisPool, mysqlDbClient, redisDbQueryRequest));
		}
	}
	
	
	@Override
	public void updateAsync(DbRow dbRow) throws Exception {
		checkDelete(dbRow);
		
		synchronized (setLock) {
			dbRow.setVersion(++version);
			dbRow.setUpdate(true);
			// A row already pending keeps its single set entry, and only its flags and version
			// change; update then delete leaves both flags set, and serial then emits only the
			// delete SQL.
			if (!dbRowSet.contains(dbRow)) {
				dbRowSet.add(dbRow);
			}
		}
    }
	
	@Override
	public void deleteAsync(DbRow dbRow) throws Exception {
		checkDelete(dbRow);
		
		synchronized (setLock) {
			dbRow.setVersion(++version);
			dbRow.setDelete(true);
			if (!dbRowSet.contains(dbRow)) {
				dbRowSet.add(dbRow);
			}
		}
    }

	@Override
	public void insertAsync(DbRow dbRow) throws Exception {
		checkDelete(dbRow);
		
		synchronized (setLock) {
			// Any row still pending in the set, whatever its pending change, cannot be inserted
			// again; the attempt is logged and thrown.
			if (dbRowSet.contains(dbRow)) {
				Exception e = new Exception("repeat insert dbRow " + dbRow.firstKey() + " " + dbRow.secondKey());
				logger.error(e);
				throw e;
			}
			dbRow.setVersion(++version);
			dbRow.setInsert(true);
			dbRowSet.add(dbRow);
		}
    }

	@Override
	public boolean isFlushDone() {
		synchronized (setLock) {
			return dbRowSet.size() == 0;
		}
	}
	
	@Override
	public void flushAsync() throws Exception {
		executeAsync(new RedisDbFlushTask(jedisPool, this, snap()));
	}

	@Override
	public void flushAsync(RedisDbFlushCallback callback) throws Exception {
		if (callback == null) {
			throw new NullPointerException("RedisDbFlushCallback");
		}
		timeoutChecker.submit(callback);
		executeAsync(new RedisDbFlushTask(callback, jedisPool, this, snap()));
	}
	
	/**
	 * Builds and serializes each snapshot while holding setLock, so no insert, update or delete
	 * can change a row partway through.
	 */
	private List<DbRowSnap> snap() throws Exception {
		List<DbRowSnap> flushList = new LinkedList<DbRowSnap>();
		synchronized (setLock) {
			for (DbRow t : dbRowSet) {
				DbRowSnap snap = new DbRowSnap(t);
				snap.setJson(serial(snap.getDbRow()));
				flushList.add(snap);
			}
		}
		return flushList;
	}
	
	void flushSuccess(DbRowSnap snap) {
		synchronized (setLock) {
			DbRow dbRow = snap.getDbRow();
			// Example: the snapshot holds version 5, then updateAsync stamps the row with 6 before
			// this runs; the versions differ, so the row stays pending and the next flush writes
			// it again.
			if (dbRow.getVersion() == snap.getVersion()) {
				dbRowSet.remove(dbRow);
			}
		}
	}
	
	void flushDone(RedisDbFlushCallback callback, boolean success) {
		// A null callback, as from the plain flushAsync, is skipped, and onCalled runs only when
		// the timeout checker's cancel returns true.
		if (callback != null && timeoutChecker.cancel(callback)) {
			callback.onCalled(success);	
		}
	}
	
	/**
	 * Sets clientId and dbKey, then records the SQL to run: only the delete statement for a
	 * deleted row, otherwise insert then update as flagged. Returns the row as Gson JSON.
	 */
	private String serial(DbRow r) {
		r.setClientId(clientId);
		r.setDbKey(r.dbKey());
		
		List<String> sqlList = new ArrayList<String>(2);
		if (r.isDelete()) {
			sqlList.add(r.deleteSql());
		}
		else {
			if (r.isInsert()) {
				sqlList.add(r.insertSql());
			}
			if (r.isUpdate()) {
				sqlList.add(r.updateSql());
			}
		}
		r.setExecuteSql(sqlList);
		return gson.toJson(r);
	}
	
	
	private void executeAsync(DbTask task) {
		// Every task of this client goes to the executor the group picks for clientId.
		executorGroup.getByClientId(clientId).submit(task);
	}
	
	private void checkDelete(DbRow dbRow) throws Exception {
		// Once a row is flagged deleted, any later insert, update or delete of it fails here, even
		// before the delete has been flushed.
		if (dbRow.isDelete()) {
			Exception e = new Exception("DbRow has been deleted " + dbRow.firstKey() + " " + dbRow.secondKey());
			logger.error(e);
			throw e;
		}
	}
}
