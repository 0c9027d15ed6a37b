/*
 * Holds a registered callback together with its id and timestamp, all fixed at construction.
 */
package com.prirotor.util.callback;

/**
 * 描述一个注册的callback
 */
class CallbackRecord {
	final long callbackId;
	final Callback callback;
	final long timestamp;
	
	public CallbackRecord(long id, Callback callback, long timestamp) {
		this.callbackId = id;
		this.callback = callback;
		this.timestamp = timestamp;
	}
}
