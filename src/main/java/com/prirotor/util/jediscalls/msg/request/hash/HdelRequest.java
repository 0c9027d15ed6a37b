/*
 * Queues a Redis HDEL of the given fields from the hash at the key on a pipeline.
 */
package com.prirotor.util.jediscalls.msg.request.hash;

import com.prirotor.util.jediscalls.RedisRequest;

import redis.clients.jedis.Pipeline;

/**
 * 根据key删除hash中的field，
 */
public class HdelRequest extends RedisRequest {
    String[] fields;

    public HdelRequest(String key, String... fields) {
        super(key);
        this.fields = fields;
    }

    @Override
    public void handleRequestMsg(Pipeline pipeline) {
        // The response yields the number of fields removed, readable only after the pipeline
        // syncs.
        this.response = pipeline.hdel(getKey(), fields);
    }
}
