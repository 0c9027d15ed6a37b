package com.prirotor.util.jediscalls;

import com.prirotor.util.EmptyUtil;
import com.prirotor.util.callback.Callback;
import com.prirotor.util.callback.CallbackContext;
import com.prirotor.util.callback.CallbackManager;
import com.prirotor.util.callback.CallbackResult;
import com.prirotor.util.jediscalls.msg.RedisCombinedCounter;
import com.prirotor.util.log.CoreLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Redis客户端
 * *****************************************************
 * 异步接口带有回调, 请求进入等待队列后由pipeline批量发送
 * public abstract void setAsync(String key, String value, Callback callback);
 * public abstract void hsetAsync(String key, String field, String value, Callback callback);
 * 多操作合并请求接口, 全部请求完成后回调一次
 * public void combineRequest(Map<String, RedisRequest> requests, Callback callback);
 * 回调为空时异步请求不会被提交
 * *****************************************************
 * 同步接口直接返回执行结果
 * public abstract String set(String key, String value);
 * public abstract String hset(String key, String field, String value);
 * *****************************************************
 * 子类需要实现getJedis和recycle, 并调用initClient启动pipeline处理线程
 */
public abstract class RedisClient {

	// 超时检查间隔, 毫秒
    public static int CHECK_TIME = 2000;
    // 检查超时等待时间
    public static int CHECK_TIME_OUT = 10000;

	/**
	 * Ids come from incrementAndGet, so the first is 1 and the -1 in RedisRequest marks one never
	 * submitted; past Integer.MAX_VALUE they wrap to negative values.
	 */
	private AtomicInteger idCreator = new AtomicInteger(0);
	
	// 等待队列
	protected LinkedBlockingQueue<RedisRequest> waitQueue = new LinkedBlockingQueue<RedisRequest>();
	
	// 定时检查
	private ScheduledExecutorService checkExecutor = Executors.newScheduledThreadPool(1);
	
	private ConcurrentMap<Integer, RedisCombinedCounter> combinedMap = new ConcurrentHashMap<Integer, RedisCombinedCounter>();
	private ConcurrentMap<Integer, RedisCombinedCounter> mainCombineMap = new ConcurrentHashMap<Integer, RedisCombinedCounter>();
	/**
	 * Reads CHECK_TIME and CHECK_TIME_OUT when the client is built; changing the static fields
	 * later affects only clients created afterwards.
	 */
	protected CallbackManager callbackManager = new CallbackManager(CHECK_TIME, CHECK_TIME_OUT);
	
	public RedisClient() {
		// The first check runs CHECK_TIME ms after construction, then every CHECK_TIME ms on one
		// thread owned by this client.
		checkExecutor.scheduleAtFixedRate(new JedisCheckThread(), CHECK_TIME, CHECK_TIME, TimeUnit.MILLISECONDS);
	}
	
	protected void initClient() {
		// Each call starts another consumer with its own connection, taking from the same wait
		// queue.
		Thread thread = new Thread(new PipelineTask());
		thread.start();
	}

	/**
	 * 获得一个Jedis实例
	 * @return
	 */
	protected abstract Jedis getJedis();

	/**
	 * 回收一个Jedis实例
	 * @param jedis
	 * @param isBroken 此Jedis实例是否被破坏
	 */
	protected abstract void recycle(Jedis jedis, boolean isBroken);

	/**
	 * 异步获取Key
	 * @param key
	 * @param callback 对redis操作在回调内部进行
	 */
	public abstract void getAsync(String key, Callback callback);
	
	/**
	 * 异步Key删除请求
	 * @param callback
	 * @param keys
	 */
	public abstract void delAsync(final Callback callback, String ...keys);
	
	/**
	 * 异步Key设置请求
	 * @param key
	 * @param value
	 * @param callback
	 */
	public abstract void setAsync(String key, String value, Callback callback);
	
	/**
	 * 异步哈希表设置请求
	 * @param key
	 * @param field
	 * @param value
	 * @param callback
	 */
	public abstract void hsetAsync(String key, String field, String value,
			Callback callback);
	
	/**
	 * 异步哈希表获取请求
	 * @param key
	 * @param field
	 * @param callback
	 */
	public abstract void hgetAsync(String key, String field, Callback callback);

	/**
	 * 异步哈希表获取全部请求
	 * @param key
	 * @param callback
	 */
	public abstract void hgetAllAsync(String key, Callback callback);
	
	/**
	 * 异步哈希表设置多值请求
	 * @param key
	 * @param hash
	 * @param callback
	 */
	public abstract void hmsetAsync(String key, Map<String, String> hash, Callback callback);
	
