package com.prirotor.util.jediscalls.msg.request.string;

import com.prirotor.util.jediscalls.RedisRequest;

import redis.clients.jedis.Pipeline;

/**
 * 执行lua脚本
 */
public class EvalshaRequest extends RedisRequest {
    /**
     * the cached eval result of (sha). 脚本sha值
     */
    private String script;
    /**
     * the number of subsequent parameters that are input parameters (keys). 代表后续参数中键的数量
     */
    private int keyCount;
    /**
     * the original collection of input parameters (keys and args). 键与参数的数组
     */
    private String[] params;

    public EvalshaRequest(String script, int keyCount, String... params) {
        super("");
        this.script = script;
        this.keyCount = keyCount;
        this.params = params;
    }

    @Override
    public void handleRequestMsg(Pipeline pipeline) {
        this.response = pipeline.evalsha(script, keyCount, params);
    }
}
