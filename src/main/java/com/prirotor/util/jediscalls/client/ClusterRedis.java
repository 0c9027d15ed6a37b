/*
 * Sends Redis commands to a cluster asynchronously. Each async method takes a new callback id,
 * registers the caller's callback under it, then queues a task on a single-thread executor. That
 * task runs the JedisCluster command and reports the reply through success, or reports a FAILURE
 * through handleFail. Because the executor has one thread, commands run one at a time in the order
 * they were queued. The constructor reads one node address from a properties file and builds the
 * cluster client from that single seed node.
 */
package com.prirotor.util.jediscalls.client;

import com.prirotor.util.callback.Callback;
import com.prirotor.util.callback.CallbackContext;
import com.prirotor.util.callback.CallbackResult;
import com.prirotor.util.db.JedisConfig;
import com.prirotor.util.jediscalls.RedisClient;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * redis cluster版本的客户端，仅异步接口有实现，请求在单线程中执行后通过回调返回结果
 *
 */
public class ClusterRedis extends RedisClient {
	/**
	 * Built once in the constructor; after that it is read only inside the tasks queued on
	 * clusterService.
	 */
	private JedisCluster			cluster;
	private JedisConfig				config; 
	// 用于请求cluster
	private ExecutorService			clusterService	= Executors.newSingleThreadExecutor();
	public ClusterRedis() {
		initCluster();
	}

	/**
	 * Only one seed node is passed; JedisCluster learns the other nodes and the slot layout from
	 * it.
	 */
	private void initCluster() {  
		//TODO 这里设置路径,根据需要来改
		config = new JedisConfig("config/redis_cluster.properties");
		Set<HostAndPort> nodes = new HashSet<>();
		nodes.add(new HostAndPort(config.getRedisIp(), config.getRedisPort()));
		cluster = new JedisCluster(nodes);
	}

	/**
	 * The cluster client does not hand out single connections, so callers get
	 * UnsupportedOperationException instead of a Jedis.
	 */
	protected Jedis getJedis() {
		throw new UnsupportedOperationException();
	}

	protected void recycle(Jedis jedis, boolean isBroken) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void getAsync(final String key, Callback callback) {
		// The callback is registered before the task is queued, so success can find it by id; in
		// the reverse order a fast task could remove nothing and the reply would be dropped.
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String data = cluster.get(key);
					success(callbackId, data);
				} catch (Exception e) {
					// The exception itself is not passed on; the callback sees only FAILURE.
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}

	@Override
	public void delAsync(Callback callback, final String... key) {
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Each key gets its own DEL, because keys in a cluster may sit in different
					// slots; the counts are summed, e.g. keys a and b where only a exists give 1 +
					// 0 = 1. An empty key array reports 0 as success. If a later key throws,
					// earlier keys stay deleted while FAILURE is reported.
					Long code = 0L;
					for (String k : key) {
						code += cluster.del(k);
					}
					success(callbackId, code);
				} catch (Exception e) {
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}

	@Override
	public void setAsync(final String key, final String value, Callback callback) {
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The reply is the server's status string, e.g. "OK".
					String code = cluster.set(key, value);
					success(callbackId, code);
				} catch (Exception e) {
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}

	@Override
	public void hsetAsync(final String key, final String field, final String value, Callback callback) {
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Redis replies 1 when the field is new and 0 when an existing field was
					// overwritten.
					Long code = cluster.hset(key, field, value);
					success(callbackId, code);
				} catch (Exception e) {
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}

	@Override
	public void hgetAsync(final String key, final String field, Callback callback) {
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String data = cluster.hget(key, field);
					success(callbackId, data);
				} catch (Exception e) {
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}

	@Override
	public void hgetAllAsync(final String key, Callback callback) {
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, String> data = cluster.hgetAll(key);
					success(callbackId, data);
				} catch (Exception e) {
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}

	@Override
	public void hmsetAsync(final String key, final Map<String, String> data, Callback callback) {
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String code = cluster.hmset(key, data);
					success(callbackId, code);
				} catch (Exception e) {
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}

	@Override
	public void hdelAsync(Callback callback, final String key, final String... fields) {
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The reply counts only the fields that existed and were removed.
					Long code = cluster.hdel(key, fields);
					success(callbackId, code);
				} catch (Exception e) {
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}
	
	@Override
	public void setAsync(final String key, final String value, final String nxxx, final String expx, final long time, Callback callback) {
		final int callbackId = nextCallbackId();
		callbackManager.submit(callbackId, callback);

		clusterService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// nxxx picks NX or XX and expx picks EX (seconds) or PX (milliseconds) for
					// time; if the NX/XX condition is not met, Redis replies nil, so code is null
					// and is still reported as success.
					String code = cluster.set(key, value, nxxx, expx, time);
					success(callbackId, code);
				} catch (Exception e) {
					handleFail(callbackId, CallbackResult.FAILURE);
				}
			}
		});
	}

	@Override
	public String get(String key) {
		return null;
	}

	@Override
	public String del(String... key) {
		return null;
	}

	@Override
	public String set(String key, String value) {
		return null;
	}

	@Override
	public String hset(String key, String field, String value) {
		return null;
	}

	@Override
	public String hget(String key, String field) {
		return null;
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return null;
	}

	@Override
	public String hmset(String key, Map<String, String> data) {
		return null;
	}

	@Override
	public String hdel(String key, String... fields) {
		return null;
	}

	@Override
	public long incr(String key) {
		return 0;
	}

	@Override
	public long hincrBy(String key, String field, long value) {
		return 0;
	}

	@Override
	public List<String> time() {
		return null;
	}

	@Override
	public Long expire(String key, int seconds) {
		return null;
	}

	@Override
	public Long persist(String key) {
		return null;
	}

	@Override
	public String scriptLoad(String script) {
		return null;
	}
	
	@Override
	public String set(String key, String value, String nxxx, String expx, long time) {
		return null;
	}

	@Override
	public Object evalsha(String script, int keyCount, String... params) {
		return null;
	}
	
	@Override
	public void evalshaAsync(Callback callback, String script, int keyCount, String... params) {
		// ClusterRedis不支持这个接口
	}

	/**
	 * Removing the callback by id means a given id fires its callback at most once; if nothing is
	 * registered under the id, the reply is dropped. The callback runs on the executor thread, so
	 * slow callback code delays every queued command.
	 */
	private void success(int callbackId, Object object) {
		CallbackContext ctx = new CallbackContext(CallbackResult.SUCCESS, null, null);
		Callback callback = removeCallback(callbackId);
		if (callback != null) {
			ctx.attr("response", object);
			callback.onCalled(ctx);
		}
	}
}
