package com.prirotor.util.jediscalls.msg.request.hash;

import com.prirotor.util.jediscalls.RedisRequest;

import redis.clients.jedis.Pipeline;

/**
 * hset
 */
public class HsetRequest extends RedisRequest {
	private String field;
	private String value;

	public HsetRequest(String key, String field, String value) {
		super(key);
		this.field = field;
		this.value = value;
	}

	@Override
	public void handleRequestMsg(Pipeline pipeline) {
		this.response = pipeline.hset(getKey(), field, value);
	}
}
