/*
 * Talks to a single Redis server through a Jedis connection pool configured from a properties
 * file. Each sync method wraps its command in a request object, puts it on the inherited waitQueue
 * and blocks up to 2 seconds for its pipelined Response. Each async method checks its arguments,
 * then hands the request and callback to the inherited submit. incr, hincrBy, time, expire and
 * persist use anonymous RedisRequest subclasses that fill response from the pipeline. scriptLoad
 * does not use a request object; it borrows a pooled connection directly.
 */
package com.prirotor.util.jediscalls.client;

import com.prirotor.util.callback.Callback;
import com.prirotor.util.db.JedisConfig;
import com.prirotor.util.jediscalls.RedisClient;
import com.prirotor.util.jediscalls.RedisRequest;
import com.prirotor.util.jediscalls.msg.request.hash.HdelRequest;
import com.prirotor.util.jediscalls.msg.request.hash.HgetAllRequest;
import com.prirotor.util.jediscalls.msg.request.hash.HgetRequest;
import com.prirotor.util.jediscalls.msg.request.hash.HmsetRequest;
import com.prirotor.util.jediscalls.msg.request.hash.HsetRequest;
import com.prirotor.util.jediscalls.msg.request.string.DelRequest;
import com.prirotor.util.jediscalls.msg.request.string.EvalshaRequest;
import com.prirotor.util.jediscalls.msg.request.string.GetRequest;
import com.prirotor.util.jediscalls.msg.request.string.SetRequest;
import com.prirotor.util.log.CoreLogger;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * 这是redis通信功能实现类，get，set一类函数仅处理简单[String
 * key，String value]形式
 *
 */
public class RedisClientImpl extends RedisClient {
	/**
	 * getJedis borrows connections from this pool and recycle gives them back.
	 */
	private JedisPool jedisPool;
	private JedisConfig config;
	
	public RedisClientImpl(String path) {
		loadConfig(path);
		initClient();
	}
	
	/**
	 * Reads host, port and pool settings from the file at path, then builds the pool, so getJedis
	 * works once this has run.
	 */
	private void loadConfig(String path) {
		config = new JedisConfig(path);

		String host = config.getRedisIp();
		int port =config.getRedisPort();

		JedisPoolConfig poolConfig = config.newPoolConfig();
		jedisPool = new JedisPool(poolConfig, host, port);
		CoreLogger.info("CommonRedis初始化完成, ip:{}, port:{}", host, port);
	}
	
	protected Jedis getJedis() {
		return jedisPool.getResource();
	}
	
	/**
	 * A broken connection goes back through returnBrokenResource so the pool discards it instead
	 * of reusing it. The null check covers the case where getJedis threw before anything was
	 * assigned, as in scriptLoad's catch blocks.
	 */
	protected void recycle(Jedis jedis, boolean isBroken) {
		if (jedis != null) {
			if (isBroken) {
				jedisPool.returnBrokenResource(jedis);
			} else {
				jedisPool.returnResource(jedis);
			}
		}
	}
	
	public String get(String key) {
		GetRequest getReq = new GetRequest(key);
		// The null default keeps a missing key or a timed-out request as null rather than the text
		// "null"; numeric replies become text, e.g. a DEL count of 2 becomes "2".
		return Objects.toString(syncRequest(getReq), null);
	}
	
	public String del(String... key) {
		DelRequest delReq = new DelRequest(key);
		return Objects.toString(syncRequest(delReq), null);
	}
	
	public String set(String key, String value) {
		SetRequest setReq = new SetRequest(key, value);
		return Objects.toString(syncRequest(setReq), null);
	}
	
	public String hset(String key, String field, String value) {
		HsetRequest hsetReq = new HsetRequest(key, field, value);
		return Objects.toString(syncRequest(hsetReq), null);
	}

	public String hget(String key, String field) {
		HgetRequest hgetReq = new HgetRequest(key, field);
		return Objects.toString(syncRequest(hgetReq), null);
	}

	public String hmset(String key, Map<String, String> data) {
		HmsetRequest hmsetReq = new HmsetRequest(key, data);
		return Objects.toString(syncRequest(hmsetReq), null);
	}

	public Map<String, String> hgetAll(String key) {
		HgetAllRequest hgetAllReq = new HgetAllRequest(key);
		// The cast is unchecked; the result is null when no response was produced.
		return (Map<String, String>) syncRequest(hgetAllReq);
	}

	public String hdel(String key, String... fields) {
		HdelRequest hdelReq = new HdelRequest(key, fields);
		return Objects.toString(syncRequest(hdelReq), null);
	}

	public long incr(final String key) {
		Long res = (Long) syncRequest(new RedisRequest(key) {
			@Override
			public void handleRequestMsg(Pipeline pipeline) {
				this.response = pipeline.incr(getKey());
			}
		});
		// A missing reply is mapped to 0, so callers cannot tell it from a real counter value of
		// 0.
		return res == null ? 0 : res.longValue();
	}

	public long hincrBy(final String key, final String field, final long value) {
		Long res = (Long) syncRequest(new RedisRequest(key) {
			@Override
			public void handleRequestMsg(Pipeline pipeline) {
				this.response = pipeline.hincrBy(getKey(), field, value);
			}
		});
		return res == null ? 0 : res.longValue();
	}
	
