/*
 * Wraps a callback that a TimeoutChecker tracks, so a subclass running as a DbTask can ask whether
 * the callback has already expired and can withdraw it from checking.
 */
package com.prirotor.server.db.executor;

/**
 * 需要回调的任务
 */
public abstract class CallbackDbTask<C extends Timeout> implements DbTask {

    private TimeoutChecker timeoutChecker;
    private C callback;

    public CallbackDbTask(C callback, TimeoutChecker timeoutChecker) {
        this.callback = callback;
        this.timeoutChecker = timeoutChecker;
    }

    /**判断超时**/
    protected boolean isTimeout(){
        // True whenever the checker holds no entry for the callback, which also covers a callback
        // already cancelled.
        return this.timeoutChecker.isTimeout(callback);
    }

    /**从超时检测池中删除**/
    protected boolean cancelTimeoutTask(){
        return this.timeoutChecker.cancel(callback);
    }

    public C getCallback() {
        return callback;
    }
}
