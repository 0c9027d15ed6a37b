/*
 * Queues a Redis HGET of one field from the hash at the key on a pipeline.
 */
package com.prirotor.util.jediscalls.msg.request.hash;

import com.prirotor.util.jediscalls.RedisRequest;

import redis.clients.jedis.Pipeline;

/**
 * hget
 */
public class HgetRequest extends RedisRequest {
	private String field;

	public HgetRequest(String key, String field) {
		super(key);
		this.field = field;
	}

	@Override
	public void handleRequestMsg(Pipeline pipeline) {
		// The response yields the value, or null when the key or field is missing, after syncing.
		this.response = pipeline.hget(getKey(), field);
	}
}
