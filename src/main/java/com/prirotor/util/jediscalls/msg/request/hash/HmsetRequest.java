/*
 * Queues a Redis HMSET that writes every entry of the map into the hash at the key on a pipeline.
 */
package com.prirotor.util.jediscalls.msg.request.hash;

import com.prirotor.util.jediscalls.RedisRequest;

import java.util.Map;

import redis.clients.jedis.Pipeline;

/**
 * 设置map数据
 */
public class HmsetRequest extends RedisRequest {
    private Map<String, String> data;

    public HmsetRequest(String key, Map<String, String> data) {
        super(key);
        this.data = data;
    }

    @Override
    public void handleRequestMsg(Pipeline pipeline) {
        // The response yields the status reply only after the pipeline syncs.
        this.response = pipeline.hmset(getKey(), data);
    }
}
