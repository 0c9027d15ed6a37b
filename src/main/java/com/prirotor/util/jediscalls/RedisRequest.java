/*
 * A single Redis command that a subclass queues onto a Jedis Pipeline in handleRequestMsg, keeping
 * its pipeline Response, callback id and key. A one-shot latch lets callers block in sync until
 * response() marks it answered, and getResponse returns null before that.
 */
package com.prirotor.util.jediscalls;

import com.prirotor.util.jediscalls.msg.RedisMsg;
import com.prirotor.util.log.CoreLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * 表示一个Redis请求消息
 * 方便实现合并请求
 */
public abstract class RedisRequest implements RedisMsg {

	/**
	 * -1 marks a request that has no callback id yet.
	 */
	private int callbackId = -1;
	private String key;
	private long sendTime;
	protected Response<?> response;
	protected boolean isResponse;
	
	/**
	 * Count of one: the first response() releases every waiter, and later calls change nothing.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	
	public RedisRequest(String key) {
		this.setCallbackId(callbackId);
		this.setKey(key);
		sendTime = System.currentTimeMillis();
	}
	
	public abstract void handleRequestMsg(Pipeline pipeline);

	@Override
	public int getCallbackId() {
		return callbackId;
	}

	@Override
	public void setKey(String key) {
		this.key = key;
	}
	
	@Override
	public String getKey() {
		return this.key;
	}
	
	@Override
	public void setCallbackId(int callbackId) {
		this.callbackId = callbackId;
	}
	
	public long getSendTime() {
		return this.sendTime;
	}

	
	/**
	 * 同步异步操作
	 * @param timeout	超时
	 * @param unit	时间单位
	 */
	public void sync(long timeout, TimeUnit unit) {
		try {
			// The await result is ignored, so this returns after the timeout even when there is no
			// answer; check isResponse afterwards.
			latch.await(timeout, unit);
		} catch (Exception e) {
			CoreLogger.error("等待redis操作被中断", e);
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * 获取操作返回的数据, 尚未响应时返回null
	 * @return Response 操作返回的数据
	 */
	public Response<?> getResponse() {
		if(isResponse) {
			return this.response;
		}
		
		return null;
	}
	
	public boolean isResponse() {
		return this.isResponse;
	}
	
	void response() {
		// The flag is set before countDown, so a thread released from sync sees it as true.
		this.isResponse = true;
		this.latch.countDown();
	}
	
	public void errPrint(String errCause) {
		StringBuilder builder = new StringBuilder();
		// For callback id 7 and key user:1, the line ends with the cause followed by "|7|user:1".
		builder.append("REDIS请求").append(getClass().getSimpleName())
			.append("出现异常, 原因:")
			.append(errCause)
			.append("|").append(this.callbackId)
			.append("|").append(this.getKey());
		CoreLogger.error(builder.toString());
	}
}
