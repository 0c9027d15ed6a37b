package com.prirotor.util.callback;

import java.util.HashMap;
import java.util.Map;

/**
 * 回调上下文, 带执行结果和属性
 */
public class CallbackContext {
	private CallbackResult result;
	private Map<String, Object> attrs = new HashMap<>();

	/**
	 * @param result 执行结果
	 * @param key 初始属性名, 为null时不设置
	 * @param value 初始属性值
	 */
	public CallbackContext(CallbackResult result, String key, Object value) {
		this.result = result;
		if (key != null) {
			attrs.put(key, value);
		}
	}

	public CallbackResult result() {
		return result;
	}

	public Object attr(String key) {
		return attrs.get(key);
	}

	public void attr(String key, Object value) {
		attrs.put(key, value);
	}
}
