/*
 * Queues a Redis SET on a pipeline and keeps the pending reply as the response, choosing among a
 * plain set, a set with the nxxx flag only, or a set with nxxx, expx and time.
 */
package com.prirotor.util.jediscalls.msg.request.string;

import com.prirotor.util.jediscalls.RedisRequest;

import redis.clients.jedis.Pipeline;

/**
 * SetRequest. 默认不带过期的set
 */
public class SetRequest extends RedisRequest {
    private String nxxx;
    private String expx;
    private long time;
    private String value;

    public SetRequest(String key, String value) {
        super(key);
        this.value = value;
    }

    public SetRequest(String key, String value, String nxxx, String expx, long time) {
        this(key, value);
        this.nxxx = nxxx;
        this.expx = expx;
        this.time = time;
    }

    @Override
    public void handleRequestMsg(Pipeline pipeline) {
        // expx and time take effect only when nxxx is non-null and time is positive, and the int
        // cast keeps only the low 32 bits of time.
        if (nxxx != null && time <= 0) {
            this.response = pipeline.set(getKey(), value, nxxx);
        } else if (nxxx != null && time > 0) {
            this.response = pipeline.set(getKey(), value, nxxx, expx, (int) time);
        } else {
            response = pipeline.set(getKey(), value);
        }
    }
}
