package com.prirotor.util.callback;

/**
 * 回调接口, 异步操作完成后会调用这个接口通知执行结果, 
 * 若需要设置超时等待时间, 可实现{@link Callback2}
 */
public interface Callback{

	/**
	 * 被调用
	 * @param ctx {@link CallbackContext}
	 */
	void onCalled(CallbackContext ctx);
}
