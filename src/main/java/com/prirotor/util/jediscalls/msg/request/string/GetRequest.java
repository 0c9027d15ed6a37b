/*
 * Queues a Redis GET for this request's key on a pipeline and keeps the pipeline's pending reply
 * as the response.
 */
package com.prirotor.util.jediscalls.msg.request.string;

import com.prirotor.util.jediscalls.RedisRequest;

import redis.clients.jedis.Pipeline;

/**
 * Get
 */
public class GetRequest extends RedisRequest {
    public GetRequest(String key) {
        super(key);
    }

    @Override
    public void handleRequestMsg(Pipeline pipeline) {
        this.response = pipeline.get(getKey());
    }
}
