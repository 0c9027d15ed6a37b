package com.prirotor.server.connector.stat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * connector一个统计周期的数据: 连接后端主服的成功和失败次数
 */
public class ConnectorStat
{
    private final AtomicLong connects = new AtomicLong();
    private final AtomicLong connectFails = new AtomicLong();

    public void connected()
    {
        connects.incrementAndGet();
    }

    public void connectFailed()
    {
        connectFails.incrementAndGet();
    }

    public long getConnects()
    {
        return connects.get();
    }

    public long getConnectFails()
    {
        return connectFails.get();
    }

    /**
     * 累加另一个周期的数据
     */
    public void add(ConnectorStat stat)
    {
        connects.addAndGet(stat.getConnects());
        connectFails.addAndGet(stat.getConnectFails());
    }

    @Override
    public String toString()
    {
        return "connects=" + getConnects() + ", connectFails=" + getConnectFails();
    }
}
