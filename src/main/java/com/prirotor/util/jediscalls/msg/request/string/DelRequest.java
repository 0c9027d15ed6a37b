/*
 * Queues one Redis DEL covering several keys on a pipeline.
 */
package com.prirotor.util.jediscalls.msg.request.string;

import com.prirotor.util.jediscalls.RedisRequest;

import redis.clients.jedis.Pipeline;

/**
 * 删除多个值
 */
public class DelRequest extends RedisRequest {
    String[] delKeys;
    public DelRequest(String... keys) {
        // The base key is null; the keys to delete live in delKeys.
        super(null);
        delKeys = keys;
    }

    @Override
    public void handleRequestMsg(Pipeline pipeline) {
        // The response yields how many of the keys existed and were removed.
        response = pipeline.del(delKeys);
    }
}