	/**
	 * 异步删除哈希表中字段请求
	 * @param callback
	 * @param key
	 * @param fields
	 */
	public abstract void hdelAsync(final Callback callback, String key, String ...fields);
	
	/**
	 * 异步设置键请求, 可防止覆盖
	 * @param key
	 * @param value
	 * @param nxxx : NX - Only set the key if it does not already exist. XX - Only set the
	 *        key if it already exist.
	 * @param expx ： EX|PX, expire time units: EX = seconds; PX =milliseconds
	 * @param time
	 * @param callback
	 */
	public abstract void setAsync(String key, String value, String nxxx,
			String expx, long time, Callback callback);
	
	/**
	 * 异步执行脚本请求
	 * @param callback
	 * @param sha
	 * @param numKeys
	 * @param keys
	 */
	public abstract void evalshaAsync(Callback callback, String sha, int numKeys, String... keys);
	
	/**
	 * 获取Key
	 * @param key
	 * @return
	 */
	public abstract String get(String key);
	
	/**
	 * 删除Key
	 * @param keys
	 * @return
	 */
	public abstract String del(String... keys);
	
	/**
	 * 设置值
	 * @param key
	 * @param value
	 * @return
	 */
	public abstract String set(String key, String value);
	
	/**
	 * 设置哈希表值
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public abstract String hset(String key, String field, String value);
	
	/**
	 * 获取哈希表值
	 * @param key
	 * @param field
	 * @return
	 */
	public abstract String hget(String key, String field);


	/**
	 * 获取整张表的内容
	 * @param key
	 * @return
	 */
	public abstract Map<String, String> hgetAll(String key);

	
	/**
	 * 设置整张哈希表值
	 * @param key
	 * @param value
	 * @return
	 */
	public abstract String hmset(String key, Map<String, String> value);
	
	/**
	 * 删除哈希表值
	 * @param key
	 * @param field
	 * @return
	 */
	public abstract String hdel(String key, String... field);

	/**
	 * 自增整数
	 * @param key
	 * @return
	 */
	public abstract long incr(String key);

	/**
	 * 哈希自增整数
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public abstract long hincrBy(String key, String field, long value);

	/**
	 * 当前时间
	 * @return
	 */
	public abstract List<String> time();

	/**
	 * 设置令一个键存在的时间
	 * 若key已经拥有过期时间, 则此方法会更新key的过期时间
	 * @param key
	 * @param seconds 秒数
	 * @return
	 */
	public abstract Long expire(String key, int seconds);

	/**
	 * 持久化一个key<br>
	 * 将key的timeout删除，这个key将持久保持<br>
	 * 如果删除成功，删除以前timeout的key将变量持久的key
	 * @param key
	 * @return Integer reply, specifically:<br>
     * 0 if the key does not exist or does not have an associated timeout,<br>
     * or the timeout could not be removed.<br>
     * 1 if the timeout was removed.
	 */
	public abstract Long persist(String key);

	/**
	 * 加载脚本
	 * @param script
	 * @return
	 */
	public abstract String scriptLoad(String script);

	/**
	 *
	 * @param key
	 * @param value
	 * @param nxxx
	 * @param expx
	 * @param time
	 * @return
	 */
	public abstract String set(String key, String value, String nxxx, String expx, long time);

	/**
	 * 执行标本脚本命令
	 * @param sha
	 * @param numKeys
	 * @param keys	脚本可用的键数组, 参数为额外数据
	 * @return response
	 */
	public abstract Object evalsha(String sha, int numKeys, String... keys);

	/**
	 * 检查参数是否为空
	 * @param param	参数
	 * @return isEmpty?
	 */
	protected boolean checkEmpty(String param) {
		return EmptyUtil.isEmpty(param);
	}

	/**
	 * 提交请求
	 * @param request
	 */
	protected void submit(RedisRequest request, Callback callBack) {
		// Without a callback the request is dropped here and nothing is sent to Redis.
		if(callBack == null) {
			return;
		}
		
		int callbackId = this.nextCallbackId();
		// The callback is registered before the request is queued so the pipeline thread can find
		// it as soon as the reply arrives.
		callbackManager.submit(callbackId, callBack);
		request.setCallbackId(callbackId);
		this.waitQueue.offer(request);
	}
	
