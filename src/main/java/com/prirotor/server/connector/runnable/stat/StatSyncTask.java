package com.prirotor.server.connector.runnable.stat;

import com.prirotor.server.connector.Connector;
import com.prirotor.server.connector.stat.ConnectorStat;
import com.prirotor.util.LogUtil;

/**
 * 上报(记录)一个周期的统计数据和累计数据
 **/
public class StatSyncTask implements Runnable {

    private ConnectorStat stat;

    public StatSyncTask(ConnectorStat stat) {
        this.stat = stat;
    }

    @Override
    public void run() {
        LogUtil.info("connector统计 本周期: {}, 累计: {}", stat, Connector.accumulatedStat.get());
    }
}
