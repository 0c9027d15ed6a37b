/*
 * Queues a Redis HGETALL for the key on a pipeline.
 */
package com.prirotor.util.jediscalls.msg.request.hash;

import com.prirotor.util.jediscalls.RedisRequest;

import redis.clients.jedis.Pipeline;

/**
 * hgetAll
 */
public class HgetAllRequest extends RedisRequest {
    public HgetAllRequest(String key) {
        super(key);
    }

    @Override
    public void handleRequestMsg(Pipeline pipeline) {
        // The response yields the field-to-value map, empty for a missing key, after the pipeline
        // syncs.
        this.response = pipeline.hgetAll(getKey());
    }
}