	public List<String> time() {
		// TIME takes no key, so an empty key only satisfies the constructor. The reply holds two
		// strings: seconds and microseconds.
		return (List<String>) syncRequest(new RedisRequest("") {
			@Override
			public void handleRequestMsg(Pipeline pipeline) {
				this.response = pipeline.time();
			}
		});
	}
	
	public Long expire(final String key, final int seconds) {
		return (Long) syncRequest(new RedisRequest(key) {
			@Override
			public void handleRequestMsg(Pipeline pipeline) {
				this.response = pipeline.expire(getKey(), seconds);
			}
		});
	}
	
	@Override
	public String scriptLoad(String script) {
		// The command runs on the caller's thread over a pooled connection, not through waitQueue.
		Jedis jedis = null;
		try {
			jedis = getJedis();
			String sha = jedis.scriptLoad(script);
			recycle(jedis, false);
			return sha;
		} catch (JedisConnectionException e) {
			recycle(jedis, true);
			throw e;
		} catch (RuntimeException e) {
			recycle(jedis, false);
			throw e;
		}
	}
	
	@Override
	public String set(String key, String value, String nxxx, String expx, long time) {
		SetRequest setReq = new SetRequest(key, value, nxxx, expx, time);
		return Objects.toString(syncRequest(setReq), null);
	}
	
	@Override
	public Object evalsha(String script, int keyCount, String... params) {
		EvalshaRequest evalReq = new EvalshaRequest(script, keyCount, params);
		return syncRequest(evalReq);
	}
	
	public Long persist(final String key) {
		return (Long) syncRequest(new RedisRequest(key) {
			@Override
			public void handleRequestMsg(Pipeline pipeline) {
				this.response = pipeline.persist(getKey());
			}
		});
	}

	/**
	 * The id is set before the request is queued. sync waits at most 2000 ms; if no Response was
	 * attached by then, null is returned. An error reply held in the Response is thrown by
	 * Response.get.
	 */
	private Object syncRequest(RedisRequest redisReq) {
		redisReq.setCallbackId(nextCallbackId());
		waitQueue.offer(redisReq);
		redisReq.sync(2000L, TimeUnit.MILLISECONDS);
		Response<?> response = redisReq.getResponse();
		return response != null ? response.get() : null;
	}
	
	public void getAsync(String key, Callback callback) {
		// If checkEmpty rejects the key, nothing is submitted and the callback is never called, so
		// the caller gets no result at all.
		if (checkEmpty(key)) {
			return;
		}
		GetRequest getReq = new GetRequest(key);
		submit(getReq, callback);
	}
	
	public void delAsync(Callback callback, String... key) {
		// A null or zero-length key array is dropped the same way, without a callback.
		if (key == null || key.length == 0) {
			return;
		}
		DelRequest delReq = new DelRequest(key);
		submit(delReq, callback);
	}
	
	public void setAsync(String key, String value, Callback callback) {
		if (checkEmpty(key)) {
			return;
		}
		SetRequest setReq = new SetRequest(key, value);
		submit(setReq, callback);
	}

	public void hsetAsync(String key, String field, String value, Callback callback) {
		if (checkEmpty(key) || checkEmpty(field)) {
			return;
		}
		HsetRequest hsetReq = new HsetRequest(key, field, value);
		submit(hsetReq, callback);
	}
	
	public void hgetAsync(String key, String field, Callback callback) {
		if (checkEmpty(key) || checkEmpty(field)) {
			return;
		}
		HgetRequest hgetReq = new HgetRequest(key, field);
		submit(hgetReq, callback);
	}

	public void hgetAllAsync(String key, Callback callback) {
		if (checkEmpty(key)) {
			return;
		}
		HgetAllRequest hgetAllReq = new HgetAllRequest(key);
		submit(hgetAllReq, callback);
	}

	public void hmsetAsync(String key, Map<String, String> data, Callback callback) {
		// An empty map is skipped, because HMSET needs at least one field/value pair.
		if (checkEmpty(key) || data.isEmpty()) {
			return;
		}
		HmsetRequest hmsetReq = new HmsetRequest(key, data);
		submit(hmsetReq, callback);
	}

	public void hdelAsync(Callback callback, String key, String... fields) {
		// A call with no fields is skipped without a callback, like an empty key.
		if (checkEmpty(key) || fields.length == 0) {
			return;
		}
		HdelRequest hdelReq = new HdelRequest(key, fields);
		submit(hdelReq, callback);
	}
	
	public void setAsync(String key, String value, String nxxx, String expx, long time, Callback callback) {
		if (checkEmpty(key)) {
			return;
		}
		SetRequest setReq = new SetRequest(key, value, nxxx, expx, time);
		submit(setReq, callback);
	}

	public void evalshaAsync(Callback callback, String script, int keyCount, String... params) {
		// Only the script hash is checked; keyCount and params are passed through as given.
		if (checkEmpty(script)) {
			return;
		}
		EvalshaRequest evalshaReq = new EvalshaRequest(script, keyCount, params);
		submit(evalshaReq, callback);
	}
}
