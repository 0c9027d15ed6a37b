/*
 * Runs one RedisDbQueryRequest: it reads the request's Redis hash, and if the hash is empty it
 * loads rows from MySQL and writes them back into that hash. It then passes the list to the shared
 * RedisDbQueryCallback under the request's response key. Each request of a query gets its own
 * task, and all of them count down the same callback. Only the task that reaches zero and also
 * gets true from cancelTimeoutTask calls onCalled. Every Redis access borrows a pooled connection
 * and closes it in finally, and both the read and the write reset the hash's expiry to
 * Config.CACHE_TIME_OUT_SECOND.
 */
package com.prirotor.server.db.client.redis;

import com.google.gson.Gson;
import com.prirotor.server.db.Config;
import com.prirotor.server.db.client.mysql.MysqlDbClient;
import com.prirotor.server.db.executor.CallbackDbTask;
import com.prirotor.server.db.executor.TimeoutChecker;
import com.prirotor.util.jediscalls.pool.JedisPool;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

public class RedisDbQueryTask extends CallbackDbTask<RedisDbQueryCallback>{
	private static Logger logger = LogManager.getLogger("db");
	
	private RedisDbQueryRequest queryRequest;
	private JedisPool			jedisPool;
	private MysqlDbClient		mysqlDbClient;
	private Gson				gson;
	
	
	public RedisDbQueryTask(RedisDbQueryCallback callback, TimeoutChecker timeoutChecker, JedisPool jedisPool, MysqlDbClient mysqlDbClient, RedisDbQueryRequest queryRequest) {
		super(callback, timeoutChecker);
		this.jedisPool = jedisPool;
		this.mysqlDbClient = mysqlDbClient;
		this.queryRequest = queryRequest;
		gson = new Gson();
	}
	
	@Override
	public void execute() {
		try {
			// Skips all Redis and MySQL work once the task has timed out.
			if (isTimeout()) {
				return;
			}
			
			List<? extends DbRow> l = getFromRedis();
			// A missing or empty hash sends the query to MySQL. A non-empty MySQL result is then
			// cached, so the next query is served from Redis. An empty MySQL result is passed on
			// as an empty list and nothing is written.
			if (l.isEmpty()) {
				l = getFromMysql();
				if (!l.isEmpty()) {
					writeToRedis(l);
				}
			}
			
			RedisDbQueryCallback callback = getCallback();
			// messageReceived runs first so that this result is always counted. The callback fires
			// only if this was the last expected result and cancelTimeoutTask returns true.
			if (callback.messageReceived(queryRequest.getRespKey(), l) && cancelTimeoutTask()) {
				callback.onCalled();
			}
		} 
		catch(Throwable e) {
			// Errors are only logged here, including those rethrown by the helpers. This task does
			// not call the callback, and it does not count down.
			logger.error("QueryTask execute error", e);
		}
	}
	
	private List<? extends DbRow> getFromRedis() throws Exception {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			List<DbRow> l = new LinkedList<DbRow>();
			Map<String, String> m = jedis.hgetAll(queryRequest.getRedisFirstKey());
			// The expiry is refreshed on every read, so a cache hit extends the key's lifetime; on
			// a missing key, Redis expire has no effect.
			jedis.expire(queryRequest.getRedisFirstKey(), Config.CACHE_TIME_OUT_SECOND);
			if (m != null && !m.isEmpty()) {
				DbRow r;
				for (String value : m.values()) {
					// Each hash value is parsed as Gson JSON of the request's row class. The field
					// names are ignored.
					r = gson.fromJson(value, queryRequest.getClazz());
					l.add(r);
				}
			}
			return l;
		} 
		catch (Throwable e) {
			logger.error("getFromRedis error", e);
			// Rethrown so that execute's catch ends the task without falling back to MySQL.
			throw e;
		} 
		finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
	
	private List<? extends DbRow> getFromMysql() throws Exception {
		try {
			return mysqlDbClient.queryBeanSync(queryRequest.getSql(), queryRequest.getDbKey(), queryRequest.getClazz());
		}
		catch (Throwable e) {
			logger.error("getFromMysql error", e);
			throw e;
		}
	}
	
	private void writeToRedis(List<? extends DbRow> l) throws Exception {
		Jedis jedis = null;
		try {
			String firstKey = null;
			Map<String, String> t = new HashMap<String, String>();
			for (DbRow row : l) {
				// All rows must share one trimmed firstKey because they go into a single hash; for
				// example, "a" and "a " count as the same key.
				if (firstKey == null) {
					firstKey = row.firstKey().trim();
				}
				else if (!firstKey.equals(row.firstKey().trim())) {
					throw new Exception("row.firstKey()不相同 "+ firstKey + " " + row.firstKey());
				}
				// Rows are keyed by trimmed secondKey, and a repeat aborts the whole write before
				// anything reaches Redis.
				String prevVal = t.put(row.secondKey().trim(), gson.toJson(row));
				if (prevVal != null) {
					throw new Exception("row.secondKey()重复 "+ row.secondKey());
				}
			}
			
			// Only an empty list leaves firstKey null, and execute never passes an empty one.
			if (firstKey == null) {
				throw new NullPointerException("firstKey");
			}
			jedis = jedisPool.getResource();
			jedis.hmset(firstKey, t);
			jedis.expire(firstKey, Config.CACHE_TIME_OUT_SECOND);
		} 
		catch (Throwable e) {
			logger.error("writeToRedis error", e);
			throw e;
		} 
		finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}
}
