/*
 * Rolls the connector's current statistics period into the running total, starts a fresh period,
 * and hands the finished period to the scheduler for asynchronous reporting.
 */
package com.prirotor.server.connector.runnable.stat;

import com.prirotor.server.connector.Connector;
import com.prirotor.server.connector.stat.ConnectorStat;
import com.prirotor.util.LogUtil;

/**
 * connector统计数据提交
 *
 **/
public class StatSubmitTask implements Runnable{


    @Override
    public void run() {
        try {
            //current submit to accumulate and create new current
            ConnectorStat currentStat = Connector.currentStat.get();
            ConnectorStat accumulatedStat = Connector.accumulatedStat.get();
            accumulatedStat.add(currentStat);
            // Replacing current after the merge starts a new period from empty counters, so merged
            // counts are not added again on the next run.
            Connector.currentStat.set(new ConnectorStat());

            //async report
            Runnable task = new StatSyncTask(currentStat);
            Connector.scheduler.submit(task);

        }catch (Exception e){
            LogUtil.error("",e);
        }
    }

}
