/*
 * Tracks each submitted Timeout with its start time and, about once a second, calls timeout on
 * those whose age has reached their own timeoutMs. A caller submits a Timeout, then later either
 * cancels it or lets the checker expire it. Whichever side removes the map entry first wins, so
 * for one submission timeout is not called after a successful cancel.
 */
package com.prirotor.server.db.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 任务超时检测机制
 * 单线程
 */
public class TimeoutChecker extends Thread {

    private static Logger logger = LogManager.getLogger("db");

    private ConcurrentMap<Timeout, Long> timeoutTasks;

    public TimeoutChecker(String name){
        super(name);
        this.timeoutTasks = new ConcurrentHashMap<Timeout, Long>();
    }

    public void submit(Timeout task) throws Exception{
        // A second submit of an equal key throws and keeps the first start time.
        if (this.timeoutTasks.putIfAbsent(task, System.currentTimeMillis()) != null){
            throw new Exception("TimeoutTaskExecutor submit task fail, task repeated " + task);
        }
    }

    /**取消**/
    public boolean cancel(Timeout task){
        return this.timeoutTasks.remove(task) != null;
    }

    @Override
    public void run() {
        try{
            while (true){
                try{
                    // Checks are coarse: a 500 ms timeout submitted just after a pass fires at the
                    // next pass, about 1000 ms later.
                    Thread.sleep(1000);
                    long currentTimeMs = System.currentTimeMillis();
                    //删除超时数据
                    for (Map.Entry<Timeout, Long> e : timeoutTasks.entrySet()){
                        if (((currentTimeMs - e.getValue()) >= e.getKey().timeoutMs())
                                && timeoutTasks.remove(e.getKey(), e.getValue())){
                            e.getKey().timeout();
                            logger.error("TimeoutChecker删除超时回调成功");
                        }
                    }
                }catch (InterruptedException ie){
                    logger.error("TimeoutTaskExecutor {} interrupted" + this.getName());
                    this.interrupted();
                }catch (Throwable throwable){
                    logger.error("TimeoutTaskExecutor {} fail in loop throwable {}" + this.getName(), throwable);
                }
            }
        }catch (Throwable throwable){
            logger.error("TimeoutTaskExecutor {} run fail, throwable {}" + this.getName(), throwable);
        }
    }

    public boolean isTimeout(Timeout t){
        return timeoutTasks.get(t) == null;
    }
}
