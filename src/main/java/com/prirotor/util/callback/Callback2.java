package com.prirotor.util.callback;

/**
 * 支持超时的回调, 和{@link Callback}同时实现
 */
public interface Callback2 {

	/**
	 * 获取一个毫秒为单位的超时时间
	 * @return 超时时间
	 */
	long getTimeout();
	
	/**
	 * 超时发生时会被调用, 注意超时不一定被准确触发
	 */
	void onTimeout();
}