	public void combineRequest(Map<String, RedisRequest> requests, Callback callback) {
		// An empty map sends nothing and never calls the callback.
		if(requests.isEmpty()) {
			return;
		}
		
		List<String> keys = new ArrayList<String>(requests.keySet());
		RedisCombinedCounter counter = new RedisCombinedCounter(keys, callback);
		
		// Every sub-request gets its own id mapped to the one shared counter, so any reply can
		// find the combined state.
		for(String key : keys) {
			RedisRequest req = requests.get(key);
			int myCallbackId = this.nextCallbackId();
			req.setCallbackId(myCallbackId);
			this.addCombinedCounter(myCallbackId, counter);
			this.waitQueue.offer(req);
		}
		
		// The combined timeout is measured from here, after all sub-requests are queued.
		counter.setRequestTime(System.currentTimeMillis());
		mainCombineMap.put(counter.getHandleId(), counter);
	}
	
	public int nextCallbackId() {
		return idCreator.incrementAndGet();
	}
	
	public void addCombinedCounter(int callbackId, RedisCombinedCounter counter) {
		combinedMap.put(callbackId, counter);
		counter.addCallbackId(callbackId);
	}
	
	public void removeMainCombinedCounter(int callbackId) {
		mainCombineMap.remove(callbackId);
	}
	
	public RedisCombinedCounter removeCombineCounter(int callbackId) {
		return combinedMap.remove(callbackId);
	}
	
	public Callback removeCallback(int callbackId) {
		return callbackManager.finish(callbackId);
	}
	
	/**
	 * 处理失败回调, 失败总是返回到主回调处
	 * @param callbackId
	 * @param result
	 */
	public void handleFail(int callbackId, CallbackResult result) {
		// Any failing sub-request ends the whole combined request with a single failure or timeout
		// callback.
		Callback callback = null;
		// The context carries no response; RedisCallback reads one only on SUCCESS.
		CallbackContext ctx = new CallbackContext(result, null, null);
		try {
			RedisCombinedCounter counter = this.removeCombineCounter(callbackId);
			if (counter != null) {
				// A sub-request id also removes the entry under the handle id; if that entry is
				// already gone, this returns without calling back.
				if (callbackId != counter.getHandleId()) {
					counter = this.removeCombineCounter(counter.getHandleId());//移除主回调
				}
				
				if(counter == null) {
					return;
				}
				
				callback = counter.getCallback();
				if (callback != null) {
					callback.onCalled(ctx);
					counter.removeAll(this);

				}
			} else {
				// For a single request the callback is taken out of the manager; null leaves
				// nothing to call.
				callback = this.removeCallback(callbackId);
				if (callback != null) {
					callback.onCalled(ctx);
				}
			}
		} catch (Exception e) {
			// Exceptions from user callbacks stop here so they cannot end the pipeline or check
			// thread.
			CoreLogger.error("处理失败的Redis回调异常", e);
		}
	}
	
	class JedisCheckThread implements Runnable {
		
		@Override
		public void run() {
			try {
				// 检查合并请求是否超时
				for(Map.Entry<Integer, RedisCombinedCounter> counterEntry : mainCombineMap.entrySet()) {
					Integer callbackId = counterEntry.getKey();
					long time = counterEntry.getValue().getRequestTime();
					// Fires once at least CHECK_TIME_OUT ms have passed, but only on a check tick,
					// so with 10000 and 2000 it fires between 10000 and about 12000 ms after the
					// request time.
					if(time > 0 && System.currentTimeMillis() - time >= CHECK_TIME_OUT) {
						handleFail(callbackId, CallbackResult.TIMEOUT);
					}
				}
			} catch (Exception e) {
				CoreLogger.error("jedis检查线程异常", e);
			}
		}
	}
	
	class PipelineTask implements Runnable {

		private Jedis jedis = null;
		private Pipeline pipeline = null;
		
		/**
		 * A batch is synced when 100 commands are buffered or 15 ms have passed since the last
		 * sync; both are checked only after adding a request.
		 */
		private int MAX_COUNT = 100;
		private int MAX_DELAY = 15;
		
		private long lastSyncTime = 0;
		private Queue<RedisRequest> pipelineSyncQueue = new LinkedList<RedisRequest>();
		
		@Override
		public void run() {
			
			// 上次没来得及处理的请求
			RedisRequest req = null;
			// The thread never exits; any exception, including an interrupt during take, is logged
			// and the loop resumes.
			while(true) {
				try {
					while(true) {
						// 从等待队列中获取
						if(req == null) {
							req = waitQueue.poll();
						}
						// 非阻塞
						if(req != null) {
							fillPipeline(req);
							// lastSyncTime starts at 0, so the first request is synced alone.
							if(System.currentTimeMillis() - lastSyncTime >= MAX_DELAY || pipelineSyncQueue.size() >= MAX_COUNT) {
								lastSyncTime = System.currentTimeMillis();
								syncPipeline();
							}
							req = null;
						} else {
							// Buffered commands are flushed before blocking so they are not held
							// while the queue is idle.
							syncPipeline();
							// 无任务阻塞等待获取
							req = waitQueue.take();
						}
					}
				} catch (Exception e) {
					CoreLogger.error("PipeLine异步处理异常", e);
				}
			}
		}
		
