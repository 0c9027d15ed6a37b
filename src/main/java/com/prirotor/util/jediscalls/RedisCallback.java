/*
 * Adapts the generic callback to Redis replies by branching on the context result. A success hands
 * the "response" attribute to onCalled0, and failure and timeout both go to onFailed with that
 * result. The id and request time are plain fields for the caller to set.
 */
package com.prirotor.util.jediscalls;

import com.prirotor.util.callback.Callback;
import com.prirotor.util.callback.CallbackContext;
import com.prirotor.util.callback.CallbackResult;
import com.prirotor.util.log.CoreLogger;

/**
 * 针对RedisClient的{@link Callback}回调
 *
 */
public abstract class RedisCallback implements Callback{

	private int callbackId;
	/**
	 * Holds the construction time until setRequestTime overwrites it.
	 */
	private long requestTime = System.currentTimeMillis();
	
	protected RedisCallback() {}
	
	public final int getCallbackId() {
		return callbackId;
	}
	
	public final void setCallbackId(int callbackId) {
		this.callbackId = callbackId;
	}
	
	public final long getRequestTime() {
		return requestTime;
	}
	
	public final void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	/**
	 * 请求redis返回数据, 请求成功或者失败都会执行此方法
	 * @param ctx {@link CallbackContext}
	 */
	@Override
	public void onCalled(CallbackContext ctx) {
		if (ctx.result() == CallbackResult.SUCCESS) {
			// The attribute is passed on as a plain Object, so subclasses cast it themselves.
			Object resp = ctx.attr("response");
			onCalled0(resp);//执行业务代码
		} else if (ctx.result() == CallbackResult.FAILURE) {
			onFailed(CallbackResult.FAILURE);
		} else if (ctx.result() == CallbackResult.TIMEOUT) {
			onFailed(CallbackResult.TIMEOUT);
			// Only a timeout is logged here, after the subclass handler has run.
			CoreLogger.error("请求redis超时");
		}
	}

	/**
	 * 请求成功, 子类在此实现返回response处理
	 * @param response 请求返回的数据
	 */
	protected abstract void onCalled0(Object response);

	/**
	 * 请求失败或超时, 子类在此实现失败处理
	 * @param result 错误信息
	 */
	protected abstract void onFailed(CallbackResult result);
}
