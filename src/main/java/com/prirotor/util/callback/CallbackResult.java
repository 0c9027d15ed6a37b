package com.prirotor.util.callback;

/**
 * Callback执行的结果
 */
public enum CallbackResult {
	/**
	 * 执行成功
	 */
	SUCCESS,
	/**
	 * 执行失败
	 */
	FAILURE,
	/**
	 * 执行超时
	 */
	TIMEOUT
}
