package com.prirotor.server.db.executor;

/**
 * 超时接口
 * 可能需要自定义超时处理
 */
public interface Timeout {

    /**
     * 任务最长等待时间（毫秒）
     *
     * @return
     */
    public long timeoutMs();

    /**
     * 超时回调任务
     */
    public void timeout();

}