		/**
		 * 请求成功
		 * @param callbackId 
		 * @param response 操作返回的数据
		 */
		private void requestSucceed(int callbackId, Response<?> response) {
			RedisCombinedCounter counter = removeCombineCounter(callbackId);
			CallbackContext ctx = new CallbackContext(CallbackResult.SUCCESS, null, null);
			if (counter != null) {

					// The reply was already read in syncPipeline, so get here returns it without
					// error.
					counter.addData(response.get());

				// The callback runs once the counter reports all sub-replies collected; the data
				// map is then passed as the response.
				if(!counter.isFinish()) {
					return;
				}
				Callback callback = counter.getCallback();
				if (callback != null) {
					ctx.attr("response", counter.getDataMap());
					callback.onCalled(ctx);
					counter.removeAll(RedisClient.this);
				}
			} else {
				Callback callback = removeCallback(callbackId);
				if(callback != null) {
					// A single request hands the Jedis Response itself to the callback.
					ctx.attr("response", response);
					callback.onCalled(ctx);
				} else {
					// 已经超时了
					CoreLogger.error("Redis请求超时, callbackId={}", callbackId);
				}
			}
		}
		
		private void syncPipeline() {
			// With nothing buffered the connection is left as is.
			if (pipelineSyncQueue.peek() == null) {
				return;
			}
			
			CoreLogger.info("RedisClient: {} request at sync", pipelineSyncQueue.size());

			RedisRequest request = null;
			try {
				// One sync sends every buffered command and reads all replies; a connection error
				// fails them all and marks the connection broken.
				syncAllRequest();
				while((request = pipelineSyncQueue.poll()) != null) {
					try {
						// 错误回复在get时抛出, 先于唤醒同步等待者读取
						request.response.get();
						// Marks the request answered and wakes sync waiters before the callback
						// runs.
						request.response();
						requestSucceed(request.getCallbackId(), request.getResponse());
					} catch (Exception e) {
						// Waiters are woken on an error reply too; getResponse then returns the
						// Response whose get throws.
						request.response();
						request.errPrint(e.getMessage());
						handleFail(request.getCallbackId(), CallbackResult.FAILURE);
					}
				}
			} catch (Exception e) {
				CoreLogger.error("PipeLine同步数据异常", e);
			}
			// The connection goes back after every sync; the next fill borrows a new one.
			this.returnJedis(false);
		}
		
		private void syncAllRequest() {
			try {
				getJedisInstance();
				pipeline.sync();
			} catch (JedisConnectionException e) {
				giveUpAll();
			}
		}
		
		private void fillPipeline(RedisRequest request) {
			
			if(request == null)
				return;
			
			try {
				getJedisInstance();
				// This only buffers the command; its reply is readable after sync.
				request.handleRequestMsg(pipeline);
				this.pipelineSyncQueue.offer(request);
			} catch (Exception e) {
				CoreLogger.error("pipeLine操作异常", e);
				// A connection error leaves the connection state unknown, so every buffered
				// request fails; any other error fails only this one.
				if(e instanceof JedisConnectionException) {
					giveUpAll();
				} else {
					giveUpSingle(request);
				}
			}
		}
		
		/**
		 * 放弃单个请求
		 * @param giveUpRequest
		 */
		private void giveUpSingle(RedisRequest giveUpRequest) {
			giveUpRequest.errPrint("pipeline操作异常");
			// The failed request never entered the sync queue; commands buffered before it are
			// still sent by the following sync.
			handleFail(giveUpRequest.getCallbackId(), CallbackResult.FAILURE);
			// 同步管道中已有的请求
			syncPipeline();
		}
		
		/**
		 * 放弃整个管道等待任务
		 */
		private void giveUpAll() {
			RedisRequest request;
			while((request = pipelineSyncQueue.poll()) != null) {
				request.errPrint("pipeline操作异常");
				handleFail(request.getCallbackId(), CallbackResult.FAILURE);
			}
			// Returned as broken so the connection is not reused as healthy.
			returnJedis(true);
		}
		
		private void getJedisInstance() {
			// One connection and pipeline are kept across fills until returnJedis clears them.
			if (jedis != null) {
				return;
			}
			jedis = getJedis();
			pipeline = jedis.pipelined();
		}

		private void returnJedis(boolean isBroken) {
			recycle(jedis, isBroken);
			jedis = null;
			pipeline = null;
		}
	}
}
